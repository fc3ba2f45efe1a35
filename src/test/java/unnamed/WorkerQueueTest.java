/*
 * Covers three helpers, each with its own object and no shared state. The timer test stops its
 * queue in finally so that the queue does not keep running after the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The worker queues under the network code: a timed take gives up, a failing timer task leaves
 * the others running, and a buffer built for objects holds objects.
 */
public class WorkerQueueTest {

    /**
     * The JUnit timeout fails the test if take blocks well past its 300 ms wait instead of
     * returning null.
     */
    @Test(timeout = 10000)
    public void timedTakeOnEmptyQueueReturnsNull() {
        assertNull(new BoundedQueue().take(0, null, 300L));
    }

    @Test
    public void failingTaskLeavesLaterTasksRunning() throws Exception {
        final CountDownLatch fired = new CountDownLatch(1);
        TimedTaskQueue queue = new TimedTaskQueue();
        // Both tasks get the same arguments except the id. The first listener throws, and the
        // second must still fire within five seconds.
        queue.add(new ScheduledTask(1, (byte) 1, 500, -2147483647, new MessageListener() {
            public void onMessage(int id, ScheduledTask task) {
                throw new IllegalStateException("listener failed");
            }
        }));
        queue.add(new ScheduledTask(2, (byte) 1, 500, -2147483647, new MessageListener() {
            public void onMessage(int id, ScheduledTask task) {
                fired.countDown();
            }
        }));
        try {
            assertTrue(fired.await(5, TimeUnit.SECONDS));
        } finally {
            queue.stop();
        }
    }

    @Test
    public void objectBufferFromTypeConstructorHoldsObjects() {
        // The byte 8 picks the element kind; a String that is put in must come back at index 0.
        GrowableBuffer buffer = new GrowableBuffer((byte) 8);
        buffer.add("item");
        assertEquals("item", buffer.get(0));
    }
}
