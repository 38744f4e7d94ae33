package com.tangosol.util;

import java.util.Map;

/**
 * A Map that raises a MapEvent to its listeners for each change.
 */
public interface ObservableMap
        extends Map
    {
    public void addMapListener(MapListener listener);

    public void removeMapListener(MapListener listener);
    }
