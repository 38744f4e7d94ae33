package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * STUB (to be written): the data of one cache on a storage member.
 */
public class DistributedCache$Storage
        extends Component
    {
    public static final int BACKUP_ONHEAP  = 0;
    public static final int BACKUP_OFFHEAP = 1;
    public static final int BACKUP_FILE    = 2;

    public DistributedCache$Storage(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$Storage.class;
        }

    public long getCacheId() { return 0L; }
    public void setCacheId(long lCacheId) { }
    public String getCacheName() { return null; }
    public void setCacheName(String sName) { }
    public Map getIndexMap() { return null; }
    public boolean isValid() { return true; }
    public void invalidate() { }
    public void moveBucket(int iBucket, boolean fPrimary) { }
    public void releaseBucket(int iBucket, boolean fPrimary) { }
    public void clear() { }
    public Map getResourceMap() { return null; }
    public Map getBackupMap() { return null; }
    public Binary put(Binary binKey, Binary binValue) { return null; }
    public Binary remove(Binary binKey) { return null; }
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator) { }
    public void removeIndex(ValueExtractor extractor) { }
    public MemberSet getListenerSet() { return null; }
    public Object[] query(Filter filter, boolean fKeysOnly) { return null; }
    public void insertBackup(Map.Entry[] aEntry) { }
    public void insertPrimary(List listEntry) { }
    }
