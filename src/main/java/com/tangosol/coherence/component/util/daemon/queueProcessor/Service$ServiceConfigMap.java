package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableHashMap;
import com.tangosol.util.ObservableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The service config map, the same on every service member. A change applies
 * here at once (raising its event), then goes from the member that made it to
 * every other member (ServiceConfigSync), so each member gets one member's
 * changes in the order they were made.
 */
public class Service$ServiceConfigMap
        extends    Component
        implements ObservableMap
    {
    private final ObservableHashMap __m_Map = new ObservableHashMap();
    private final Map __m_JoinChanges = new HashMap();

    public Service$ServiceConfigMap(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    /**
     * Apply a change received from another member, without passing it on.
     *
     * @param oValue  the new value, or null to remove the key
     */
    public void update(Object oKey, Object oValue)
        {
        if (oValue == null)
            {
            __m_Map.remove(oKey);
            }
        else
            {
            __m_Map.put(oKey, oValue);
            }
        }

    /**
     * @return the changes received while the service starts, by key; the
     *         senior's copy of the map may be older than they are
     */
    public Map getJoinChanges()
        {
        return __m_JoinChanges;
        }

    /**
     * Send the local change to every other member.
     */
    protected void publish(Object oKey, Object oValue)
        {
        Service   service = (Service) get_Parent();
        MemberSet setTo   = service.getOthersMemberSet();
        if (!setTo.isEmpty())
            {
            Service$ServiceConfigUpdate msg = (Service$ServiceConfigUpdate)
                    service.instantiateMessage("ServiceConfigSync");
            msg.setKey(oKey);
            msg.setValue(oValue);
            msg.setToMemberSet(setTo);
            service.send(msg);
            }
        }

    // ----- Map interface --------------------------------------------------

    public Object put(Object oKey, Object oValue)
        {
        Object oOld = __m_Map.put(oKey, oValue);
        publish(oKey, oValue);
        return oOld;
        }

    public Object remove(Object oKey)
        {
        Object oOld = __m_Map.remove(oKey);
        if (oOld != null)
            {
            publish(oKey, null);
            }
        return oOld;
        }

    public void putAll(Map map)
        {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            put(entry.getKey(), entry.getValue());
            }
        }

    public void clear()
        {
        for (Iterator iter = keySet().iterator(); iter.hasNext(); )
            {
            remove(iter.next());
            }
        }

    public Object get(Object oKey)
        {
        return __m_Map.get(oKey);
        }

    public boolean containsKey(Object oKey)
        {
        return __m_Map.containsKey(oKey);
        }

    public boolean containsValue(Object oValue)
        {
        return __m_Map.containsValue(oValue);
        }

    public int size()
        {
        return __m_Map.size();
        }

    public boolean isEmpty()
        {
        return __m_Map.isEmpty();
        }

    /**
     * @return a copy of the keys
     */
    public Set keySet()
        {
        return new HashSet(__m_Map.keySet());
        }

    public Collection values()
        {
        return Collections.unmodifiableCollection(__m_Map.values());
        }

    public Set entrySet()
        {
        return Collections.unmodifiableSet(__m_Map.entrySet());
        }

    public void addMapListener(MapListener listener)
        {
        __m_Map.addMapListener(listener);
        }

    public void removeMapListener(MapListener listener)
        {
        __m_Map.removeMapListener(listener);
        }
    }
