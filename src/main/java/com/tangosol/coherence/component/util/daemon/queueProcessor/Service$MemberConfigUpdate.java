package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;

import java.util.Map;

/**
 * A change of a member's config map, sent to the other members.
 */
public class Service$MemberConfigUpdate
        extends Service$ServiceConfigUpdate
    {
    public Service$MemberConfigUpdate(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$MemberConfigUpdate.class;
        }

    /**
     * Apply the change to the copy of the sender's config map.
     */
    public void onReceived()
        {
        Map map = getService().getServiceMemberSet().getMemberConfigMap(getFromMember().getId());
        if (getValue() == null)
            {
            map.remove(getKey());
            }
        else
            {
            map.put(getKey(), getValue());
            }
        }
    }
