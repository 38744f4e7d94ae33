package com.tangosol.coherence.component.util;

import com.tangosol.coherence.Component;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.Collection;

/**
 * Hands a MapEvent to each of the listeners it was made with; run by a
 * service's event dispatcher.
 */
public class CacheEvent
        extends    Component
        implements Runnable
    {
    private MapEvent __m_Event;
    private Object[] __m_Listeners;

    /**
     * @return a Runnable that dispatches the event to the listeners (as they are now)
     */
    public static CacheEvent instantiate(MapEvent event, Collection listeners)
        {
        CacheEvent task = new CacheEvent();
        task.__m_Event     = event;
        task.__m_Listeners = listeners.toArray();
        return task;
        }

    public void run()
        {
        for (int i = 0; i < __m_Listeners.length; i++)
            {
            __m_Event.dispatch((MapListener) __m_Listeners[i]);
            }
        }
    }
