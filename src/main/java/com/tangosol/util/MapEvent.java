/*
 * Records one change to an ObservableMap: its id, key, old and new values, and the map as the
 * event source. dispatch routes the event to the listener callback that matches its id. toString
 * labels the event. ObservableHashMap raises inserts with a null old value and deletes with a null
 * new value.
 */
package com.tangosol.util;

import java.util.EventObject;

/**
 * An insert, update or delete of an ObservableMap entry; the source is the map.
 */
public class MapEvent
        extends EventObject
    {
    /**
     * The ids run 1 to 3 with no gaps, which toString relies on to index its label array.
     */
    public static final int ENTRY_INSERTED = 1;
    public static final int ENTRY_UPDATED  = 2;
    public static final int ENTRY_DELETED  = 3;

    private int    __m_Id;
    private Object __m_Key;
    private Object __m_OldValue;
    private Object __m_NewValue;

    public MapEvent(ObservableMap map, int nId, Object oKey, Object oValueOld, Object oValueNew)
        {
        super(map);
        __m_Id       = nId;
        __m_Key      = oKey;
        __m_OldValue = oValueOld;
        __m_NewValue = oValueNew;
        }

    public ObservableMap getMap()
        {
        // The cast holds because the constructor only accepts an ObservableMap as the source.
        return (ObservableMap) getSource();
        }

    public int getId()
        {
        return __m_Id;
        }

    public Object getKey()
        {
        return __m_Key;
        }

    public Object getOldValue()
        {
        return __m_OldValue;
        }

    public Object getNewValue()
        {
        return __m_NewValue;
        }

    /**
     * Call the listener method that matches the id.
     */
    public void dispatch(MapListener listener)
        {
        switch (__m_Id)
            {
            case ENTRY_INSERTED:
                listener.entryInserted(this);
                break;
            case ENTRY_UPDATED:
                listener.entryUpdated(this);
                break;
            case ENTRY_DELETED:
                listener.entryDeleted(this);
                break;
            default:
                // The constructor accepts any id, so an id outside 1 to 3 fails only when the
                // event is dispatched.
                throw new IllegalStateException("Unknown event id " + __m_Id);
            }
        }

    public String toString()
        {
        // For example, id 2 gives index 1, which is "updated"; id 7 gives "id=7".
        String sId = __m_Id >= ENTRY_INSERTED && __m_Id <= ENTRY_DELETED
                ? new String[] {"inserted", "updated", "deleted"}[__m_Id - ENTRY_INSERTED] : "id=" + __m_Id;
        return "MapEvent{" + sId + " key=" + __m_Key + ", old=" + __m_OldValue
                + ", new=" + __m_NewValue + "}";
        }
    }
