package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;

/**
 * A child of the service, registered by name; the service does not use it.
 */
public class DistributedCache$DispatchMemberEvent
        extends Component
    {
    public DistributedCache$DispatchMemberEvent(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$DispatchMemberEvent.class;
        }
    }
