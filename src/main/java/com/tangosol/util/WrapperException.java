package com.tangosol.util;

/**
 * An unchecked exception wrapping any Throwable.
 */
public class WrapperException
        extends RuntimeException
    {
    public WrapperException(Throwable e)
        {
        super(e == null ? null : e.getMessage(), e);
        }
    }
