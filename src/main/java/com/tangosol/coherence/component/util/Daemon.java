package com.tangosol.coherence.component.util;

import com.tangosol.coherence.Component;

/**
 * A component with its own thread: onEnter, then onWait and onNotify until
 * told to exit, then onExit.
 */
public class Daemon
        extends    Component
        implements Runnable
    {
    private Thread           __m_Thread;
    private volatile boolean __m_Exiting;

    public Daemon(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    /**
     * Start the daemon thread, once.
     */
    public synchronized void start()
        {
        if (__m_Thread == null)
            {
            Thread thread = new Thread(this, getThreadName());
            thread.setDaemon(true);
            __m_Thread = thread;
            thread.start();
            }
        }

    /**
     * Tell the thread to exit at its next turn.
     */
    public void stop()
        {
        __m_Exiting = true;
        }

    public void run()
        {
        try
            {
            onEnter();
            while (!isExiting())
                {
                onWait();
                try
                    {
                    onNotify();
                    }
                catch (RuntimeException e)
                    {
                    _trace(e);
                    }
                }
            }
        finally
            {
            onExit();
            }
        }

    protected void onEnter()
        {
        }

    protected void onWait()
        {
        }

    protected void onNotify()
        {
        }

    protected void onExit()
        {
        }

    /**
     * @return the time to wait for the next onNotify; 0 waits until notified
     */
    public long getWaitMillis()
        {
        return 0L;
        }

    public synchronized Thread getThread()
        {
        return __m_Thread;
        }

    public String getThreadName()
        {
        return String.valueOf(get_Name());
        }

    public boolean isExiting()
        {
        return __m_Exiting;
        }
    }
