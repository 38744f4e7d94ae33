package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * Posted to itself by a service that shuts down.
 */
public class DistributedCache$NotifyShutdown
        extends Message
    {
    public DistributedCache$NotifyShutdown(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$NotifyShutdown.class;
        }

    public void onReceived()
        {
        getService().onNotifyShutdown();
        }
    }
