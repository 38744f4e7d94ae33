package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;

import static org.junit.Assert.assertTrue;

/**
 * Starts members of one in-JVM cluster running a service of a name unique to the test; stops them after.
 */
public abstract class ClusterTestSupport
    {
    private static int s_cServices;

    protected final String  m_sService = "Dist" + (++s_cServices);
    protected final List    m_listClusters = new ArrayList();

    /**
     * @return a service configuration
     */
    protected static XmlElement config(int cPartitions, int cBackups, boolean fStorage)
        {
        XmlElement xml = new SimpleElement("distributed-scheme");
        xml.addElement("partition-count").setInt(cPartitions);
        xml.addElement("backup-count").setInt(cBackups);
        xml.addElement("local-storage").setString(String.valueOf(fStorage));
        return xml;
        }

    /**
     * Start a member on the machine and the service on it, configured, with distribution checks every 50 ms.
     */
    protected DistributedCache startMember(int nMachine, XmlElement xml)
        {
        DistributedCache service = newMember(nMachine, xml);
        service.start();
        return service;
        }

    /**
     * @return the service of a new member, configured but not started
     */
    protected DistributedCache newMember(int nMachine, XmlElement xml)
        {
        Cluster cluster = new Cluster();
        cluster.setMachineId(nMachine);
        cluster.start();
        m_listClusters.add(cluster);

        DistributedCache service = (DistributedCache) cluster.ensureService(m_sService, "DistributedCache");
        service.configure(xml);
        service.setDistributionRepeatMillis(50);
        return service;
        }

    /**
     * Fail unless the condition holds within 20 seconds.
     */
    protected static void waitFor(BooleanSupplier condition)
        {
        long ldtEnd = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean())
            {
            assertTrue("timed out", System.currentTimeMillis() < ldtEnd);
            try
                {
                Thread.sleep(10);
                }
            catch (InterruptedException e)
                {
                throw new RuntimeException(e);
                }
            }
        }

    /**
     * @return true iff every bucket has a primary among the members (and a backup on another
     *         member if asked), each table matches the published entries, and no transfer is on
     */
    protected static boolean isSettled(DistributedCache[] aService, boolean fBackup)
        {
        for (DistributedCache service : aService)
            {
            int[][] aaiOwner = service.getStorageAssignments();
            for (int i = 0; i < aaiOwner.length; i++)
                {
                XmlElement xml = service.getBucketConfig(i);
                for (int j = 0; j < aaiOwner[i].length; j++)
                    {
                    if (aaiOwner[i][j] != xml.getAttribute("storage-" + j).getInt())
                        {
                        return false;
                        }
                    }
                if (!service.getServiceMemberSet().contains(aaiOwner[i][0])
                    || fBackup && (!service.getServiceMemberSet().contains(aaiOwner[i][1]) || aaiOwner[i][1] == aaiOwner[i][0]))
                    {
                    return false;
                    }
                }
            if (service.getTransferCount() > 0 || service.isDistributionInProgress())
                {
                return false;
                }
            }
        return true;
        }

    /**
     * Hold the service's thread, once it has handled what is queued, until the latch is counted down.
     */
    protected static CountDownLatch block(DistributedCache service)
        {
        CountDownLatch latch = new CountDownLatch(1);
        service.getQueue().add(new Message()
            {
            public void onReceived()
                {
                try
                    {
                    latch.await(60, TimeUnit.SECONDS);
                    }
                catch (InterruptedException e)
                    {
                    throw new RuntimeException(e);
                    }
                }
            });
        return latch;
        }

    @After
    public void stopMembers()
        {
        for (Object o : m_listClusters)
            {
            ((Cluster) o).stop();
            }
        }
    }
