package com.tangosol.util;

/**
 * Static helpers shared by the project.
 */
public class Base
    {
    /**
     * @return e itself if it is a RuntimeException, else e wrapped in a WrapperException
     */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }

    /**
     * @return n in decimal, its digits left-padded with zeros to cDigits
     */
    public static String toDecString(int n, int cDigits)
        {
        StringBuilder sb = new StringBuilder(Long.toString(Math.abs((long) n)));
        while (sb.length() < cDigits)
            {
            sb.insert(0, '0');
            }
        return n < 0 ? "-" + sb : sb.toString();
        }
    }
