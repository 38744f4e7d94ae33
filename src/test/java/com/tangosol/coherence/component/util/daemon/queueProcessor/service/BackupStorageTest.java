/*
 * Runs the same scenario once per backup storage type. It starts two members with a backup-storage
 * section added to the shared config. It then writes 20 entries, checking after each put that its
 * backup holds the serialised value. Next it checks the backup map's class and whether files were
 * written. Finally it stops the second member and checks that every value can still be read.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.run.xml.XmlElement;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static com.tangosol.coherence.component.util.daemon.queueProcessor.service
        .DistributedCache$ConverterToInternal.toBinary;
import static org.junit.Assert.*;

@RunWith(Parameterized.class)
public class BackupStorageTest
        extends ClusterTestSupport
    {
    @Parameterized.Parameters(name = "{0}")
    public static Object[] types()
        {
        // Each string becomes m_sType for one run and names that run.
        return new Object[] {"on-heap", "off-heap", "file-mapped"};
        }

    @Parameterized.Parameter
    public String m_sType;

    /**
     * JUnit deletes the folder after each test, so the file-mapped runs start with an empty
     * directory.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void testBackupsSurvivePrimaryDeath() throws Exception
        {
        File       dir       = m_folder.newFolder();
        XmlElement xml       = config(13, 1, true);
        XmlElement xmlBackup = xml.addElement("backup-storage");
        xmlBackup.addElement("type").setString(m_sType);
        xmlBackup.addElement("init-size").setInt(1);
        xmlBackup.addElement("maximum-size").setInt(2);
        xmlBackup.addElement("pathname").setString(dir.getPath());
        DistributedCache[] aService = {startMember(1, xml), startMember(2, xml)};
        StorageTest.settle(aService);

        Map cache = aService[0].ensureCache("c", null);
        for (int i = 0; i < 20; i++)
            {
            cache.put(i, "v" + i);
            // The backup is checked right after each put returns, so the test requires the backup
            // to be written by then.
            assertEquals(toBinary("v" + i), StorageTest.backupValue(aService, toBinary(i)));
            }
        // On-heap is expected to use a plain map; the other two types must use
        // DistributedCache$Storage$BufferMap.
        assertEquals(!m_sType.equals("on-heap"),
                aService[1].getStorage(1).getBackupMap() instanceof DistributedCache$Storage$BufferMap);
        // Only the file-mapped type is expected to create files in the folder.
        assertEquals(m_sType.equals("file-mapped"), dir.list().length > 0);

        ((Cluster) m_listClusters.get(1)).stop();
        for (int i = 0; i < 20; i++)
            {
            // Each value must still be readable through the first member after the second has
            // stopped.
            assertEquals("v" + i, cache.get(i));
            }
        }
    }
