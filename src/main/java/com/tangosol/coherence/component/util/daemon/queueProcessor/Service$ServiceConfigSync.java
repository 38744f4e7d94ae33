/*
 * Applies a service config change from the member that made it, without forwarding it as the base
 * class's onReceived would.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;

/**
 * A change of the service config map, sent by the member that made it to the others.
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
        Service                  service   = getService();
        Service$ServiceConfigMap mapConfig = (Service$ServiceConfigMap) service.getServiceConfigMap();
        mapConfig.update(getKey(), getValue());
        // While starting, the change is also kept in the join changes; if the senior's snapshot
        // says 4 but this sync set 5, ServiceConfigResponse reapplies 5.
        if (service.getServiceState() == Service.SERVICE_STARTING)
            {
            mapConfig.getJoinChanges().put(getKey(), getValue());
            }
        }
    }
