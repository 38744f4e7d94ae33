package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * STUB (to be written): an entry of a storage's resource map.
 */
public class DistributedCache$Storage$BinaryEntry
        implements java.io.Serializable
    {
    public void setConversionActive(boolean fActive) { }
    }
