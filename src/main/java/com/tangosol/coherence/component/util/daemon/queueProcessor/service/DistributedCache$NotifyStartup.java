/*
 * A self-addressed message that runs the service's startup steps on arrival, in this order:
 * onNotifyStartup, then onServiceStarted, then the state becomes SERVICE_STARTED.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;

/**
 * Posted to itself by a service that has joined: it is then started, or stopped if starting fails.
 */
public class DistributedCache$NotifyStartup
        extends Message
    {
    public DistributedCache$NotifyStartup(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$NotifyStartup.class;
        }

    public void onReceived()
        {
        Service service = getService();
        try
            {
            service.onNotifyStartup();
            service.onServiceStarted();
            // The state is set last, so it reads started only after both hooks have returned
            // without throwing.
            service.setServiceState(Service.SERVICE_STARTED);
            }
        catch (RuntimeException e)
            {
            // Only RuntimeException is caught: the service is stopped, and the same exception is
            // rethrown so that the failure still reaches the caller of onReceived.
            service.stop();
            throw e;
            }
        }
    }
