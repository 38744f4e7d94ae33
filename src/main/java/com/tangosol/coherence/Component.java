package com.tangosol.coherence;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The root of the component tree: a named object with a parent and named
 * children, created by name from the classes its class registers.
 */
public class Component
    {
    // ----- fields ---------------------------------------------------------

    private static final int TRACE_LEVEL = Integer.getInteger("tangosol.trace.level", 2).intValue();

    private String    __m__Name;
    private Component __m__Parent;
    private Map       __m__Children;
    private boolean   __m__Constructed;

    // ----- constructors ---------------------------------------------------

    /**
     * Constructor used by deserialization; no parent, no children.
     */
    public Component()
        {
        }

    /**
     * @param sName            the component name
     * @param componentParent  the parent component
     * @param fInitialize      true to initialize the component
     */
    public Component(String sName, Component componentParent, boolean fInitialize)
        {
        __m__Name   = sName;
        __m__Parent = componentParent;

        if (fInitialize)
            {
            __init();
            }
        }

    // ----- Component interface --------------------------------------------

    /**
     * Initialize the component.
     */
    public void __init()
        {
        __initPrivate();
        set_Constructed(true);
        }

    /**
     * Private initialization called by __init.
     */
    protected void __initPrivate()
        {
        }

    /**
     * @return the Map of child name to child Class registered for this class
     */
    protected Map get_ChildClasses()
        {
        return Collections.EMPTY_MAP;
        }

    /**
     * Instantiate the child registered under the specified name, with this
     * component as its parent.
     */
    public Object _newChild(String sName)
        {
        Class clz = (Class) get_ChildClasses().get(sName);
        if (clz == null)
            {
            throw new IllegalArgumentException("No child \"" + sName + "\" in " + getClass().getName());
            }
        try
            {
            return clz.getConstructor(String.class, Component.class, boolean.class)
                    .newInstance(sName, this, Boolean.TRUE);
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalStateException("Failed to instantiate " + clz.getName(), e);
            }
        }

    /**
     * Add a child under the specified name.
     */
    public void _addChild(Object child, String sName)
        {
        Map map = __m__Children;
        if (map == null)
            {
            synchronized (this)
                {
                if ((map = __m__Children) == null)
                    {
                    __m__Children = map = new ConcurrentHashMap();
                    }
                }
            }
        map.put(sName, child);
        }

    /**
     * @return the child added under the specified name, or null
     */
    public Object _findChild(String sName)
        {
        Map map = __m__Children;
        return map == null ? null : map.get(sName);
        }

    public Component get_Parent()
        {
        return __m__Parent;
        }

    public String get_Name()
        {
        return __m__Name;
        }

    public boolean is_Constructed()
        {
        return __m__Constructed;
        }

    public void set_Constructed(boolean fConstructed)
        {
        __m__Constructed = fConstructed;
        }

    // ----- tracing and assertions -----------------------------------------

    /**
     * Print the message to standard error if the level is at most the trace
     * level (system property "tangosol.trace.level", default 2).
     */
    public static void _trace(String sMsg, int nLevel)
        {
        if (nLevel <= TRACE_LEVEL)
            {
            System.err.println(Thread.currentThread().getName() + ": " + sMsg);
            }
        }

    public static void _trace(String sMsg)
        {
        _trace(sMsg, 1);
        }

    public static void _trace(Throwable e)
        {
        if (TRACE_LEVEL >= 1)
            {
            e.printStackTrace();
            }
        }

    /**
     * @throws IllegalStateException if the condition is false
     */
    public static void _assert(boolean fCondition)
        {
        _assert(fCondition, null);
        }

    public static void _assert(boolean fCondition, String sMsg)
        {
        if (!fCondition)
            {
            throw new IllegalStateException(sMsg == null ? "Assertion failed" : "Assertion failed: " + sMsg);
            }
        }
    }
