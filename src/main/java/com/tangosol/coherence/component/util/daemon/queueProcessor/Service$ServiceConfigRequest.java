package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

/**
 * Asks the senior for the service config map (sent by a joining member).
 */
public class Service$ServiceConfigRequest
        extends Message
    {
    public Service$ServiceConfigRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$ServiceConfigRequest.class;
        }

    public void onReceived()
        {
        getService().onServiceConfigRequest(this);
        }

    public Poll instantiatePoll()
        {
        return new Poll();
        }

    /**
     * With the map received the service starts; if the senior left, the new senior is asked.
     */
    public void onPollClosed(Poll poll)
        {
        Service service = getService();
        if (poll.getResponses().isEmpty())
            {
            // the senior's leave notice may still be queued: it is dropped now, not to be asked again
            service.getServiceMemberSet().removeAll(poll.getLeftMemberSet());
            service.requestServiceConfig();
            }
        else
            {
            service.post("NotifyStartup", service.getThisMember());
            }
        }
    }
