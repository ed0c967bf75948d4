/*
 * A fixed-size thread pool with an unbounded FIFO queue, whose threads are daemons named like
 * name-1, name-2. Core threads may time out, so an idle pool drops to zero threads after
 * keepAliveMillis and starts threads again for new tasks.
 */
package com.brarofen.ads.sdk.legacy.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedExecutor extends ThreadPoolExecutor {

    public NamedExecutor(int threads, long keepAliveMillis, final String threadName) {
        // Core and max sizes are equal: with an unbounded queue the pool never grows past threads,
        // and extra tasks wait in line.
        super(threads, threads, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, threadName + "-" + count.incrementAndGet());
                        // Daemon threads do not keep the JVM alive for queued work.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        allowCoreThreadTimeOut(true);
    }
}
