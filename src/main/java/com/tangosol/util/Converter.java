package com.tangosol.util;

/**
 * Converts a value from one form to another.
 */
public interface Converter
    {
    public Object convert(Object o);
    }
