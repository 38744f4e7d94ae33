/*
 * Listens on this member's config map, added to it in Service.onEnter, and turns every insert,
 * update or delete into a "MemberConfigUpdate" message to the other service members. Inserts and
 * deletes go through entryUpdated; a delete carries a null new value, which
 * MemberConfigUpdate.onReceived applies as a removal.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

/**
 * Sends each change of this member's config map to the other service members.
 */
public class Service$MemberConfigListener
        extends    Component
        implements MapListener
    {
    public Service$MemberConfigListener(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public void entryInserted(MapEvent evt)
        {
        entryUpdated(evt);
        }

    public void entryUpdated(MapEvent evt)
        {
        Service   service   = (Service) get_Parent();
        MemberSet setOthers = service.getOthersMemberSet();
        // A lone member sends nothing.
        if (!setOthers.isEmpty())
            {
            // The cast holds because MemberConfigUpdate extends ServiceConfigUpdate.
            Service$ServiceConfigUpdate msg = (Service$ServiceConfigUpdate)
                    service.instantiateMessage("MemberConfigUpdate");
            msg.setKey(evt.getKey());
            msg.setValue(evt.getNewValue());
            // getOthersMemberSet builds a new set on each call, so the message can keep it.
            msg.setToMemberSet(setOthers);
            service.send(msg);
            }
        }

    public void entryDeleted(MapEvent evt)
        {
        entryUpdated(evt);
        }
    }
