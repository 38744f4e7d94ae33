package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Carries the service config map from the senior to a joining member.
 */
public class Service$ServiceConfigResponse
        extends Message
    {
    public Service$ServiceConfigResponse(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return Service$ServiceConfigResponse.class;
        }

    private HashMap __m_Map;

    public Map getMap()
        {
        return __m_Map;
        }

    public void setMap(HashMap map)
        {
        __m_Map = map;
        }

    /**
     * Replace the local service config map with the senior's, over which the
     * changes received meanwhile stand, as the senior's copy may predate them.
     */
    public void onReceived()
        {
        Service$ServiceConfigMap mapConfig = (Service$ServiceConfigMap) getService().getServiceConfigMap();
        Map mapNew = getMap();
        Map mapJoin = mapConfig.getJoinChanges();
        mapNew.putAll(mapJoin);
        mapJoin.clear();
        for (Iterator iter = mapConfig.keySet().iterator(); iter.hasNext(); )
            {
            Object oKey = iter.next();
            if (!mapNew.containsKey(oKey))
                {
                mapConfig.update(oKey, null);
                }
            }
        for (Iterator iter = mapNew.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            mapConfig.update(entry.getKey(), entry.getValue());
            }
        }
    }
