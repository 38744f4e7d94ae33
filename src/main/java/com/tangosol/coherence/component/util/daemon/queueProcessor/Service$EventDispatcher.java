/*
 * A daemon child of a Service that runs queued Runnables one at a time on its own thread. __init
 * adds the "Queue" child, and QueueProcessor.onWait blocks on it until add notifies.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.QueueProcessor;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;

/**
 * Runs the queued Runnables (listener calls) in order, off the service thread.
 */
public class Service$EventDispatcher
        extends QueueProcessor
    {
    public Service$EventDispatcher(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public void __init()
        {
        super.__init();
        // getQueue casts _findChild("Queue") and onWait synchronizes on it, so this child must
        // exist before the thread starts.
        _addChild(new QueueProcessor$Queue("Queue", this, true), "Queue");
        }

    protected void onNotify()
        {
        // Draining stops on exit, leaving later entries queued.
        for (Object o; !isExiting() && (o = getQueue().removeNoWait()) != null; )
            {
            try
                {
                ((Runnable) o).run();
                }
            catch (RuntimeException e)
                {
                // A failing Runnable is traced and the next one still runs.
                _trace(e);
                }
            }
        }

    public String getThreadName()
        {
        // The parent must be a Service, or this cast throws.
        return "EventDispatcher:" + ((Service) get_Parent()).getThreadName();
        }
    }
