/*
 * A component holding the BackingMapManager handed to setManager. It is built through the
 * three-argument Component constructor, so it has a name and a parent. getManager returns null
 * until a manager is set.
 */
package com.tangosol.coherence.component.util;

import com.tangosol.coherence.Component;
import com.tangosol.net.BackingMapManager;

/**
 * The context a BackingMapManager is initialized with.
 */
public class BackingMapManagerContext
        extends Component
    {
    private BackingMapManager __m_Manager;

    public BackingMapManagerContext(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public BackingMapManager getManager()
        {
        return __m_Manager;
        }

    public void setManager(BackingMapManager manager)
        {
        __m_Manager = manager;
        }
    }
