/*
 * Checks that destroying a task whose work is still running gives CANCELED both to a thread
 * blocked in await and to a listener passed to async. The working helper builds a task that counts
 * down a latch when its work starts, then blocks until interrupted.
 */
package com.valvonex.sdk.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ValvonexTaskTest {

    /** A task that starts its work and reports nothing until it is destroyed. */
    static ValvonexTask<String> working(final CountDownLatch started) {
        return new ValvonexTask<String>("working") {
            @Override
            protected void doWork() {
                started.countDown();
                try {
                    // This local latch is never counted down, so the work blocks until the thread
                    // is interrupted.
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    // destroyed
                }
            }
        }.withTimeout(10000);
    }

    @Test
    public void destroyWhileWaitingGivesCanceledToAwaitAndToTheListener() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // A count of 2 covers both tasks, so the main thread goes on once each doWork has begun,
        // or after five seconds.
        CountDownLatch started = new CountDownLatch(2);
        final ValvonexTask<String> awaited = working(started);
        // await blocks, so it runs on its own thread. A RuntimeException is queued too, so a
        // thrown failure shows up as a mismatch instead of being lost.
        Thread waiter = new Thread(() -> {
            try {
                results.add(awaited.await().getTaskStatus());
            } catch (RuntimeException e) {
                results.add(e);
            }
        });
        waiter.start();
        ValvonexTask<String> listened = working(started);
        listened.async(result -> results.add(result.getTaskStatus()));
        started.await(5, TimeUnit.SECONDS);

        // Each destroy is followed by a poll before the next one, so the first CANCELED comes from
        // the awaited task and the second from the listener.
        awaited.destroy();
        assertEquals(TaskStatus.CANCELED, results.poll(5, TimeUnit.SECONDS));
        listened.destroy();
        assertEquals(TaskStatus.CANCELED, results.poll(5, TimeUnit.SECONDS));
    }
}
