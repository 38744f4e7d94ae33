/*
 * Adds listeners to SafeHashMap. put and remove change the map first and then notify every
 * listener on the caller's thread. putAll and clear are broken into single puts and removes, so
 * each key raises its own event. No event object is built when there are no listeners.
 */
package com.tangosol.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SafeHashMap that raises a MapEvent to each listener, on the calling thread, after
 * each put, remove, putAll and clear.
 */
public class ObservableHashMap
        extends    SafeHashMap
        implements ObservableMap
    {
    /**
     * A copy-on-write list lets listeners be added or removed while an event is being dispatched;
     * each dispatch iterates a snapshot.
     */
    private List __m_Listeners = new CopyOnWriteArrayList();

    public void addMapListener(MapListener listener)
        {
        __m_Listeners.add(listener);
        }

    public void removeMapListener(MapListener listener)
        {
        __m_Listeners.remove(listener);
        }

    public Object put(Object oKey, Object oValue)
        {
        Object oOld = super.put(oKey, oValue);
        // The map holds no null values, so a null old value means the key was absent and the
        // change is an insert. Putting an equal value again still raises ENTRY_UPDATED.
        dispatch(oOld == null ? MapEvent.ENTRY_INSERTED : MapEvent.ENTRY_UPDATED, oKey, oOld, oValue);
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

    public Object remove(Object oKey)
        {
        Object oOld = super.remove(oKey);
        // Removing an absent key changes nothing and raises no event.
        if (oOld != null)
            {
            dispatch(MapEvent.ENTRY_DELETED, oKey, oOld, null);
            }
        return oOld;
        }

    public void clear()
        {
        // The keySet iterator tolerates the removals below. Each removed key raises its own delete
        // event.
        for (Iterator iter = keySet().iterator(); iter.hasNext(); )
            {
            remove(iter.next());
            }
        }

    /**
     * Raise the event to each listener.
     */
    protected void dispatch(int nId, Object oKey, Object oValueOld, Object oValueNew)
        {
        if (!__m_Listeners.isEmpty())
            {
            MapEvent evt = new MapEvent(this, nId, oKey, oValueOld, oValueNew);
            for (Iterator iter = __m_Listeners.iterator(); iter.hasNext(); )
                {
                // If a listener throws, the map has already changed, later listeners are skipped,
                // and the exception reaches the caller.
                evt.dispatch((MapListener) iter.next());
                }
            }
        }
    }
