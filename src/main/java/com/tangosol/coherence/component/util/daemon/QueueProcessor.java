package com.tangosol.coherence.component.util.daemon;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.Daemon;

/**
 * A daemon that wakes when something is added to its queue (the child "Queue").
 */
public class QueueProcessor
        extends Daemon
    {
    public QueueProcessor(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public QueueProcessor$Queue getQueue()
        {
        return (QueueProcessor$Queue) _findChild("Queue");
        }

    /**
     * Wait on the queue, up to getWaitMillis, unless it holds something.
     */
    protected void onWait()
        {
        QueueProcessor$Queue queue = getQueue();
        synchronized (queue)
            {
            if (queue.isEmpty() && !isExiting())
                {
                try
                    {
                    queue.wait(getWaitMillis());
                    }
                catch (InterruptedException e)
                    {
                    // the wait is over
                    }
                }
            }
        }

    public void stop()
        {
        super.stop();
        QueueProcessor$Queue queue = getQueue();
        synchronized (queue)
            {
            queue.notifyAll();
            }
        }
    }
