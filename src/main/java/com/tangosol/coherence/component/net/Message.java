package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * A message between the members of a service. Only the poll ids and the
 * fields of the subclasses travel; the members and the service are set on
 * each side.
 */
public class Message
        extends    Component
        implements Serializable
    {
    // ----- fields ---------------------------------------------------------

    private transient MemberSet __m_ToMemberSet;
    private transient Member    __m_FromMember;
    private transient Service   __m_Service;
    private long __m_FromPollId;
    private long __m_ToPollId;

    // ----- constructors ---------------------------------------------------

    public Message()
        {
        }

    public Message(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    // ----- addressing -----------------------------------------------------

    public void addToMember(Member member)
        {
        MemberSet setTo = getToMemberSet();
        if (setTo == null)
            {
            setToMemberSet(setTo = new MemberSet());
            }
        setTo.add(member);
        }

    /**
     * Address this message as the reply to the specified request.
     */
    public void respondTo(Message msgRequest)
        {
        MemberSet setTo = new MemberSet();
        setTo.add(msgRequest.getFromMember());
        setToMemberSet(setTo);
        setToPollId(msgRequest.getFromPollId());
        }

    public MemberSet getToMemberSet()
        {
        return __m_ToMemberSet;
        }

    public void setToMemberSet(MemberSet setTo)
        {
        __m_ToMemberSet = setTo;
        }

    public Member getFromMember()
        {
        return __m_FromMember;
        }

    public void setFromMember(Member member)
        {
        __m_FromMember = member;
        }

    public Service getService()
        {
        return __m_Service;
        }

    public void setService(Service service)
        {
        __m_Service = service;
        }

    /**
     * @return the id of the sender's poll awaiting replies to this message, or 0
     */
    public long getFromPollId()
        {
        return __m_FromPollId;
        }

    public void setFromPollId(long lPollId)
        {
        __m_FromPollId = lPollId;
        }

    /**
     * @return the id of the recipient's poll this message replies to, or 0
     */
    public long getToPollId()
        {
        return __m_ToPollId;
        }

    public void setToPollId(long lPollId)
        {
        __m_ToPollId = lPollId;
        }

    // ----- processing -----------------------------------------------------

    /**
     * Called on the receiving service's thread.
     */
    public void onReceived()
        {
        }

    /**
     * @return a new Poll if this message is a request that gets replies, else null
     */
    public Poll instantiatePoll()
        {
        return null;
        }

    /**
     * @return true iff the reply means its sender has answered this request
     */
    public boolean isFinalResponse(Message msgReply)
        {
        return true;
        }

    /**
     * Called on the sender once the poll for this request has closed.
     */
    public void onPollClosed(Poll poll)
        {
        }

    public String toString()
        {
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)
            + "{From=" + getFromMember() + ", To=" + getToMemberSet() + "}";
        }

    // ----- serialization --------------------------------------------------

    /**
     * Write the object with Java serialization.
     */
    public static void writeObject(DataOutputStream out, Object o)
            throws IOException
        {
        ObjectOutputStream outObj = new ObjectOutputStream(out);
        outObj.writeObject(o);
        outObj.flush();
        }

    /**
     * Read an object written by writeObject, resolving classes through the loader.
     */
    public static Object readObject(DataInputStream in, final ClassLoader loader)
            throws IOException
        {
        ObjectInputStream inObj = new ObjectInputStream(in)
            {
            protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                try
                    {
                    return Class.forName(desc.getName(), false, loader);
                    }
                catch (ClassNotFoundException e)
                    {
                    return super.resolveClass(desc);
                    }
                }
            };
        try
            {
            return inObj.readObject();
            }
        catch (ClassNotFoundException e)
            {
            throw new IOException(e);
            }
        }
    }
