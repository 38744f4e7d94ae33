package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;
import com.tangosol.coherence.component.net.message.DistributedCacheResponse;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.LimitFilter;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The client side of a cache in Binary form, on any member: each call is sent to the members
 * that hold the data, on the caller's thread. It is the source of the cache's MapEvents.
 */
public class DistributedCache$BinaryMap
        extends    AbstractMap
        implements NamedCache, ObservableMap
    {
    private final DistributedCache __m_Service;
    private long   __m_CacheId;
    private String __m_CacheName;
    private final Set __m_MapListeners = new CopyOnWriteArraySet();

    public DistributedCache$BinaryMap(String sName, Component componentParent, boolean fInitialize)
        {
        __m_Service = (DistributedCache) componentParent;
        }

    public static Class get_CLASS()
        {
        return DistributedCache$BinaryMap.class;
        }

    public long getCacheId()
        {
        return __m_CacheId;
        }

    public void setCacheId(long lCacheId)
        {
        __m_CacheId = lCacheId;
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setCacheName(String sName)
        {
        __m_CacheName = sName;
        }

    public CacheService getCacheService()
        {
        return __m_Service;
        }

    public Set getMapListeners()
        {
        return __m_MapListeners;
        }

    // ----- keyed calls ----------------------------------------------------

    public Object get(Object oKey)
        {
        return pollOwner(instantiateRequest("GetRequest", (Binary) oKey, null));
        }

    public Object put(Object oKey, Object oValue)
        {
        return pollOwner(instantiateRequest("PutRequest", (Binary) oKey, (Binary) oValue));
        }

    public Object remove(Object oKey)
        {
        return pollOwner(instantiateRequest("RemoveRequest", (Binary) oKey, null));
        }

    public boolean containsKey(Object oKey)
        {
        return Boolean.TRUE.equals(pollOwner(instantiateRequest("ContainsKeyRequest", (Binary) oKey, null)));
        }

    // ----- whole-cache calls ----------------------------------------------

    public int size()
        {
        int c = 0;
        for (Iterator iter = pollAll(instantiateRequest("SizeRequest", null, null)).iterator(); iter.hasNext(); )
            {
            c += ((Integer) ((DistributedCacheResponse) iter.next()).getValue()).intValue();
            }
        return c;
        }

    public boolean containsValue(Object oValue)
        {
        for (Iterator iter = pollAll(instantiateRequest("ContainsValueRequest", null, (Binary) oValue)).iterator(); iter.hasNext(); )
            {
            if (Boolean.TRUE.equals(((DistributedCacheResponse) iter.next()).getValue()))
                {
                return true;
                }
            }
        return false;
        }

    public void clear()
        {
        pollAll(instantiateRequest("ClearRequest", null, null));
        }

    /**
     * @return a snapshot of the keys
     */
    public Set keySet()
        {
        Set set = new HashSet();
        for (Iterator iter = pollAll(instantiateRequest("KeyIteratorRequest", null, null)).iterator(); iter.hasNext(); )
            {
            set.addAll(Arrays.asList(((DistributedCache$KeyIteratorResponse) iter.next()).getKeys()));
            }
        return set;
        }

    /**
     * @return a snapshot of the entries
     */
    public Set entrySet()
        {
        return query(null, false).entrySet();
        }

    // ----- queries and indexes --------------------------------------------

    /**
     * @return the keys of the entries whose values match the filter (a LimitFilter: its current page)
     */
    public Set keySet(Filter filter)
        {
        return page(filter, query(filter, true).keySet());
        }

    /**
     * @return the entries whose values match the filter (a LimitFilter: its current page)
     */
    public Set entrySet(Filter filter)
        {
        return page(filter, query(filter, false).entrySet());
        }

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        DistributedCache$IndexRequest msg = (DistributedCache$IndexRequest) instantiateRequest("IndexRequest", null, null);
        msg.setAdd(true);
        msg.setExtractor(extractor);
        msg.setOrdered(fOrdered);
        msg.setComparator(comparator);
        msg.setToMemberSet(__m_Service.getServiceMemberSet());
        pollAll(msg);
        }

    public void removeIndex(ValueExtractor extractor)
        {
        DistributedCache$IndexRequest msg = (DistributedCache$IndexRequest) instantiateRequest("IndexRequest", null, null);
        msg.setExtractor(extractor);
        msg.setToMemberSet(__m_Service.getServiceMemberSet());
        pollAll(msg);
        }

    /**
     * Query every storage member; a LimitFilter's cookie is set to the count they all matched.
     *
     * @return the matches in key order: key to value, or key to key if keys only
     */
    protected Map query(Filter filter, boolean fKeysOnly)
        {
        DistributedCache$QueryRequest msg = (DistributedCache$QueryRequest) instantiateRequest("QueryRequest", null, null);
        msg.setFilter(filter);
        msg.setKeysOnly(fKeysOnly);

        Map map        = new TreeMap();
        int cAvailable = 0;
        for (Iterator iter = pollAll(msg).iterator(); iter.hasNext(); )
            {
            DistributedCache$QueryResponse response = (DistributedCache$QueryResponse) iter.next();
            Object[] ao = response.getResult();
            for (int i = 0, c = ao == null ? 0 : ao.length; i < c; i++)
                {
                Object o = ao[i];
                if (fKeysOnly)
                    {
                    map.put(o, o);
                    }
                else
                    {
                    map.put(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
                    }
                }
            cAvailable += response.getAvailable();
            }
        if (filter instanceof LimitFilter)
            {
            ((LimitFilter) filter).setCookie(Integer.valueOf(cAvailable));
            }
        return map;
        }

    /**
     * @return the set, or for a LimitFilter the filter's current page of the set (in key order)
     */
    protected static Set page(Filter filter, Set set)
        {
        return filter instanceof LimitFilter
                ? new LinkedHashSet(Arrays.asList(((LimitFilter) filter).extractPage(set.toArray())))
                : set;
        }

    // ----- listeners ------------------------------------------------------

    /**
     * The first listener has the storage members send this member the cache's events. Listener
     * and index requests go to every service member; those without storage ignore them.
     */
    public synchronized void addMapListener(MapListener listener)
        {
        Set set = getMapListeners();
        if (set.add(listener) && set.size() == 1)
            {
            sendListenerRequest(true);
            }
        }

    public synchronized void removeMapListener(MapListener listener)
        {
        Set set = getMapListeners();
        if (set.remove(listener) && set.isEmpty())
            {
            sendListenerRequest(false);
            }
        }

    protected void sendListenerRequest(boolean fAdd)
        {
        DistributedCache$ListenerRequest msg = (DistributedCache$ListenerRequest) instantiateRequest("ListenerRequest", null, null);
        msg.setAdd(fAdd);
        msg.setToMemberSet(__m_Service.getServiceMemberSet());
        __m_Service.send(msg);
        }

    // ----- messaging ------------------------------------------------------

    /**
     * @return a request of this cache
     *
     * @throws IllegalStateException if the service is not running
     */
    protected DistributedCacheRequest instantiateRequest(String sName, Binary binKey, Binary binValue)
        {
        checkRunning();
        DistributedCacheRequest msg = (DistributedCacheRequest) __m_Service.instantiateMessage(sName);
        msg.setCacheId(getCacheId());
        msg.setKey(binKey);
        msg.setValue(binValue);
        if (msg instanceof DistributedCache$PutRequest)
            {
            ((DistributedCache$PutRequest) msg).setPrimary(true);
            }
        return msg;
        }

    protected void checkRunning()
        {
        if (!__m_Service.isRunning())
            {
            throw new IllegalStateException("Service is not running: " + __m_Service);
            }
        }

    /**
     * Poll the primary owner of the request's key, again after a few ms while there is no
     * owner, the owner left or it answered RESULT_RETRY.
     *
     * @return the value of the owner's reply
     */
    protected Object pollOwner(DistributedCacheRequest msg)
        {
        DistributedCache service = __m_Service;
        while (true)
            {
            Member member = service.getPrimaryOwner(msg.getKey());
            if (member != null)
                {
                msg.setToMemberSet(null);
                msg.addToMember(member);
                List list = (List) service.poll(msg);
                if (!list.isEmpty())
                    {
                    DistributedCacheResponse response = (DistributedCacheResponse) list.get(0);
                    if (response.getResult() != DistributedCacheResponse.RESULT_RETRY)
                        {
                        checkFailure(response);
                        return response.getValue();
                        }
                    }
                }
            try
                {
                Thread.sleep(5L);
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                throw Base.ensureRuntimeException(e);
                }
            checkRunning();
            }
        }

    /**
     * Poll the storage members (or the members the request is already addressed to).
     *
     * @return their replies
     */
    protected List pollAll(Message msg)
        {
        if (msg.getToMemberSet() == null)
            {
            msg.setToMemberSet(__m_Service.getStorageMemberSet());
            }
        List list = (List) __m_Service.poll(msg);
        for (Iterator iter = list.iterator(); iter.hasNext(); )
            {
            checkFailure((Message) iter.next());
            }
        return list;
        }

    /**
     * @throws RuntimeException the failure the reply carries
     */
    protected static void checkFailure(Message msg)
        {
        Object o = msg instanceof DistributedCacheResponse ? ((DistributedCacheResponse) msg).getValue()
                 : msg instanceof DistributedCache$QueryResponse ? ((DistributedCache$QueryResponse) msg).getException()
                 : ((DistributedCache$KeyIteratorResponse) msg).getException();
        if (o instanceof Exception)
            {
            throw Base.ensureRuntimeException((Exception) o);
            }
        }
    }
