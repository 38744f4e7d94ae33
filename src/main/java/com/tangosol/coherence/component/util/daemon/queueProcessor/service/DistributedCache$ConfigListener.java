package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.LongArray;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.Iterator;
import java.util.Map;

/**
 * Applies the changes of the service config map: bucket entries (Integer keys) to the
 * ownership, cache entries (String keys) to the storage and the cache references.
 */
public class DistributedCache$ConfigListener
        extends    Component
        implements MapListener
    {
    public DistributedCache$ConfigListener(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public void entryInserted(MapEvent evt)
        {
        DistributedCache service = (DistributedCache) get_Parent();
        if (!(evt.getKey() instanceof String))
            {
            entryUpdated(evt);
            }
        else if (service.isLocalStorageEnabled())
            {
            service.ensureStorage(getCacheId(evt.getNewValue())).setCacheName((String) evt.getKey());
            }
        }

    public void entryUpdated(MapEvent evt)
        {
        if (evt.getKey() instanceof Integer && evt.getNewValue() != null)
            {
            ((DistributedCache) get_Parent()).onBucketConfigUpdate(evt);
            }
        }

    /**
     * A destroyed cache: its Storage is invalidated and dropped, its views invalidated, and
     * its views and BinaryMap dropped from the references.
     */
    public void entryDeleted(MapEvent evt)
        {
        Object oKey = evt.getKey();
        if (oKey instanceof String)
            {
            DistributedCache service  = (DistributedCache) get_Parent();
            LongArray        aStorage = service.getStorageArray();
            DistributedCache$Storage storage;
            synchronized (aStorage)
                {
                storage = (DistributedCache$Storage) aStorage.remove(getCacheId(evt.getOldValue()));
                }
            if (storage != null)
                {
                storage.invalidate();
                }

            synchronized (service)
                {
                Map mapByLoader = (Map) service.getReferencesViewMap().remove(oKey);
                if (mapByLoader != null)
                    {
                    for (Iterator iter = mapByLoader.values().iterator(); iter.hasNext(); )
                        {
                        ((DistributedCache$ViewMap) iter.next()).invalidate();
                        }
                    }
                service.getReferencesBinaryMap().remove(oKey);
                }
            }
        }

    /**
     * @return the id of a cache entry (<cache name=".." id=".."/>)
     */
    protected static long getCacheId(Object oEntry)
        {
        return ((XmlElement) oEntry).getSafeAttribute("id").getLong();
        }
    }
