/*
 * Accepts an object only when it is an instance of the class or a subclass; null is never
 * accepted.
 */
package com.tangosol.util;

/**
 * Accepts the instances of a class.
 */
public class ClassFilter
        implements Filter
    {
    private Class __m_Class;

    public ClassFilter(Class clz)
        {
        __m_Class = clz;
        }

    public boolean evaluate(Object o)
        {
        return __m_Class.isInstance(o);
        }
    }
