package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A Map safe for reads without locks, concurrent with writes; no null keys or values.
 */
public class SafeHashMap
        extends ConcurrentHashMap
    {
    }
