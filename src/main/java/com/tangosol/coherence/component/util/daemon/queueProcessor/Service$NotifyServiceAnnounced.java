package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * Posted by the cluster when a member starts the service: the member is added, then its join is notified.
 */
public class Service$NotifyServiceAnnounced
        extends Message
    {
    public Service$NotifyServiceAnnounced(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$NotifyServiceAnnounced.class;
        }

    public void onReceived()
        {
        getService().onServiceAnnounced(getFromMember());
        }
    }
