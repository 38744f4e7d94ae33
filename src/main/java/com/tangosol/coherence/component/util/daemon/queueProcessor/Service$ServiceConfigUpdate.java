package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.MemberSet;

/**
 * A change of a config map; received as is, it is applied and passed on to all others but its sender.
 */
public class Service$ServiceConfigUpdate
        extends Message
    {
    public Service$ServiceConfigUpdate(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$ServiceConfigUpdate.class;
        }

    private Object __m_Key;
    private Object __m_Value;

    public Object getKey()
        {
        return __m_Key;
        }

    public void setKey(Object oKey)
        {
        __m_Key = oKey;
        }

    /**
     * @return the new value, or null for a removal
     */
    public Object getValue()
        {
        return __m_Value;
        }

    public void setValue(Object oValue)
        {
        __m_Value = oValue;
        }

    /**
     * Apply the change, then pass it on to all others but the member it came from.
     */
    public void onReceived()
        {
        Service service = getService();
        ((Service$ServiceConfigMap) service.getServiceConfigMap()).update(getKey(), getValue());

        MemberSet setTo = service.getOthersMemberSet();
        setTo.remove(getFromMember());
        if (!setTo.isEmpty())
            {
            Service$ServiceConfigUpdate msg = (Service$ServiceConfigUpdate)
                    service.instantiateMessage("ServiceConfigSync");
            msg.setKey(getKey());
            msg.setValue(getValue());
            msg.setToMemberSet(setTo);
            service.send(msg);
            }
        }
    }
