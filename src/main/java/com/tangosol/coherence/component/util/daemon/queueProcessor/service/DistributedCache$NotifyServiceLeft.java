package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyMemberLeft;

/**
 * Posted by the cluster when a member has left the service (its from-member).
 */
public class DistributedCache$NotifyServiceLeft
        extends Service$NotifyMemberLeft
    {
    public DistributedCache$NotifyServiceLeft(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$NotifyServiceLeft.class;
        }
    }
