/*
 * Tests of ThreadPool run on a pool of one worker: tasks run in queue order, executeIfAbsent drops
 * a task equal to one queued or running, executeFirst puts a task at the head, dispatch tells
 * whether a task is still queued or running, and a throwing task is logged under "debug_init"
 * without stopping the worker. drain uses the queue's order as a barrier, which holds only with
 * one worker.
 */
package com.tormevex.sdk.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {
    ThreadPool pool;
    /**
     * Synchronized because the worker adds to it while the test thread reads it.
     */
    final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // One worker, so that the queue's order is the order of the runs.
        pool = ThreadPool.getInstanceWithSize(1);
    }

    Runnable recording(final String name) {
        return new Runnable() {
            public void run() {
                ran.add(name + "@" + Thread.currentThread().getName());
            }
        };
    }

    /** Queues a last task and waits until the worker has run it. */
    void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A fresh Runnable each time, so it is never dropped as equal to a queued task.
        pool.executeIfAbsent(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, and returns quietly on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !condition.call(); i++) Thread.sleep(10);
    }

    @Test
    public void queueDropsEqualTasksAndExecuteFirstGoesAhead() throws Exception {
        assertSame(pool, ThreadPool.getInstance());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Runnable blocker = new Runnable() {
            public void run() {
                ran.add("blocker");
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        pool.executeIfAbsent(blocker);
        // Waiting for started first makes sure the blocker is running, not merely queued, when
        // dispatch is checked.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(pool.dispatch(blocker));

        Runnable queued = recording("queued");
        Runnable first = recording("first");
        // The blocker is still running, so this equal task is dropped and "blocker" appears once.
        pool.executeIfAbsent(blocker);
        pool.executeIfAbsent(queued);
        pool.executeIfAbsent(queued);
        pool.executeFirst(first);
        // Released only after all three calls, so the order comes from the queue and not from
        // timing.
        release.countDown();
        drain();

        assertFalse(pool.dispatch(blocker));
        // The single worker thread; the names prove both tasks ran on it and not on the caller.
        String worker = pool.workers[0].getName();
        assertNotSame(Thread.currentThread().getName(), worker);
        assertEquals(List.of("blocker", "first@" + worker, "queued@" + worker), ran);
    }

    @Test
    public void throwingTaskIsLoggedAndWorkerGoesOn() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final Runnable failing = new Runnable() {
            public void run() {
                runs.incrementAndGet();
                throw new IllegalStateException("boom");
            }
        };
        pool.executeIfAbsent(failing);
        waitUntil(() -> !ShadowLog.getLogsForTag("debug_init").isEmpty());
        assertEquals("error=boom", ShadowLog.getLogsForTag("debug_init").get(0).msg);

        // It no longer runs, so it can be queued again.
        waitUntil(() -> !pool.dispatch(failing));
        assertFalse(pool.dispatch(failing));
        pool.executeIfAbsent(failing);
        drain();
        // Two runs show the worker survived the exception and the equal task was accepted again.
        assertEquals(2, runs.get());
    }
}
