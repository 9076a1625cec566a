package com.minozo.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A <code>ThreadPool</code> runs jobs on a named set of daemon threads. A new
 * thread is started whenever no idle thread is free, so long-running jobs do not
 * hold up others; idle threads end after a while.
 */
public class ThreadPool {

    /** The name of the pool, used as the prefix of its thread names. */
    private final String name;

    /** The executor that runs the jobs. */
    private final ExecutorService executor;

    /**
     * Creates a pool whose threads are named after the pool.
     *
     * @param name The name of the pool.
     */
    public ThreadPool(String name) {
        this.name = name;
        final AtomicInteger number = new AtomicInteger();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, ThreadPool.this.name + "-" + number.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs the given job on a thread of this pool.
     *
     * @param job The job to run.
     */
    public void execute(Runnable job) {
        executor.execute(job);
    }

    /**
     * Stops the pool: jobs not yet started are dropped and running jobs are interrupted.
     */
    public void stop() {
        executor.shutdownNow();
    }
}
