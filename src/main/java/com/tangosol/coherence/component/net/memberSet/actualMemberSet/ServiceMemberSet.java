package com.tangosol.coherence.component.net.memberSet.actualMemberSet;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The members running a service, each with its member config map and its
 * leaving flag.
 */
public class ServiceMemberSet
        extends ActualMemberSet
    {
    private final Map __m_MemberConfigMaps = new ConcurrentHashMap();
    private final Set __m_LeavingIds       = ConcurrentHashMap.newKeySet();

    /**
     * Remove the member together with its config map and leaving flag.
     */
    public boolean remove(Object o)
        {
        boolean fRemoved = super.remove(o);
        if (fRemoved)
            {
            Integer IMember = Integer.valueOf(((Member) o).getId());
            __m_MemberConfigMaps.remove(IMember);
            __m_LeavingIds.remove(IMember);
            }
        return fRemoved;
        }

    /**
     * @return the config map of the member; empty if the member is not in the set
     */
    public Map getMemberConfigMap(int nMember)
        {
        Map map = (Map) __m_MemberConfigMaps.get(Integer.valueOf(nMember));
        return map == null ? Collections.EMPTY_MAP : map;
        }

    public void setMemberConfigMap(int nMember, Map map)
        {
        __m_MemberConfigMaps.put(Integer.valueOf(nMember), map);
        }

    /**
     * @return true iff the member has announced that it is leaving the service
     */
    public boolean isServiceLeaving(int nMember)
        {
        return __m_LeavingIds.contains(Integer.valueOf(nMember));
        }

    public void setServiceLeaving(int nMember)
        {
        __m_LeavingIds.add(Integer.valueOf(nMember));
        }

    /**
     * @return the oldest (smallest Uid) member, or null if the set is empty
     */
    public Member getOldestMember()
        {
        Member memberOldest = null;
        for (Iterator iter = iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (memberOldest == null || memberOldest.getUid().compareTo(member.getUid()) > 0)
                {
                memberOldest = member;
                }
            }
        return memberOldest;
        }
    }
