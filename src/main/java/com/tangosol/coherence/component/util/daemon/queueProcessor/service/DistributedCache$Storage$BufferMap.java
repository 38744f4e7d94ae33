package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.util.Binary;
import com.tangosol.util.WrapperException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map of Binary keys to Binary values held in a direct or file-mapped ByteBuffer that doubles,
 * compacted, as values need room, up to a maximum size; the keys stay on the heap.
 */
public class DistributedCache$Storage$BufferMap
        extends AbstractMap
    {
    private ByteBuffer __m_Buffer;
    private final File __m_Dir;
    private File       __m_File;
    private final int  __m_MaxSize;
    private final Map  __m_Places = new HashMap();  // key -> Long: offset << 32 | length
    private int        __m_Used;

    /**
     * @param cbInit  the initial size in bytes
     * @param cbMax   the maximum size in bytes
     * @param dir     the directory for the mapped file; null for a direct buffer
     */
    public DistributedCache$Storage$BufferMap(int cbInit, int cbMax, File dir)
        {
        __m_MaxSize = cbMax;
        __m_Dir     = dir;
        __m_Buffer  = allocate(cbInit);
        }

    public synchronized Object get(Object oKey)
        {
        Long lPlace = (Long) __m_Places.get(oKey);
        return lPlace == null ? null : read(lPlace.longValue());
        }

    /**
     * @throws IllegalStateException if the live values would outgrow the maximum size
     */
    public synchronized Object put(Object oKey, Object oValue)
        {
        byte[] ab     = ((Binary) oValue).toByteArray();
        Object oOld   = get(oKey);
        int    cb     = ab.length;
        if (__m_Used + cb > __m_Buffer.capacity())
            {
            compact(oKey, cb);
            }
        __m_Buffer.put(__m_Used, ab);
        __m_Places.put(oKey, Long.valueOf((long) __m_Used << 32 | cb));
        __m_Used += cb;
        return oOld;
        }

    public synchronized Object remove(Object oKey)
        {
        Object oOld = get(oKey);
        __m_Places.remove(oKey);
        return oOld;
        }

    public synchronized boolean containsKey(Object oKey)
        {
        return __m_Places.containsKey(oKey);
        }

    public synchronized int size()
        {
        return __m_Places.size();
        }

    public synchronized void clear()
        {
        __m_Places.clear();
        __m_Used = 0;
        }

    /**
     * @return a copy of the keys
     */
    public synchronized Set keySet()
        {
        return new HashSet(__m_Places.keySet());
        }

    /**
     * @return a read-only copy of the entries
     */
    public synchronized Set entrySet()
        {
        Map map = new HashMap();
        for (Iterator iter = __m_Places.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            map.put(entry.getKey(), read(((Long) entry.getValue()).longValue()));
            }
        return Collections.unmodifiableMap(map).entrySet();
        }

    /**
     * Drop the entries and delete the file, if any.
     */
    public synchronized void release()
        {
        clear();
        if (__m_File != null)
            {
            __m_File.delete();
            }
        }

    protected Binary read(long lPlace)
        {
        byte[] ab = new byte[(int) lPlace];
        __m_Buffer.get((int) (lPlace >>> 32), ab);
        return new Binary(ab);
        }

    /**
     * Copy the live values, but the key's, into a new buffer twice as large, or large enough for
     * cbAdd more bytes.
     */
    protected void compact(Object oKey, int cbAdd)
        {
        long cbLive = cbAdd;
        for (Iterator iter = __m_Places.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            cbLive += entry.getKey().equals(oKey) ? 0 : (int) ((Long) entry.getValue()).longValue();
            }
        if (cbLive > __m_MaxSize)
            {
            throw new IllegalStateException("Backup storage of " + __m_MaxSize + " bytes is full");
            }

        ByteBuffer bufNew = allocate((int) Math.min(__m_MaxSize,
                Math.max(2L * __m_Buffer.capacity(), cbLive)));
        int        of     = 0;
        __m_Places.remove(oKey);
        for (Iterator iter = __m_Places.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            byte[]    ab    = read(((Long) entry.getValue()).longValue()).toByteArray();
            bufNew.put(of, ab);
            entry.setValue(Long.valueOf((long) of << 32 | ab.length));
            of += ab.length;
            }
        __m_Buffer = bufNew;
        __m_Used   = of;
        }

    /**
     * @return a direct buffer, or one mapped from a new file in the directory (the old file is
     *         deleted)
     */
    protected ByteBuffer allocate(int cb)
        {
        if (__m_Dir == null)
            {
            return ByteBuffer.allocateDirect(cb);
            }
        try
            {
            File file = File.createTempFile("backup", ".map", __m_Dir);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
                {
                ByteBuffer buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, cb);
                if (__m_File != null)
                    {
                    __m_File.delete();
                    }
                __m_File = file;
                return buf;
                }
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        }
    }
