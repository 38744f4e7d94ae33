package com.tangosol.coherence.component.net;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A set of Members kept in the order of their ids; safe for reads while
 * another thread changes it.
 */
public class MemberSet
        extends AbstractSet
    {
    private final ConcurrentSkipListMap __m_Members = new ConcurrentSkipListMap();

    public boolean add(Object o)
        {
        Member member = (Member) o;
        return __m_Members.put(Integer.valueOf(member.getId()), member) == null;
        }

    public boolean remove(Object o)
        {
        return o instanceof Member
            && __m_Members.remove(Integer.valueOf(((Member) o).getId()), o);
        }

    public boolean contains(Object o)
        {
        return o instanceof Member
            && __m_Members.get(Integer.valueOf(((Member) o).getId())) == o;
        }

    /**
     * @return true iff the set holds the member with the specified id
     */
    public boolean contains(int nMember)
        {
        return __m_Members.containsKey(Integer.valueOf(nMember));
        }

    /**
     * @return the member with the specified id, or null
     */
    public Member getMember(int nMember)
        {
        return (Member) __m_Members.get(Integer.valueOf(nMember));
        }

    /**
     * @return the lowest member id in the set, or 0 if it is empty
     */
    public int getFirstId()
        {
        Object oKey = __m_Members.isEmpty() ? null : __m_Members.firstKey();
        return oKey == null ? 0 : ((Integer) oKey).intValue();
        }

    public Iterator iterator()
        {
        return __m_Members.values().iterator();
        }

    public int size()
        {
        return __m_Members.size();
        }
    }
