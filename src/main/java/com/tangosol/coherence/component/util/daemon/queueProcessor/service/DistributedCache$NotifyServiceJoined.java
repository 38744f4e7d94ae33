/*
 * A service message whose receipt calls the base Service's onNotifyServiceJoined with the sending
 * member; unlike the request messages, it needs no cast to DistributedCache.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * Posted when a member has started the service (its from-member).
 */
public class DistributedCache$NotifyServiceJoined
        extends Message
    {
    public DistributedCache$NotifyServiceJoined(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$NotifyServiceJoined.class;
        }

    public void onReceived()
        {
        getService().onNotifyServiceJoined(getFromMember());
        }
    }
