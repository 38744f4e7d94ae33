package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * A notification of the service, registered by name; the service does not act on it.
 */
public class Service$NotifyMessageReceipt
        extends Message
    {
    public Service$NotifyMessageReceipt(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$NotifyMessageReceipt.class;
        }
    }
