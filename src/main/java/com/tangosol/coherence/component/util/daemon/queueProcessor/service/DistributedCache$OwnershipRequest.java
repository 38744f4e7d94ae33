package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

import java.util.Iterator;

/**
 * Asks every storage member for its bucket assignments (restore: after
 * restoring the orphans it holds backups of); sent by the oldest storage member.
 */
public class DistributedCache$OwnershipRequest
        extends Message
    {
    private boolean __m_Restore;

    public DistributedCache$OwnershipRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$OwnershipRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onOwnershipRequest(this);
        }

    public Poll instantiatePoll()
        {
        return new Poll();
        }

    /**
     * The round succeeded if no member left and every reply carried assignments.
     */
    public void onPollClosed(Poll poll)
        {
        boolean fSuccess = poll.getLeftMemberSet().isEmpty();
        for (Iterator iter = poll.getResponses().iterator(); iter.hasNext() && fSuccess; )
            {
            fSuccess = ((DistributedCache$Response) iter.next()).getValue() != null;
            }
        ((DistributedCache) getService()).onOwnershipRequestCompleted(fSuccess, isRestore());
        }

    public boolean isRestore()
        {
        return __m_Restore;
        }

    public void setRestore(boolean fRestore)
        {
        __m_Restore = fRestore;
        }
    }
