package com.tangosol.util;

import java.util.LinkedHashMap;

/**
 * A Map that keeps insertion order.
 */
public class ListMap
        extends LinkedHashMap
    {
    }
