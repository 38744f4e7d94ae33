package com.tangosol.coherence.component.util.daemon;

import com.tangosol.coherence.Component;

import java.util.ArrayDeque;

/**
 * The queue of a QueueProcessor; adding wakes the processor.
 */
public class QueueProcessor$Queue
        extends Component
    {
    private final ArrayDeque __m_Elements = new ArrayDeque();

    public QueueProcessor$Queue(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public synchronized void add(Object o)
        {
        __m_Elements.add(o);
        notifyAll();
        }

    /**
     * @return the first element, removed, or null if the queue is empty
     */
    public synchronized Object removeNoWait()
        {
        return __m_Elements.poll();
        }

    public synchronized boolean isEmpty()
        {
        return __m_Elements.isEmpty();
        }
    }
