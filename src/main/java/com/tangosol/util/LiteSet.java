package com.tangosol.util;

import java.util.HashSet;

/**
 * A general purpose Set.
 */
public class LiteSet
        extends HashSet
    {
    }
