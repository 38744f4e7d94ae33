package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.util.WindowedArray;
import com.tangosol.coherence.component.util.daemon.QueueProcessor;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableHashMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SafeHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A clustered service: a queue processor whose thread handles the messages
 * from the service's members. It joins the members already running the
 * service, keeps the service config map and each member's config map in step
 * with theirs, and tracks the polls of the requests it sends.
 */
public class Service
        extends QueueProcessor
    {
    // ----- constants ------------------------------------------------------

    public static final int SERVICE_INITIAL  = 0;
    public static final int SERVICE_STARTING = 1;
    public static final int SERVICE_STARTED  = 2;
    public static final int SERVICE_STOPPING = 3;
    public static final int SERVICE_STOPPED  = 4;

    // ----- fields ---------------------------------------------------------

    private volatile boolean __m_AcceptingClients;
    private volatile boolean __m_AcceptingOthers;
    private Cluster        __m_Cluster;
    private WindowedArray  __m_PollArray;
    private volatile boolean __m_PollsClosed;
    private XmlElement     __m_ServiceConfig;
    private int            __m_ServiceId;
    private final ServiceMemberSet __m_ServiceMemberSet = new ServiceMemberSet();
    private String         __m_ServiceName;
    private volatile int   __m_ServiceState;
    private boolean        __m_ShutdownRequested;
    private final ObservableMap __m_ThisMemberConfigMap = new ObservableHashMap();
    private final List     __m_WaitingConfigRequests = new ArrayList();

    // ----- constructors ---------------------------------------------------

    public Service(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    // ----- CacheService-level operations ----------------------------------

    /**
     * Keep the configuration; must be called before start.
     */
    public synchronized void configure(XmlElement xml)
        {
        __m_ServiceConfig = xml;
        }

    public XmlElement getServiceConfig()
        {
        return __m_ServiceConfig;
        }

    /**
     * Start the service thread and return once the service accepts clients
     * (or has stopped).
     */
    public void start()
        {
        super.start();
        waitAcceptingClients();
        }

    /**
     * Leave the service gracefully: the others are told first, then the
     * service thread is told to shut down (and marks this member as leaving);
     * returns once the thread has ended.
     */
    public void shutdown()
        {
        int nState = getServiceState();
        if (nState == SERVICE_STARTED)
            {
            synchronized (this)
                {
                if (__m_ShutdownRequested)
                    {
                    nState = SERVICE_STOPPING;
                    }
                __m_ShutdownRequested = true;
                }
            if (nState == SERVICE_STARTED)
                {
                MemberSet setOthers = getOthersMemberSet();
                if (!setOthers.isEmpty())
                    {
                    Message msg = instantiateMessage("NotifyServiceLeaving");
                    msg.setToMemberSet(setOthers);
                    send(msg);
                    }
                post("NotifyShutdown", getThisMember());
                }
            }
        else if (nState < SERVICE_STARTED)
            {
            stop();
            }

        Thread thread = getThread();
        if (thread != null && thread != Thread.currentThread())
            {
            try
                {
                thread.join();
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
            }
        }

    /**
     * Stop at once: the thread ends at its next turn.
     */
    public void stop()
        {
        if (getServiceState() < SERVICE_STOPPING)
            {
            setServiceState(SERVICE_STOPPING);
            }
        super.stop();
        if (getThread() == null)
            {
            setServiceState(SERVICE_STOPPED);
            }
        }

    /**
     * @return true iff the service is started or stopping
     */
    public boolean isRunning()
        {
        int nState = getServiceState();
        return nState == SERVICE_STARTED || nState == SERVICE_STOPPING;
        }

    /**
     * Wait until the service accepts clients, or has stopped.
     */
    protected synchronized void waitAcceptingClients()
        {
        while (!(isAcceptingClients() && isRunning()) && getServiceState() != SERVICE_STOPPED)
            {
            try
                {
                wait();
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                return;
                }
            }
        }

    // ----- hooks ----------------------------------------------------------

    /**
     * Called on the service thread before the service is started.
     */
    public void onNotifyStartup()
        {
        }

    /**
     * Called once the service has joined, with the config maps in step.
     */
    public void onServiceStarted()
        {
        }

    /**
     * Called once when the service starts to stop.
     */
    protected void onServiceStopping()
        {
        }

    public void onNotifyServiceJoined(Member member)
        {
        }

    public void onNotifyServiceLeaving(Member member)
        {
        }

    public void onNotifyServiceLeft(Member member)
        {
        }

    /**
     * Called on the service thread when this member shuts the service down.
     */
    public void onNotifyShutdown()
        {
        stop();
        }

    public String getServiceType()
        {
        return "Service";
        }

    public String getServiceVersion()
        {
        return "1.0";
        }

    public String getDescription()
        {
        return "";
        }

    // ----- Daemon ---------------------------------------------------------

    /**
     * Join the members already running the service: ask each of them for
     * its member config map, then the senior for the service config map.
     */
    protected void onEnter()
        {
        setServiceState(SERVICE_STARTING);
        __m_ThisMemberConfigMap.addMapListener((MapListener) _findChild("MemberConfigListener"));

        ServiceMemberSet setMembers = getServiceMemberSet();
        Member           memberThis = getThisMember();
        List             listOthers = getCluster().registerService(this);

        setMembers.setMemberConfigMap(memberThis.getId(), getThisMemberConfigMap());
        setMembers.add(memberThis);
        for (Iterator iter = listOthers.iterator(); iter.hasNext(); )
            {
            addServiceMember((Member) iter.next());
            }

        if (listOthers.isEmpty())
            {
            requestServiceConfig();
            }
        else
            {
            Message msg = instantiateMessage("MemberConfigRequest");
            msg.setToMemberSet(getOthersMemberSet());
            send(msg);
            }
        }

    /**
     * Process the queued messages.
     */
    protected void onNotify()
        {
        for (Object o; !isExiting() && (o = getQueue().removeNoWait()) != null; )
            {
            onMessage((Message) o);
            }
        }

    /**
     * Leave the cluster's service membership, close all polls and stop.
     */
    protected void onExit()
        {
        getCluster().unregisterService(this);
        closePolls();
        Service$EventDispatcher dispatcher = (Service$EventDispatcher) _findChild("EventDispatcher");
        if (dispatcher != null)
            {
            dispatcher.stop();
            }
        setServiceState(SERVICE_STOPPED);
        }

    public String getThreadName()
        {
        return getServiceType() + ":" + getServiceName() + ":Member" + getThisMember().getId();
        }

    // ----- messages and polls ---------------------------------------------

    /**
     * @return a new message of the registered child class of that name
     */
    public Message instantiateMessage(String sName)
        {
        Message msg = (Message) _newChild(sName);
        msg.setService(this);
        return msg;
        }

    /**
     * Send the message to its to-member set; a request gets a poll, which is
     * returned.
     */
    public Poll send(Message msg)
        {
        msg.setService(this);
        Poll poll = msg.instantiatePoll();
        if (poll != null)
            {
            // a copy, so the poll awaits the very members the message goes to
            MemberSet setTo = new MemberSet();
            setTo.addAll(msg.getToMemberSet());
            msg.setToMemberSet(setTo);
            poll.init(msg, setTo);
            poll.setPollId(getPollArray().add(poll));
            msg.setFromPollId(poll.getPollId());
            }

        MemberSet setMissed = getCluster().deliver(this, msg);

        if (poll != null)
            {
            for (Iterator iter = setMissed.iterator(); iter.hasNext(); )
                {
                poll.onLeft((Member) iter.next());
                }
            if (__m_PollsClosed)
                {
                poll.close();
                }
            poll.checkClosed();
            }
        return poll;
        }

    /**
     * Send the request and block until its poll has closed.
     *
     * @return the poll's result
     */
    public Object poll(Message msg)
        {
        Poll poll = send(msg);
        poll.waitCompleted();
        return poll.getResult();
        }

    /**
     * Queue a local notification about the member to this service.
     */
    public void post(String sName, Member member)
        {
        Message msg = instantiateMessage(sName);
        msg.setFromMember(member);
        getQueue().add(msg);
        }

    /**
     * Run the message, then hand it to the poll it replies to.
     */
    protected void onMessage(Message msg)
        {
        try
            {
            msg.onReceived();

            long lPollId = msg.getToPollId();
            Poll poll    = lPollId == 0L ? null : (Poll) getPollArray().get(lPollId);
            if (poll != null)
                {
                poll.onResponse(msg);
                }
            }
        catch (RuntimeException e)
            {
            _trace("Failed to process " + msg, 1);
            _trace(e);
            }
        }

    /**
     * Close every open poll, waking the waiting clients; later polls close at once.
     */
    protected void closePolls()
        {
        __m_PollsClosed = true;
        for (Iterator iter = getPollArray().iterator(); iter.hasNext(); )
            {
            ((Poll) iter.next()).close();
            }
        }

    // ----- membership -----------------------------------------------------

    /**
     * Add the member with an empty config map.
     */
    protected void addServiceMember(Member member)
        {
        getServiceMemberSet().setMemberConfigMap(member.getId(), new SafeHashMap());
        getServiceMemberSet().add(member);
        }

    /**
     * A member has started the service: add it, then notify the join.
     */
    void onServiceAnnounced(Member member)
        {
        addServiceMember(member);
        post("NotifyServiceJoined", member);
        }

    /**
     * A member has left the service or died: drop it and stop awaiting its replies.
     */
    public void removeServiceMember(Member member)
        {
        getServiceMemberSet().remove(member);
        for (Iterator iter = getPollArray().iterator(); iter.hasNext(); )
            {
            ((Poll) iter.next()).onLeft(member);
            }
        }

    /**
     * Ask the senior for the service config map; the senior itself starts.
     */
    void requestServiceConfig()
        {
        Member memberSenior = getServiceOldestMember();
        if (memberSenior == getThisMember())
            {
            post("NotifyStartup", memberSenior);
            }
        else
            {
            Message msg = instantiateMessage("ServiceConfigRequest");
            msg.addToMember(memberSenior);
            send(msg);
            }
        }

    /**
     * Answer a joiner's request for the service config map once this member
     * accepts others.
     */
    synchronized void onServiceConfigRequest(Message msgRequest)
        {
        if (isAcceptingOthers())
            {
            Service$ServiceConfigResponse msg = (Service$ServiceConfigResponse)
                    instantiateMessage("ServiceConfigResponse");
            msg.respondTo(msgRequest);
            msg.setMap(new HashMap(getServiceConfigMap()));
            send(msg);
            }
        else
            {
            __m_WaitingConfigRequests.add(msgRequest);
            }
        }

    // ----- accessors ------------------------------------------------------

    public boolean isAcceptingClients()
        {
        return __m_AcceptingClients;
        }

    public synchronized void setAcceptingClients(boolean fAccepting)
        {
        __m_AcceptingClients = fAccepting;
        notifyAll();
        }

    public boolean isAcceptingOthers()
        {
        return __m_AcceptingOthers;
        }

    public synchronized void setAcceptingOthers(boolean fAccepting)
        {
        __m_AcceptingOthers = fAccepting;
        if (fAccepting)
            {
            List list = new ArrayList(__m_WaitingConfigRequests);
            __m_WaitingConfigRequests.clear();
            for (Iterator iter = list.iterator(); iter.hasNext(); )
                {
                onServiceConfigRequest((Message) iter.next());
                }
            }
        }

    public Cluster getCluster()
        {
        return __m_Cluster;
        }

    public void setCluster(Cluster cluster)
        {
        __m_Cluster = cluster;
        }

    /**
     * @return the started event dispatcher, which runs queued Runnables in order
     */
    public Service$EventDispatcher ensureEventDispatcher()
        {
        Service$EventDispatcher dispatcher = (Service$EventDispatcher) _findChild("EventDispatcher");
        dispatcher.start();
        return dispatcher;
        }

    /**
     * @return the service members except this one
     */
    public MemberSet getOthersMemberSet()
        {
        ActualMemberSet setOthers = new ActualMemberSet();
        setOthers.addAll(getServiceMemberSet());
        setOthers.remove(getThisMember());
        return setOthers;
        }

    public WindowedArray getPollArray()
        {
        return __m_PollArray;
        }

    public void setPollArray(WindowedArray array)
        {
        __m_PollArray = array;
        }

    public ObservableMap getServiceConfigMap()
        {
        return (ObservableMap) _findChild("ServiceConfigMap");
        }

    public int getServiceId()
        {
        return __m_ServiceId;
        }

    public void setServiceId(int nId)
        {
        __m_ServiceId = nId;
        }

    public ServiceMemberSet getServiceMemberSet()
        {
        return __m_ServiceMemberSet;
        }

    public String getServiceName()
        {
        return __m_ServiceName;
        }

    public void setServiceName(String sName)
        {
        __m_ServiceName = sName;
        }

    /**
     * @return the oldest member running the service
     */
    public Member getServiceOldestMember()
        {
        return getServiceMemberSet().getOldestMember();
        }

    public int getServiceState()
        {
        return __m_ServiceState;
        }

    /**
     * Set the state; entering SERVICE_STOPPING calls onServiceStopping once.
     */
    public void setServiceState(int nState)
        {
        int nPrev;
        synchronized (this)
            {
            nPrev = __m_ServiceState;
            __m_ServiceState = nState;
            notifyAll();
            }
        if (nState >= SERVICE_STOPPING && nPrev < SERVICE_STOPPING)
            {
            onServiceStopping();
            }
        }

    public Member getThisMember()
        {
        return getCluster().getLocalMember();
        }

    /**
     * @return this member's config map, which the others keep a copy of
     */
    public Map getThisMemberConfigMap()
        {
        return __m_ThisMemberConfigMap;
        }

    public String toString()
        {
        return getServiceType() + "{Name=" + getServiceName() + ", State=" + getServiceState()
            + ", Member=" + (getCluster() == null ? null : getThisMember()) + "}";
        }
    }
