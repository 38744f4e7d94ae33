/*
 * Exercises the distributed cache service across several members of one test cluster. The senior's
 * partition and redundancy counts override whatever joiners ask for, and client-only members own
 * no partitions. Members that stop or shut down leave the member sets and any open poll, and
 * service and member config maps replicate in order even while the senior is held. Because
 * membership and map changes reach other members asynchronously, checks on other members wait with
 * waitFor instead of sleeping. Two small request classes drive polls: recipients ignore one and
 * answer the other, so a poll's responses and left members can be checked.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.XmlElement;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The service layer: start and join, client-only members, leaving, config maps and polls.
 */
public class ServiceTest
        extends ClusterTestSupport
    {
    @Test
    public void shouldStartSeniorThenJoinersAdoptingItsCounts()
        {
        // While this is the only member, it owns all 13 partitions, so every bucket config names
        // it as storage-0. With no second member to hold backups, the description reports 13
        // assigned buckets and 0 backup buckets.
        DistributedCache service1 = startMember(0, config(13, 1, true));
        assertTrue(service1.isAcceptingClients());
        Map mapConfig = service1.getServiceConfigMap();
        // Service-wide settings sit in the service config map under the '$' character key, and
        // they hold the senior's counts.
        XmlElement xml = (XmlElement) mapConfig.get(new Character('$'));
        assertEquals(13, xml.getAttribute("partition-count").getInt());
        assertEquals(1, xml.getAttribute("redundancy-count").getInt());
        for (int i = 0; i < 13; i++)
            {
            assertEquals(service1.getThisMember().getId(), service1.getBucketConfig(i).getAttribute("storage-0").getInt());
            }
        assertEquals("LocalStorage=enabled, PartitionCount=13, RedundancyCount=1, AssignedBuckets=13, BackupBuckets=0",
            service1.getDescription());

        // These joiners ask for 7 partitions with 0 backups and 5 partitions with 2 backups, but
        // each ends with 13 and 1, the counts already in force in the cluster.
        DistributedCache service2 = startMember(1, config(7, 0, true));
        DistributedCache service3 = startMember(2, config(5, 2, true));
        for (DistributedCache service : new DistributedCache[] {service2, service3})
            {
            assertTrue(service.isAcceptingClients() && service.isRunning());
            assertEquals(13, service.getPartitionCount());
            assertEquals(1, service.getRedundancyCount());
            }
        // Storage membership reaches each member in its own time, so this waits until both the
        // senior and a joiner see all three storage members.
        waitFor(() -> service1.getStorageMemberSet().size() == 3 && service2.getStorageMemberSet().size() == 3);
        }

    @Test
    public void shouldJoinAsClientOnlyWithoutLocalStorage()
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        // This member uses the same partition count as the senior but has storage disabled, so its
        // description drops the counts and it owns none of the 13 partitions.
        DistributedCache service2 = startMember(0, config(13, 0, false));
        assertEquals("LocalStorage=disabled", service2.getDescription());
        assertEquals(0, service2.calculateThisOwnership(true));
        // The client joins the service member set, which grows to 2, but never the storage member
        // set, on either member's view, so the senior keeps all 13 primaries.
        waitFor(() -> service1.getServiceMemberSet().size() == 2);
        assertFalse(service1.getStorageMemberSet().contains(service2.getThisMember()));
        assertFalse(service2.getStorageMemberSet().contains(service2.getThisMember()));
        assertEquals(13, service1.calculateThisOwnership(true));
        }

    @Test
    public void shouldDropMembersThatShutDownOrDie()
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        DistributedCache service2 = startMember(0, config(13, 0, false));
        DistributedCache service3 = startMember(0, config(13, 0, false));
        waitFor(() -> service1.getServiceMemberSet().size() == 3);

        Member member3 = service3.getThisMember();
        // Member 3 never answers a silent request, so this poll can complete only because member 3
        // leaves. Stopping its cluster ends the poll with no responses and with member 3 in the
        // left set.
        Poll   poll    = service1.send(silentRequest(member3));
        service3.getCluster().stop();
        poll.waitCompleted();
        assertTrue(poll.getResponses().isEmpty());
        assertTrue(poll.getLeftMemberSet().contains(member3));
        waitFor(() -> !service1.getServiceMemberSet().contains(member3));

        Member member2 = service2.getThisMember();
        // A clean shutdown ends locally in SERVICE_STOPPED. Once the senior notices, it is left as
        // the sole service member.
        service2.shutdown();
        assertFalse(service2.isRunning());
        assertEquals(DistributedCache.SERVICE_STOPPED, service2.getServiceState());
        waitFor(() -> !service1.getServiceMemberSet().contains(member2));
        assertEquals(1, service1.getServiceMemberSet().size());
        }

    @Test
    public void shouldStopAJoinerTheSeniorHasNotAnswered() throws Exception
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        // With the senior refusing others, the joiner's start does not return, so it runs on its
        // own thread even though the senior already lists the joiner, making a member set of 2.
        service1.setAcceptingOthers(false);
        DistributedCache service2 = newMember(0, config(13, 0, true));
        Thread thread = new Thread(service2::start);
        thread.start();
        waitFor(() -> service1.getServiceMemberSet().size() == 2);

        // Stopping the joiner's cluster must end the pending start in SERVICE_STOPPED. The join is
        // bounded at 20 seconds, so a hung start fails the assert rather than blocking the run.
        service2.getCluster().stop();
        thread.join(20000);
        assertEquals(DistributedCache.SERVICE_STOPPED, service2.getServiceState());
        }

    @Test
    public void shouldReplicateConfigChangesToEveryMember()
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        DistributedCache service2 = startMember(0, config(13, 0, true));
        DistributedCache service3 = startMember(0, config(13, 0, false));

        Long LKey = Long.valueOf(3); // neither a bucket (Integer) nor a cache (String) entry
        // A change made on the client-only member reaches both storage members. A removal made on
        // another member then clears the key on every copy.
        service3.getServiceConfigMap().put(LKey, "from 3");
        waitFor(() -> "from 3".equals(service1.getServiceConfigMap().get(LKey))
                   && "from 3".equals(service2.getServiceConfigMap().get(LKey)));
        service2.getServiceConfigMap().remove(LKey);
        waitFor(() -> !service1.getServiceConfigMap().containsKey(LKey)
                   && !service3.getServiceConfigMap().containsKey(LKey));
        // a member config change reaches the others' copies
        service3.getThisMemberConfigMap().put("probe", Boolean.TRUE);
        // Member 1 keeps member 3's config map keyed by member id, so the lookup goes through
        // getId().
        waitFor(() -> Boolean.TRUE.equals(service1.getServiceMemberSet()
                .getMemberConfigMap(service3.getThisMember().getId()).get("probe")));
        }

    @Test
    public void shouldKeepConfigChangesWhileTheSeniorIsBusy() throws Exception
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        DistributedCache service2 = startMember(0, config(13, 0, false));
        Long             LKey     = Long.valueOf(3);

        // a joiner gets a change straight away, then the senior's older copy of the map
        service1.setAcceptingOthers(false);
        DistributedCache service3 = newMember(0, config(13, 0, false));
        Thread thread = new Thread(service3::start);
        thread.start();
        int nMember1 = service1.getThisMember().getId();
        int nMember2 = service2.getThisMember().getId();
        // Once the joiner has both existing members' storage-enabled settings, it is receiving
        // updates even though its start has not finished.
        waitFor(() -> service3.getServiceMemberSet().getMemberConfigMap(nMember1).containsKey("storage-enabled")
                   && service3.getServiceMemberSet().getMemberConfigMap(nMember2).containsKey("storage-enabled"));
        Thread.sleep(100);
        // While the senior is held by the latch from block, service 2's put still reaches the
        // joiner. After the senior is released and the start completes, the senior's older copy of
        // the map must not overwrite "late", as the final assert checks.
        CountDownLatch latch = block(service1);
        service2.getServiceConfigMap().put(LKey, "late");
        waitFor(() -> "late".equals(service3.getServiceConfigMap().get(LKey)));
        service1.setAcceptingOthers(true);
        latch.countDown();
        thread.join();
        assertEquals("late", service3.getServiceConfigMap().get(LKey));

        // one member's changes reach the others in the order made
        latch = block(service1);
        // With the senior held again, service 3 first sees service 2's "a" and then writes "b".
        // Every copy must end with "b", so the later change is not undone by the earlier one.
        service2.getServiceConfigMap().put(LKey, "a");
        waitFor(() -> "a".equals(service3.getServiceConfigMap().get(LKey)));
        service3.getServiceConfigMap().put(LKey, "b");
        latch.countDown();
        waitFor(() -> "b".equals(service1.getServiceConfigMap().get(LKey))
                   && "b".equals(service2.getServiceConfigMap().get(LKey)));
        }

    @Test
    public void shouldRouteEachReplyToItsPoll()
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        DistributedCache service2 = startMember(0, config(13, 0, false));
        DistributedCache service3 = startMember(0, config(13, 0, false));

        // Two polls are open at once and are awaited in the reverse of send order. Each must still
        // hold the reply from the very member it was sent to.
        Poll poll2 = service1.send(echoRequest(service2.getThisMember()));
        Poll poll3 = service1.send(echoRequest(service3.getThisMember()));
        poll3.waitCompleted();
        poll2.waitCompleted();
        assertEquals(1, poll2.getResponses().size());
        assertSame(service2.getThisMember(), ((Message) poll2.getResponses().get(0)).getFromMember());
        assertSame(service3.getThisMember(), ((Message) poll3.getResponses().get(0)).getFromMember());
        }

    @Test
    public void shouldKeepTheLockMapInAReplicatedService()
        {
        DistributedCache service1 = startMember(0, config(13, 0, true));
        DistributedCache service2 = startMember(0, config(13, 0, true));
        // Each member's lock map is the Members cache of a ReplicatedCache service named by
        // getReplicatedServiceName, and ensureService hands back that same running instance.
        NamedCache map1 = service1.getLockMap();
        NamedCache map2 = service2.getLockMap();
        assertEquals("Members", map1.getCacheName());
        CacheService serviceLock1 = map1.getCacheService();
        assertSame(serviceLock1, service1.getCluster().ensureService(service1.getReplicatedServiceName(), "ReplicatedCache"));
        assertTrue(serviceLock1.isRunning());

        // The put made through member 1 is read through member 2 at once, with no waitFor.
        map1.put("lock", "held by 1");
        assertEquals("held by 1", map2.get("lock"));

        // Shutting down member 1's distributed service also stops its replicated lock service,
        // while member 2's lock service keeps running.
        service1.shutdown();
        assertFalse(serviceLock1.isRunning());
        assertTrue(map2.getCacheService().isRunning());
        }

    // ----- helpers --------------------------------------------------------

    private static Message silentRequest(Member member)
        {
        Message msg = new SilentRequest();
        msg.addToMember(member);
        return msg;
        }

    private static Message echoRequest(Member member)
        {
        Message msg = new EchoRequest();
        msg.addToMember(member);
        return msg;
        }

    /**
     * A request its recipients never answer.
     */
    public static class SilentRequest
            extends Message
        {
        /**
         * Returns a plain Poll so that send hands back an object the test can wait on and read
         * responses and left members from.
         */
        public Poll instantiatePoll()
            {
            return new Poll();
            }
        }

    /**
     * A request its recipients answer at once.
     */
    public static class EchoRequest
            extends SilentRequest
        {
        /**
         * Runs on the recipient. respondTo ties the reply to this request, so the sender can match
         * it to the right poll, and the reply goes out through the recipient's own service.
         */
        public void onReceived()
            {
            Message msg = new Message();
            msg.respondTo(this);
            getService().send(msg);
            }
        }
    }
