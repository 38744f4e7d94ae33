package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;

/**
 * Sent by a member that shuts the service down, to the others: they mark it as leaving first.
 */
public class DistributedCache$NotifyServiceLeaving
        extends Message
    {
    public DistributedCache$NotifyServiceLeaving(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$NotifyServiceLeaving.class;
        }

    public void onReceived()
        {
        Service service = getService();
        service.getServiceMemberSet().setServiceLeaving(getFromMember().getId());
        service.onNotifyServiceLeaving(getFromMember());
        }
    }
