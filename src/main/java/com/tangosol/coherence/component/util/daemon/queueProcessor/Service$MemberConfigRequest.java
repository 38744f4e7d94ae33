package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

import java.util.HashMap;

/**
 * Asks a member for its member config map (sent by a joining member).
 */
public class Service$MemberConfigRequest
        extends Message
    {
    public Service$MemberConfigRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$MemberConfigRequest.class;
        }

    public void onReceived()
        {
        Service service = getService();
        Service$MemberConfigResponse msg = (Service$MemberConfigResponse)
                service.instantiateMessage("MemberConfigResponse");
        msg.respondTo(this);
        msg.setMap(new HashMap(service.getThisMemberConfigMap()));
        service.send(msg);
        }

    public Poll instantiatePoll()
        {
        return new Poll();
        }

    /**
     * Every member has answered or left: ask for the service config map.
     */
    public void onPollClosed(Poll poll)
        {
        getService().requestServiceConfig();
        }
    }
