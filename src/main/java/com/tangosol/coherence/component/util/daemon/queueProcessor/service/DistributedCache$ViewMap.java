package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Converter;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A cache as ensureCache hands it out: the BinaryMap in object form, with the classes of its
 * ClassLoader. Once invalidated (released or destroyed) every map, query, index and listener call throws
 * IllegalStateException.
 */
public class DistributedCache$ViewMap
        extends    AbstractMap
        implements NamedCache, ObservableMap
    {
    private final DistributedCache __m_Service;
    private DistributedCache$BinaryMap __m_BinaryMap;
    private ClassLoader __m_ClassLoader;
    private Converter   __m_ConverterTo;
    private Converter   __m_ConverterFrom;
    private volatile boolean __m_Active = true;
    private final Set __m_MapListeners = new CopyOnWriteArraySet();

    /**
     * Hands each event of the BinaryMap, in object form with this view as its source, to the
     * listeners of this view.
     */
    private final MapListener __m_BinaryListener = new MapListener()
        {
        public void entryInserted(MapEvent evt)
            {
            dispatch(evt);
            }

        public void entryUpdated(MapEvent evt)
            {
            dispatch(evt);
            }

        public void entryDeleted(MapEvent evt)
            {
            dispatch(evt);
            }
        };

    public DistributedCache$ViewMap(String sName, Component componentParent, boolean fInitialize)
        {
        __m_Service     = (DistributedCache) componentParent;
        __m_ConverterTo = __m_Service.instantiateConverterToInternal();
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ViewMap.class;
        }

    /**
     * @throws IllegalStateException if the view was invalidated
     */
    protected DistributedCache$BinaryMap getBinaryMap()
        {
        if (!isActive())
            {
            throw new IllegalStateException("The cache was released: " + getCacheName());
            }
        return __m_BinaryMap;
        }

    public void setBinaryMap(NamedCache map)
        {
        __m_BinaryMap = (DistributedCache$BinaryMap) map;
        }

    public ClassLoader getClassLoader()
        {
        return __m_ClassLoader;
        }

    public void setClassLoader(ClassLoader loader)
        {
        __m_ClassLoader   = loader;
        __m_ConverterFrom = __m_Service.instantiateConverterFromInternal(loader);
        }

    public boolean isActive()
        {
        return __m_Active;
        }

    public void invalidate()
        {
        __m_Active = false;
        }

    public String getCacheName()
        {
        return __m_BinaryMap.getCacheName();
        }

    public CacheService getCacheService()
        {
        return __m_Service;
        }

    // ----- Map interface --------------------------------------------------

    public Object get(Object oKey)
        {
        return fromInternal(getBinaryMap().get(toInternal(oKey)));
        }

    public Object put(Object oKey, Object oValue)
        {
        return fromInternal(getBinaryMap().put(toInternal(oKey), toInternal(oValue)));
        }

    public Object remove(Object oKey)
        {
        return fromInternal(getBinaryMap().remove(toInternal(oKey)));
        }

    public boolean containsKey(Object oKey)
        {
        return getBinaryMap().containsKey(toInternal(oKey));
        }

    public boolean containsValue(Object oValue)
        {
        return getBinaryMap().containsValue(toInternal(oValue));
        }

    public int size()
        {
        return getBinaryMap().size();
        }

    public void clear()
        {
        getBinaryMap().clear();
        }

    /**
     * @return a snapshot of the keys
     */
    public Set keySet()
        {
        return convertSet(getBinaryMap().keySet());
        }

    /**
     * @return a snapshot of the entries
     */
    public Set entrySet()
        {
        return convertSet(getBinaryMap().entrySet());
        }

    // ----- queries, indexes, listeners ------------------------------------

    /**
     * @return the keys of the entries whose values match the filter (a LimitFilter: its current page)
     */
    public Set keySet(Filter filter)
        {
        return convertSet(getBinaryMap().keySet(filter));
        }

    /**
     * @return the entries whose values match the filter (a LimitFilter: its current page)
     */
    public Set entrySet(Filter filter)
        {
        return convertSet(getBinaryMap().entrySet(filter));
        }

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        getBinaryMap().addIndex(extractor, fOrdered, comparator);
        }

    public void removeIndex(ValueExtractor extractor)
        {
        getBinaryMap().removeIndex(extractor);
        }

    /**
     * The listener gets the cache's events on the service's event dispatcher thread.
     */
    public synchronized void addMapListener(MapListener listener)
        {
        DistributedCache$BinaryMap map = getBinaryMap();
        __m_MapListeners.add(listener);
        map.addMapListener(__m_BinaryListener);
        }

    public synchronized void removeMapListener(MapListener listener)
        {
        DistributedCache$BinaryMap map = getBinaryMap();
        if (__m_MapListeners.remove(listener) && __m_MapListeners.isEmpty())
            {
            map.removeMapListener(__m_BinaryListener);
            }
        }

    protected void dispatch(MapEvent evt)
        {
        MapEvent evtView = new MapEvent(this, evt.getId(), fromInternal(evt.getKey()),
                fromInternal(evt.getOldValue()), fromInternal(evt.getNewValue()));
        for (Iterator iter = __m_MapListeners.iterator(); iter.hasNext(); )
            {
            evtView.dispatch((MapListener) iter.next());
            }
        }

    // ----- conversion -----------------------------------------------------

    protected Object toInternal(Object o)
        {
        return __m_ConverterTo.convert(o);
        }

    /**
     * @return the object of the Binary, or null for null
     */
    protected Object fromInternal(Object o)
        {
        return o == null ? null : __m_ConverterFrom.convert(o);
        }

    /**
     * @return the Binary keys (or entries) of the set in object form
     */
    protected Set convertSet(Set set)
        {
        Set setView = new HashSet();
        for (Iterator iter = set.iterator(); iter.hasNext(); )
            {
            Object o = iter.next();
            setView.add(o instanceof Map.Entry
                    ? new SimpleEntry(fromInternal(((Map.Entry) o).getKey()), fromInternal(((Map.Entry) o).getValue()))
                    : fromInternal(o));
            }
        return setView;
        }
    }
