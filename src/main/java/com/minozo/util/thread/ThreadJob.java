package com.minozo.util.thread;

/**
 * A <code>ThreadJob</code> is a unit of work run by a thread. Its
 * {@link #run()} method calls {@link #initialize()}, then calls
 * {@link #doWork()} over and over until the job is shut down, and finally
 * calls {@link #terminate()}. While <code>restart</code> is set, the whole
 * cycle starts again.
 * <p>
 * Between two calls of <code>doWork</code> the job yields the processor. Once
 * no {@link #rev()} has been seen for the idle timeout, the job becomes idle and
 * parks for the idle wait after each call instead. A hyper job never parks.
 */
public abstract class ThreadJob implements Runnable {

    /** Set to end the work loop; checked before each call of <code>doWork</code>. */
    protected volatile boolean shutdown = false;

    /** When set, <code>run</code> starts over with <code>initialize</code> after <code>terminate</code>. */
    protected volatile boolean restart = false;

    /** True while <code>run</code> is executing. */
    private volatile boolean running = false;

    /** True while the job parks between calls of <code>doWork</code>. */
    private volatile boolean idle = false;

    /** True if the job never parks between calls of <code>doWork</code>. */
    private volatile boolean hyper = false;

    /** Milliseconds to park after each call of <code>doWork</code> while idle. */
    private volatile long idleWait = 100;

    /** Milliseconds without a <code>rev</code> after which the job becomes idle. */
    private volatile long idleTimeout = 500;

    /** Time of the last <code>rev</code>. */
    private volatile long lastRev = System.currentTimeMillis();

    /** Monitor that <code>park</code> waits on and <code>shutdown</code> notifies. */
    private final Object parkLock = new Object();

    /**
     * Runs the job: <code>initialize</code>, <code>doWork</code> until shutdown,
     * then <code>terminate</code>, repeated while <code>restart</code> is set.
     */
    public void run() {
        running = true;
        try {
            do {
                // A restart pass re-arms the job that the previous pass shut down.
                if (restart) shutdown = false;

                // initialize may set shutdown to skip the work loop.
                initialize();

                while (!shutdown) {
                    doWork();
                    if (!shutdown && !hyper) {
                        if (!idle && System.currentTimeMillis() - lastRev >= idleTimeout) {
                            idle = true;
                        }
                        if (idle) {
                            park(idleWait);
                        } else {
                            Thread.yield();
                        }
                    }
                }

                terminate();
            } while (restart);
        } finally {
            running = false;
        }
    }

    /**
     * Called at the start of each pass of <code>run</code>. Resets the idle
     * state. Derived classes should call this superclass method first.
     */
    public void initialize() {
        idle = false;
        lastRev = System.currentTimeMillis();
    }

    /**
     * Called repeatedly until the job is shut down. Does nothing here.
     */
    public void doWork() {
    }

    /**
     * Called at the end of each pass of <code>run</code>. Does nothing here.
     */
    public void terminate() {
    }

    /**
     * Asks the job to stop: the work loop ends after the current call of
     * <code>doWork</code>, and a parked job wakes at once. The restart flag is
     * left as it is.
     */
    public void shutdown() {
        shutdown = true;
        synchronized (parkLock) {
            parkLock.notifyAll();
        }
    }

    /**
     * Returns true while the job is running and has not been asked to stop.
     *
     * @return True if the job is active.
     */
    public boolean isActive() {
        return running && !shutdown;
    }

    /**
     * Records activity: the job leaves the idle state and the idle timeout starts again.
     */
    public void rev() {
        lastRev = System.currentTimeMillis();
        idle = false;
    }

    /**
     * Waits for the given time, or until the job is shut down.
     *
     * @param millis Milliseconds to wait.
     */
    public void park(long millis) {
        synchronized (parkLock) {
            if (shutdown || millis <= 0) return;
            try {
                parkLock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Starts the job on a new daemon thread.
     *
     * @param threadName The name of the new thread.
     */
    public void daemonize(String threadName) {
        Thread thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets whether the job parks after each call of <code>doWork</code>.
     *
     * @param idle True to make the job idle.
     */
    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Sets whether the job never parks between calls of <code>doWork</code>.
     *
     * @param hyper True to never park.
     */
    public void setHyper(boolean hyper) {
        this.hyper = hyper;
    }

    /**
     * Sets how long the job parks after each call of <code>doWork</code> while idle.
     *
     * @param millis Milliseconds to park.
     */
    public void setIdleWait(long millis) {
        this.idleWait = millis;
    }

    /**
     * Sets how long the job runs without a <code>rev</code> before it becomes idle.
     *
     * @param millis Milliseconds without activity.
     */
    public void setIdleTimeout(long millis) {
        this.idleTimeout = millis;
    }
}
