package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;

/**
 * Posted to itself by a service that shuts down: this member is marked as leaving, then the shutdown runs.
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
        Service service = getService();
        service.getServiceMemberSet().setServiceLeaving(service.getThisMember().getId());
        service.onNotifyShutdown();
        }
    }
