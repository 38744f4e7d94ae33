package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import java.util.Comparator;

/**
 * STUB (to be written): an index of a cache on a storage member.
 */
public class DistributedCache$Storage$MapIndex
    {
    public boolean isOrdered() { return false; }
    public Comparator getComparator() { return null; }
    }
