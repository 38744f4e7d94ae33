package com.tangosol.example;

import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.DistributedCache;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;

/**
 * Starts three members in this JVM, uses a cache from one member and reads it
 * from another, then stops a member and shows that no entry was lost.
 */
public class PartitionedCacheExample
    {
    public static void main(String[] asArg)
            throws InterruptedException
        {
        XmlElement xml = new SimpleElement("distributed-scheme");
        xml.addElement("partition-count").setInt(31);
        xml.addElement("backup-count").setInt(1);

        Cluster[]          aCluster = new Cluster[3];
        DistributedCache[] aService = new DistributedCache[3];
        for (int i = 0; i < 3; i++)
            {
            aCluster[i] = new Cluster();
            aCluster[i].setMachineId(i);
            aCluster[i].start();
            aService[i] = (DistributedCache) aCluster[i].ensureService("Example", "DistributedCache");
            aService[i].configure(xml);
            aService[i].setDistributionRepeatMillis(100);
            aService[i].start();
            }

        Thread.sleep(1000); // let the buckets and their backups spread over the members

        NamedCache cacheFirst = aService[0].ensureCache("orders", null);
        for (int i = 0; i < 100; i++)
            {
            cacheFirst.put(Integer.valueOf(i), "order-" + i);
            }
        NamedCache cacheThird = aService[2].ensureCache("orders", null);
        System.out.println("Read on member 3: key 42 -> " + cacheThird.get(Integer.valueOf(42))
            + ", size " + cacheThird.size());

        for (int i = 0; i < 3; i++)
            {
            System.out.println("Member " + (i + 1) + ": " + aService[i].getDescription());
            }
        System.out.println(aService[0].reportOwnership(false));

        aCluster[1].stop();
        Thread.sleep(1000); // let the survivors restore member 2's buckets from the backups
        int cFound = 0;
        for (int i = 0; i < 100; i++)
            {
            if (("order-" + i).equals(cacheThird.get(Integer.valueOf(i))))
                {
                cFound++;
                }
            }
        System.out.println("After member 2 died: " + cFound + " of 100 entries found, size "
            + cacheThird.size());

        aCluster[0].stop();
        aCluster[2].stop();
        }
    }
