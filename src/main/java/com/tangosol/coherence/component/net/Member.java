package com.tangosol.coherence.component.net;

/**
 * A cluster member. There is one instance per member in the JVM, so members
 * compare by identity.
 */
public class Member
    {
    private final int  __m_Id;
    private final int  __m_MachineId;
    private final Long __m_Uid;

    /**
     * @param nId         the member id, unique in the cluster
     * @param nMachineId  the id of the machine the member runs on
     * @param lUid        the unique id; a smaller one means an older member
     */
    public Member(int nId, int nMachineId, long lUid)
        {
        __m_Id        = nId;
        __m_MachineId = nMachineId;
        __m_Uid       = Long.valueOf(lUid);
        }

    public int getId()
        {
        return __m_Id;
        }

    public int getMachineId()
        {
        return __m_MachineId;
        }

    public Long getUid()
        {
        return __m_Uid;
        }

    public String toString()
        {
        return "Member(Id=" + __m_Id + ", Machine=" + __m_MachineId + ")";
        }
    }
