package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

/**
 * STUB (to be written): listens to the service config map.
 */
public class DistributedCache$ConfigListener
        extends    Component
        implements MapListener
    {
    public DistributedCache$ConfigListener(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public void entryInserted(MapEvent evt) { entryUpdated(evt); }
    public void entryUpdated(MapEvent evt)
        {
        if (evt.getKey() instanceof Integer && evt.getNewValue() != null)
            {
            ((DistributedCache) get_Parent()).onBucketConfigUpdate(evt);
            }
        }
    public void entryDeleted(MapEvent evt) { }
    }
