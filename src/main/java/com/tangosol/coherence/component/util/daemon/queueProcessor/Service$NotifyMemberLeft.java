package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * Posted by the cluster when a member running the service has died (and, as NotifyServiceLeft, when it has left the service).
 */
public class Service$NotifyMemberLeft
        extends Message
    {
    public Service$NotifyMemberLeft(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$NotifyMemberLeft.class;
        }

    public void onReceived()
        {
        Service service = getService();
        service.removeServiceMember(getFromMember());
        service.onNotifyServiceLeft(getFromMember());
        }
    }
