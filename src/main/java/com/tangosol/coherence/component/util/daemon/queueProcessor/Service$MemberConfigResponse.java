package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;

/**
 * Carries a member's config map to a joining member.
 */
public class Service$MemberConfigResponse
        extends Service$ServiceConfigResponse
    {
    public Service$MemberConfigResponse(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$MemberConfigResponse.class;
        }

    /**
     * Keep the sender's config map.
     */
    public void onReceived()
        {
        getService().getServiceMemberSet().getMemberConfigMap(getFromMember().getId()).putAll(getMap());
        }
    }
