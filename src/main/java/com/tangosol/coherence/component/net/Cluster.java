package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.DistributedCache;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.ReplicatedCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the cluster layer (member discovery and the packet transport
 * between JVMs): the members of the cluster are objects in this JVM, and a
 * message goes from one member's service to another's as a copy made by Java
 * serialization. Member ids are handed out in join order and never reused.
 */
public class Cluster
    {
    // ----- JVM-wide state, guarded by LOCK --------------------------------

    private static final Object LOCK = new Object();

    /** Service name -> (Member -> running Service). */
    private static final Map __s_RunningServices = new HashMap();

    /** Service name -> Integer service id. */
    private static final Map __s_ServiceIds = new HashMap();

    private static int __s_LastMemberId;

    // ----- fields ---------------------------------------------------------

    private Member  __m_LocalMember;
    private int     __m_MachineId;
    private boolean __m_Running;
    private final Map __m_Services = new HashMap();

    // ----- lifecycle ------------------------------------------------------

    /**
     * Join the cluster: the member gets the next id.
     */
    public void start()
        {
        synchronized (LOCK)
            {
            if (__m_LocalMember == null)
                {
                int nId = ++__s_LastMemberId;
                __m_LocalMember = new Member(nId, __m_MachineId, nId);
                __m_Running     = true;
                }
            }
        }

    /**
     * The member dies at once: its services end without leaving notices, and
     * every other member running them is told that the member has left.
     */
    public void stop()
        {
        List listLocal;
        synchronized (LOCK)
            {
            if (!__m_Running)
                {
                return;
                }
            __m_Running = false;
            for (Iterator iter = __s_RunningServices.values().iterator(); iter.hasNext(); )
                {
                Map mapMembers = (Map) iter.next();
                if (mapMembers.remove(__m_LocalMember) != null)
                    {
                    post(mapMembers, "NotifyMemberLeft");
                    }
                }
            listLocal = new ArrayList(__m_Services.values());
            }
        for (Iterator iter = listLocal.iterator(); iter.hasNext(); )
            {
            Object oService = iter.next();
            if (oService instanceof Service)
                {
                ((Service) oService).stop();
                }
            else
                {
                ((ReplicatedCache) oService).shutdown();
                }
            }
        }

    public boolean isRunning()
        {
        synchronized (LOCK)
            {
            return __m_Running;
            }
        }

    public Member getLocalMember()
        {
        return __m_LocalMember;
        }

    public int getMachineId()
        {
        return __m_MachineId;
        }

    /**
     * Set the machine id the member reports; must be called before start.
     */
    public void setMachineId(int nMachineId)
        {
        __m_MachineId = nMachineId;
        }

    /**
     * @param sType  "DistributedCache" or "ReplicatedCache"
     *
     * @return this member's service of that name, created (not started) on the first call
     */
    public Object ensureService(String sName, String sType)
        {
        synchronized (LOCK)
            {
            Object oService = __m_Services.get(sName);
            if (oService == null)
                {
                if (sType.equals("DistributedCache"))
                    {
                    Service service = new DistributedCache();
                    service.setCluster(this);
                    service.setServiceName(sName);

                    Integer IId = (Integer) __s_ServiceIds.get(sName);
                    if (IId == null)
                        {
                        __s_ServiceIds.put(sName, IId = Integer.valueOf(__s_ServiceIds.size() + 1));
                        }
                    service.setServiceId(IId.intValue());
                    oService = service;
                    }
                else if (sType.equals("ReplicatedCache"))
                    {
                    oService = new ReplicatedCache(sName);
                    }
                else
                    {
                    throw new IllegalArgumentException("Unknown service type: " + sType);
                    }
                __m_Services.put(sName, oService);
                }
            return oService;
            }
        }

    // ----- service membership ---------------------------------------------

    /**
     * Register the starting service: the members already running it are told
     * and returned.
     *
     * @return the Members already running the service
     */
    public List registerService(Service service)
        {
        synchronized (LOCK)
            {
            Map mapMembers = ensureRunning(service.getServiceName());
            List listOthers = new ArrayList(mapMembers.keySet());
            if (__m_Running)
                {
                post(mapMembers, "NotifyServiceAnnounced");
                mapMembers.put(__m_LocalMember, service);
                }
            return listOthers;
            }
        }

    /**
     * The service has ended: the others are told it has left.
     */
    public void unregisterService(Service service)
        {
        synchronized (LOCK)
            {
            Map mapMembers = ensureRunning(service.getServiceName());
            if (mapMembers.get(__m_LocalMember) == service)
                {
                mapMembers.remove(__m_LocalMember);
                post(mapMembers, "NotifyServiceLeft");
                }
            }
        }

    /**
     * Deliver a copy of the message to the same service of each member of its
     * to-member set.
     *
     * @return the members that do not run the service (nothing is delivered to them)
     */
    public MemberSet deliver(Service serviceFrom, Message msg)
        {
        MemberSet setMissed = new MemberSet();
        byte[]    ab;
        try
            {
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            Message.writeObject(new DataOutputStream(outBytes), msg);
            ab = outBytes.toByteArray();
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("Failed to serialize " + msg, e);
            }

        ClassLoader loader = serviceFrom.getClass().getClassLoader();
        for (Iterator iter = msg.getToMemberSet().iterator(); iter.hasNext(); )
            {
            Member  member = (Member) iter.next();
            Message msgCopy;
            try
                {
                msgCopy = (Message) Message.readObject(
                        new DataInputStream(new ByteArrayInputStream(ab)), loader);
                }
            catch (IOException e)
                {
                throw new IllegalArgumentException("Failed to deserialize " + msg, e);
                }
            msgCopy.setFromMember(__m_LocalMember);

            synchronized (LOCK)
                {
                if (!__m_Running)
                    {
                    break;
                    }
                Service serviceTo = (Service) ensureRunning(serviceFrom.getServiceName()).get(member);
                if (serviceTo == null)
                    {
                    setMissed.add(member);
                    }
                else
                    {
                    msgCopy.setService(serviceTo);
                    serviceTo.getQueue().add(msgCopy);
                    }
                }
            }
        return setMissed;
        }

    // ----- helpers --------------------------------------------------------

    private static Map ensureRunning(String sServiceName)
        {
        Map mapMembers = (Map) __s_RunningServices.get(sServiceName);
        if (mapMembers == null)
            {
            __s_RunningServices.put(sServiceName, mapMembers = new HashMap());
            }
        return mapMembers;
        }

    /**
     * Post the notification about this member to each service of the map.
     */
    private void post(Map mapMembers, String sNotification)
        {
        for (Iterator iter = mapMembers.values().iterator(); iter.hasNext(); )
            {
            ((Service) iter.next()).post(sNotification, __m_LocalMember);
            }
        }
    }
