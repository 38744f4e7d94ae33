package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Asks the oldest member for the entry of a cache in the service config map;
 * the entry (with a new cache id) is made if there is none. The poll's result
 * is the entry, or null if the oldest member left.
 */
public class DistributedCache$StorageIdRequest
        extends Message
    {
    private String __m_CacheName;

    public DistributedCache$StorageIdRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$StorageIdRequest.class;
        }

    /**
     * Reply with the cache's entry, putting a new one with the next free id
     * into the service config map if there is none.
     */
    public void onReceived()
        {
        DistributedCache service   = (DistributedCache) getService();
        Map              mapConfig = service.getServiceConfigMap();
        String           sName     = getCacheName();
        XmlElement       xmlCache  = (XmlElement) mapConfig.get(sName);

        if (xmlCache == null)
            {
            long lIdMax = 0L;
            for (Iterator iter = mapConfig.keySet().iterator(); iter.hasNext(); )
                {
                Object oKey = iter.next();
                if (oKey instanceof String)
                    {
                    lIdMax = Math.max(lIdMax,
                        ((XmlElement) mapConfig.get(oKey)).getSafeAttribute("id").getLong());
                    }
                }
            xmlCache = new SimpleElement("cache");
            xmlCache.addAttribute("name").setString(sName);
            xmlCache.addAttribute("id").setLong(lIdMax + 1L);
            mapConfig.put(sName, xmlCache);
            }

        DistributedCache$Response response = (DistributedCache$Response)
                service.instantiateMessage("Response");
        response.respondTo(this);
        response.setValue(xmlCache);
        service.send(response);
        }

    public Poll instantiatePoll()
        {
        return new Poll();
        }

    public void onPollClosed(Poll poll)
        {
        List list = poll.getResponses();
        poll.setResult(list.isEmpty() ? null : ((DistributedCache$Response) list.get(0)).getValue());
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setCacheName(String sName)
        {
        __m_CacheName = sName;
        }
    }
