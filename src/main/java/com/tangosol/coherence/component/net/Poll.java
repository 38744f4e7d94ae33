package com.tangosol.coherence.component.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Awaits the replies to a request: it closes once every member the request
 * went to has answered or left, then runs the request's completion.
 */
public class Poll
    {
    private long      __m_PollId;
    private Message   __m_Message;
    private MemberSet __m_RemainingMemberSet;
    private final MemberSet __m_LeftMemberSet = new MemberSet();
    private final List      __m_Responses     = new ArrayList();
    private Object  __m_Result;
    private boolean __m_Closed;
    private boolean __m_Completed;

    public long getPollId()
        {
        return __m_PollId;
        }

    public void setPollId(long lPollId)
        {
        __m_PollId = lPollId;
        }

    /**
     * @return the request this poll awaits the replies to
     */
    public Message getMessage()
        {
        return __m_Message;
        }

    /**
     * Set the request and the members whose replies are awaited.
     */
    public void init(Message msg, MemberSet setMembers)
        {
        __m_Message = msg;
        __m_RemainingMemberSet = new MemberSet();
        __m_RemainingMemberSet.addAll(setMembers);
        }

    /**
     * @return the members that left before answering
     */
    public MemberSet getLeftMemberSet()
        {
        return __m_LeftMemberSet;
        }

    /**
     * @return the replies received, in order
     */
    public List getResponses()
        {
        return __m_Responses;
        }

    /**
     * @return the result: the replies, unless the request's completion set another
     */
    public Object getResult()
        {
        return __m_Result;
        }

    public void setResult(Object oResult)
        {
        __m_Result = oResult;
        }

    public synchronized boolean isClosed()
        {
        return __m_Closed;
        }

    /**
     * Called on the service thread after the reply's own onReceived.
     */
    public void onResponse(Message msg)
        {
        synchronized (this)
            {
            if (__m_Closed)
                {
                return;
                }
            __m_Responses.add(msg);
            if (!__m_Message.isFinalResponse(msg))
                {
                return;
                }
            __m_RemainingMemberSet.remove(msg.getFromMember());
            }
        checkClosed();
        }

    /**
     * Called when the member has left the service.
     */
    public void onLeft(Member member)
        {
        synchronized (this)
            {
            if (__m_Closed || !__m_RemainingMemberSet.remove(member))
                {
                return;
                }
            __m_LeftMemberSet.add(member);
            }
        checkClosed();
        }

    /**
     * Close the poll if no reply is awaited any more.
     */
    public void checkClosed()
        {
        if (__m_RemainingMemberSet.isEmpty())
            {
            close();
            }
        }

    /**
     * Close the poll (members still awaited count as left), remove it from the
     * service's poll array, run the request's completion and wake the waiters.
     */
    public void close()
        {
        synchronized (this)
            {
            if (__m_Closed)
                {
                return;
                }
            __m_Closed = true;
            __m_LeftMemberSet.addAll(__m_RemainingMemberSet);
            __m_RemainingMemberSet.clear();
            __m_Result = __m_Responses;
            }
        try
            {
            __m_Message.getService().getPollArray().remove(__m_PollId);
            __m_Message.onPollClosed(this);
            }
        finally
            {
            synchronized (this)
                {
                __m_Completed = true;
                notifyAll();
                }
            }
        }

    /**
     * Block until the poll has closed and its completion has run.
     */
    public synchronized void waitCompleted()
        {
        boolean fInterrupted = false;
        while (!__m_Completed)
            {
            try
                {
                wait();
                }
            catch (InterruptedException e)
                {
                fInterrupted = true;
                }
            }
        if (fInterrupted)
            {
            Thread.currentThread().interrupt();
            }
        }
    }
