/*
 * Tests the partition ownership protocol on in-JVM clusters. It covers joins spreading primaries,
 * backups going to other members and preferably other machines, failover from backups or to the
 * oldest member, shutdown hand-over, and the ownership reports. The cluster tests wait with
 * isSettled until every table matches the published bucket entries and no transfer runs. They then
 * check the data through fill and assertAllThere, which write and read "value-i" under Integer
 * keys in the cache "data". The rule tests build an unstarted service with a one-bucket table and
 * hand-added members. They call assignPrimaryBucket or onTransferRequestCompleted directly and
 * compare the resulting row.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Binary;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static com.tangosol.coherence.component.util.daemon.queueProcessor.service
        .DistributedCache$ConverterToInternal.toBinary;
import static org.junit.Assert.*;

/**
 * The ownership protocol: rebalancing, backups, failover, shutdown hand-over and reports.
 */
public class OwnershipTest
        extends ClusterTestSupport
    {
    @Test
    public void shouldSpreadPrimariesOverJoiningMembers()
        {
        DistributedCache service1 = startMember(0, config(31, 0, true));
        // The data goes in while member 0 is alone, so the later members can only get it by bucket
        // transfer.
        fill(service1, 200);
        DistributedCache[] aService = {service1, startMember(1, config(31, 0, true)), startMember(2, config(31, 0, true))};

        // fair share 31 / 3 + 1 = 11 and slack 3 * 11 - 31 = 2: each member settles at 9 to 11
        waitFor(() -> isSettled(aService, false) && countWithin(aService, 9, 11));
        for (DistributedCache service : aService)
            {
            assertAllThere(service, 200);
            // With no backups, every key left in any storage must belong to a bucket this member
            // owns as primary. No copy may stay behind after a transfer.
            for (Iterator iter = service.getStorageArray().iterator(); iter.hasNext(); )
                {
                for (Object oKey : ((DistributedCache$Storage) iter.next()).getResourceMap().keySet())
                    {
                    assertTrue(service.isPrimaryOwner((Binary) oKey));
                    }
                }
            }
        }

    @Test
    public void shouldPlaceBackupsOnOtherMembers()
        {
        DistributedCache[] aService = {startMember(0, config(31, 1, true)),
            startMember(1, config(31, 1, true)), startMember(2, config(31, 1, true))};
        waitFor(() -> isSettled(aService, true));
        }

    @Test
    public void shouldPlaceBackupsOnOtherMachinesFirst()
        {
        // Two members run on machine 0 and one on machine 1. This lets the test see machine
        // preference apart from member preference.
        DistributedCache[] aService = {startMember(0, config(31, 1, true)),
            startMember(0, config(31, 1, true)), startMember(1, config(31, 1, true))};
        waitFor(() -> isSettled(aService, true));
        int     nLone    = aService[2].getThisMember().getId();
        int[][] aaiOwner = aService[2].getStorageAssignments();
        for (int i = 0; i < aaiOwner.length; i++)
            {
            // Every primary owned by the lone member on machine 1 must have its backup on machine
            // 0.
            if (aaiOwner[i][0] == nLone)
                {
                assertEquals(0, aService[2].getServiceMemberSet().getMember(aaiOwner[i][1]).getMachineId());
                }
            }
        }

    @Test
    public void shouldRestoreTheBucketsOfADeadMemberFromBackups()
        {
        DistributedCache[] aService = {startMember(0, config(31, 1, true)),
            startMember(1, config(31, 1, true)), startMember(2, config(31, 1, true))};
        waitFor(() -> isSettled(aService, true));
        // Filling after settling means every entry already has a backup on another member.
        fill(aService[0], 100);

        Member memberDead = aService[1].getThisMember();
        // Stopping the cluster simulates a crash rather than a graceful shutdown, so any data the
        // member held as primary must come back from backups.
        aService[1].getCluster().stop();
        DistributedCache[] aLeft = {aService[0], aService[2]};
        waitFor(() -> !aService[0].getServiceMemberSet().contains(memberDead)
                   && !aService[2].getServiceMemberSet().contains(memberDead) && isSettled(aLeft, true));
        assertAllThere(aService[0], 100);
        assertAllThere(aService[2], 100);
        }

    @Test
    public void shouldAssignOrphansToTheOldestMemberWithoutBackups()
        {
        DistributedCache service1 = startMember(0, config(31, 0, true));
        DistributedCache service2 = startMember(1, config(31, 0, true));
        DistributedCache[] aService = {service1, service2};
        waitFor(() -> isSettled(aService, false) && service2.calculateThisOwnership(true) > 0);

        service2.getCluster().stop();
        // With no backups, the stopped member's buckets have no copy. All 31 must go to the
        // survivor, and the cache must keep working for new writes.
        waitFor(() -> service1.calculateThisOwnership(true) == 31);
        NamedCache cache = service1.ensureCache("data", null);
        cache.put("after", "failover");
        assertEquals("failover", cache.get("after"));
        }

    @Test
    public void shouldHandOverPrimariesOnShutdown()
        {
        DistributedCache[] aService = {startMember(0, config(31, 0, true)),
            startMember(1, config(31, 0, true)), startMember(2, config(31, 0, true))};
        fill(aService[0], 100);
        waitFor(() -> isSettled(aService, false) && aService[1].calculateThisOwnership(true) > 0);

        // A graceful shutdown must finish the hand-over before it returns. The state and the data
        // are checked at once, without waitFor.
        aService[1].shutdown();
        assertEquals(DistributedCache.SERVICE_STOPPED, aService[1].getServiceState());
        assertAllThere(aService[0], 100);
        aService[2].shutdown();
        assertEquals(31, aService[0].calculateThisOwnership(true));
        assertAllThere(aService[0], 100);

        // The last member has no one to hand buckets to, so its shutdown must complete in under a
        // second.
        long ldtStart = System.currentTimeMillis();
        aService[0].shutdown();
        assertFalse(aService[0].isRunning());
        assertTrue(System.currentTimeMillis() - ldtStart < 1000L);
        }

    @Test
    public void shouldReportTheOwnersAndKeysHeld()
        {
        // With 13 buckets, one backup and two members, each bucket's backup must sit on the member
        // that is not its primary.
        DistributedCache[] aService = {startMember(0, config(13, 1, true)), startMember(1, config(13, 1, true))};
        fill(aService[0], 20);
        waitFor(() -> isSettled(aService, true) && aService[1].calculateThisOwnership(true) > 0);

        Binary           binKey   = DistributedCache$ConverterToInternal.toBinary(Integer.valueOf(7));
        int              iBucket  = aService[0].getKeyBucket(binKey);
        // Picks the primary and the backup by the bucket of key 7, since rebalancing decides which
        // member that is.
        DistributedCache primary  = aService[0].isPrimaryOwner(iBucket) ? aService[0] : aService[1];
        DistributedCache backup   = primary == aService[0] ? aService[1] : aService[0];
        int              nPrimary = primary.getThisMember().getId();
        int              nBackup  = backup.getThisMember().getId();

        assertSame(primary.getThisMember(), backup.getPrimaryOwner(binKey));
        assertTrue(primary.getBackupOwners(binKey).contains(backup.getThisMember()));
        assertTrue(backup.isBackupOwner(binKey) && !backup.isPrimaryOwner(binKey) && !primary.isBackupOwner(binKey));
        // For example, with member 1 primary and member 2 backup, the description is "Owner=1,
        // Backup[1]=2".
        assertEquals("Owner=" + nPrimary + ", Backup[1]=" + nBackup, backup.getBucketDescription(iBucket));
        // The primary's content report lists key 7 under "data". The backup's report has only an
        // empty "data{}", so only primary data is reported.
        assertTrue(primary.reportBucketContent(iBucket).matches("(?s)data\\{.*\\b7, .*}"));
        assertEquals("", backup.reportBucketContent(iBucket).replaceAll("data\\{}", ""));

        String sReport = backup.reportOwnership(true);
        // The report's member line gives the 13 buckets as the sum of the primary and backup
        // counts.
        assertTrue(sReport.contains("*** Member: " + nPrimary + " total=13 (primary="
            + primary.calculateThisOwnership(true) + ", backup=" + primary.calculateThisOwnership(false) + ")"));
        // Bucket numbers appear padded to three digits, for example 7 as "007".
        assertTrue(sReport.contains(String.format("%03d", iBucket)));
        }

    // ----- rules ----------------------------------------------------------

    @Test
    public void shouldGiveTheDemotedPrimaryTheBestBackupSlot()
        {
        // This member is on machine 1. Members 1001 to 1004 are on machines 2, 1, 3 and 1. With
        // two backups, a row has three slots.
        DistributedCache service = unstarted(2);
        int    nThis = service.getThisMember().getId();
        addMember(service, 1001, 2);
        addMember(service, 1002, 1);
        addMember(service, 1003, 3);
        addMember(service, 1004, 1);
        // Fourth case: no slot is this member's, empty or departed. 1002 shares this machine, so
        // its slot goes to the old primary 1001, which is on machine 2. Fifth case: the old
        // primary 1004 is itself on machine 1, so it is dropped.
        int[][] aaiCase =
            {
            // current row          row after the assignment
            {1001, 1002, nThis,     nThis, 1002, 1001}, // own slot first
            {1004, 0,    1003,      nThis, 1004, 1003}, // then an empty slot
            {1004, 999,  1003,      nThis, 1004, 1003}, // or one whose member left
            {1001, 1003, 1002,      nThis, 1003, 1001}, // then this machine's, old primary elsewhere
            {1004, 1003, 1002,      nThis, 1003, 1002}, // else the old primary loses ownership
            };
        for (int[] ai : aaiCase)
            {
            // Copies the current row into the live table, because assignPrimaryBucket reads that
            // row and rewrites it in place.
            System.arraycopy(ai, 0, service.getStorageAssignments()[0], 0, 3);
            // The returned published entry must name this member as storage-0, whatever happened
            // to the backup slots.
            XmlElement xml = service.assignPrimaryBucket(0);
            for (int i = 0; i < 3; i++)
                {
                assertEquals(ai[3 + i], service.getStorageAssignments()[0][i]);
                }
            assertEquals(nThis, xml.getAttribute("storage-0").getInt());
            }
        }

    @Test
    public void shouldRestoreTheOwnerOfARejectedTransfer()
        {
        DistributedCache service = unstarted(1);
        int    nThis  = service.getThisMember().getId();
        Member member = addMember(service, 1001, 2);
        // The published entry for bucket 0 names this member as primary and 1001 as backup. A
        // rejected backup transfer restores the slot from this entry.
        XmlElement xml = (XmlElement) service.getServiceConfigMap().get(new Integer(0));
        xml.addAttribute("storage-0").setInt(nThis);
        xml.addAttribute("storage-1").setInt(1001);

        // a primary transfer: the owner was switched to the recipient before sending
        service.getStorageAssignments()[0] = new int[] {1001, 0};
        // Two transfers are pending, one per rejection below. Each completion brings the count
        // down, ending at 0.
        service.setTransferCount(2);
        service.onTransferRequestCompleted(transfer(service, member, 0), DistributedCache$TransferRequest.RESPONSE_REJECT);
        assertEquals(nThis, service.getStorageAssignments()[0][0]);

        // a backup transfer: the slot comes back from the published entry
        service.getStorageAssignments()[0][1] = 1002;
        service.onTransferRequestCompleted(transfer(service, member, 1), DistributedCache$TransferRequest.RESPONSE_REJECT);
        assertEquals(1001, service.getStorageAssignments()[0][1]);
        assertEquals(0, service.getTransferCount());
        }

    @Test
    public void shouldRelayAPutToANewBackupOwnerUntilItTakesIt() throws Exception
        {
        DistributedCache service1 = startMember(1, config(2, 1, true));
        // Slows member 1's distribution checks to once a second, so the transfer that the test
        // waits for is not followed quickly by others.
        service1.setDistributionRepeatMillis(1000);
        NamedCache cache = service1.ensureCache("c", null);
        DistributedCache service2 = startMember(2, config(2, 1, true));

        // the put is relayed to member 2 behind the backups sent to it, before it learns it owns them
        CountDownLatch latch = block(service2);
        waitFor(() -> service1.getTransferCount() > 0);
        Thread thread = new Thread(() -> cache.put("k", "v"));
        thread.start();
        // Gives the put time to be sent while member 2 is still blocked, before its thread is
        // released.
        Thread.sleep(100);
        latch.countDown();
        thread.join();
        // Member 2 must end up holding the relayed value in its backup map for key "k".
        waitFor(() -> service2.getStorage(1) != null
                && toBinary("v").equals(service2.getStorage(1).getBackupMap().get(toBinary("k"))));
        }

    // ----- helpers --------------------------------------------------------

    private static void fill(DistributedCache service, int cEntries)
        {
        // Keys are Integer 0 to cEntries-1, with values such as "value-5", which assertAllThere
        // checks.
        NamedCache cache = service.ensureCache("data", null);
        for (int i = 0; i < cEntries; i++)
            {
            cache.put(Integer.valueOf(i), "value-" + i);
            }
        }

    private static void assertAllThere(DistributedCache service, int cEntries)
        {
        NamedCache cache = service.ensureCache("data", null);
        // The size is checked first, so lost or extra entries fail before any value is read.
        assertEquals(cEntries, cache.size());
        for (int i = 0; i < cEntries; i++)
            {
            assertEquals("value-" + i, cache.get(Integer.valueOf(i)));
            }
        }

    private static boolean countWithin(DistributedCache[] aService, int cMin, int cMax)
        {
        for (DistributedCache service : aService)
            {
            // Counts only primary buckets. One member outside the range makes the whole check
            // false.
            int c = service.calculateThisOwnership(true);
            if (c < cMin || c > cMax)
                {
                return false;
                }
            }
        return true;
        }

    /**
     * @return a service that is not started, with a one-bucket table and its own member
     */
    private DistributedCache unstarted(int cBackups)
        {
        // The member is never started and has no configuration. Its table and members are set by
        // hand below.
        DistributedCache service = newMember(1, null);
        service.setRedundancyCount(cBackups);
        // One bucket row of 1 + cBackups slots, all 0, which means empty.
        service.setStorageAssignments(new int[1][1 + cBackups]);
        // This member is added to the service's member set, so the ownership rules treat its own
        // id as a live member.
        service.getServiceMemberSet().add(service.getThisMember());
        // Bucket 0 starts with an empty published entry, which tests fill with storage attributes
        // as needed.
        service.getServiceConfigMap().put(new Integer(0), new SimpleElement("bucket"));
        return service;
        }

    private static Member addMember(DistributedCache service, int nId, int nMachine)
        {
        Member member = new Member(nId, nMachine, nId);
        service.getServiceMemberSet().add(member);
        return member;
        }

    private static DistributedCache$TransferRequest transfer(DistributedCache service, Member member, int iStore)
        {
        DistributedCache$TransferRequest msg = (DistributedCache$TransferRequest)
                service.instantiateMessage("TransferRequest");
        // The store index picks the slot the completion handler restores: 0 for the primary test,
        // 1 for the backup test.
        msg.setStore(iStore);
        msg.addToMember(member);
        return msg;
        }
    }
