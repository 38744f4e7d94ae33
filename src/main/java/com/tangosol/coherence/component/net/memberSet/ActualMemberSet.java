package com.tangosol.coherence.component.net.memberSet;

import com.tangosol.coherence.component.net.MemberSet;

/**
 * A set of actual (running) members.
 */
public class ActualMemberSet
        extends MemberSet
    {
    }
