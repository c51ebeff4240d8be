package com.selvirel;

import android.util.Log;

/**
 * Fixed ring of 64 PayLoad references. Equal read and write positions mean the ring is empty.
 */
public class PayLoadList
{
    public PayLoadList()
    {
        MAX_SIZE = 64;
        m_payloadList = new PayLoad[MAX_SIZE];
        m_wirtePos = 0;
        m_readPos = 0;


        for (int i=0; i<MAX_SIZE; i++) {
            m_payloadList[i] = null;
        }
    }

    /**
     * add a node to list tail.
     *
     * @param node to add to list.
     */
    public void put(PayLoad node)
    {
        // Does not look at the read position, so callers must keep fewer than MAX_SIZE nodes
        // unread.
        m_payloadList[m_wirtePos] = node;
        m_wirtePos = (m_wirtePos + 1)%MAX_SIZE;
    }

    /**
     * get a node.
     * get it even if it has been hold;
     *
     * @return null if the list is empty.
     */
    public PayLoad get()
    {
        if (m_wirtePos == m_readPos) {
            return null;
        }

        PayLoad data = m_payloadList[m_readPos];
        // The slot is not cleared, so the ring still references a node after it has been read.
        m_readPos++;
        m_readPos = m_readPos%MAX_SIZE;
        return data;
    }

    /**
     * get a node; the timestamp is not used.
     * get it even if it has been hold;
     *
     * @param timestamp unused.
     * @return null if the list is empty.
     */
    public PayLoad get(long timestamp)
    {
        if (m_wirtePos == m_readPos) {
            return null;
        }

        PayLoad data = m_payloadList[m_readPos];
        m_readPos++;
        m_readPos = m_readPos%MAX_SIZE;
        return data;
    }

    /**
     * clear all nodes in the list.
     */
    public void clearAll()
    {
        // Drops every reference, whether read or not.
        m_readPos = 0;
        m_wirtePos = 0;

        for (int i=0; i<MAX_SIZE; i++) {
            m_payloadList[i] = null;
        }

        Log.e(TAG, "clear complete m_readPos = "+m_readPos+", m_wirtePos = "+m_wirtePos);
    }

    /**
     * Returns the capacity, not the number of unread nodes.
     */
    public int size()
    {
        return MAX_SIZE;
    }

    private final int       MAX_SIZE;
    private PayLoad[]       m_payloadList = null;
    private int             m_wirtePos = 0;
    private int             m_readPos = 0;
    private static final String TAG       = "PayLoadList::@@@@@";
}
