package com.tangosol.util;

import java.io.Serializable;

/**
 * Tests an object; filters travel between members, hence Serializable.
 */
public interface Filter
        extends Serializable
    {
    public boolean evaluate(Object o);
    }
