package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;

/**
 * A change of the service config map, sent by the senior to the other members.
 */
public class Service$ServiceConfigSync
        extends Service$ServiceConfigUpdate
    {
    public Service$ServiceConfigSync(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$ServiceConfigSync.class;
        }

    public void onReceived()
        {
        ((Service$ServiceConfigMap) getService().getServiceConfigMap()).update(getKey(), getValue());
        }
    }
