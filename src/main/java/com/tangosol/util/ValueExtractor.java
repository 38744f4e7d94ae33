package com.tangosol.util;

import java.io.Serializable;

/**
 * Extracts a value from an object; extractors travel between members, hence Serializable.
 */
public interface ValueExtractor
        extends Serializable
    {
    public Object extract(Object o);
    }
