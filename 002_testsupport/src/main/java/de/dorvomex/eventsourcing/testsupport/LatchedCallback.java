/*
 * Lets a test block until an asynchronous future has reported success a set number of times, then
 * hands back the latest result. Each onSuccess stores its result and counts the latch down, and
 * await waits on that latch. Failures are only logged and never count down, so a failing future
 * ends in a TimeoutException.
 */
package de.dorvomex.eventsourcing.testsupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class LatchedCallback<T> implements ListenableFutureCallback<T> {

    private static final Logger LOG = LoggerFactory.getLogger(LatchedCallback.class);

    private final CountDownLatch latch;
    /**
     * Volatile so a result written on the callback thread is visible to the thread returning from
     * await.
     */
    private volatile T lastEvent;

    public LatchedCallback() {
        this.latch = new CountDownLatch(1);
    }

    public LatchedCallback(int count) {
        this.latch = new CountDownLatch(count);
    }

    @Override
    public void onFailure(Throwable ex) {
        LOG.debug("received onFailure {}", ex.getMessage());
    }

    @Override
    public void onSuccess(T result) {
        LOG.trace("Received onSuccess {}", result);
        this.lastEvent = result;
        latch.countDown();
    }

    public T await(int timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        LOG.trace("Waiting for latch...");
        // With a count of 3, the third onSuccess releases this wait, and the result stored by then
        // is returned.
        if (latch.await(timeout, timeUnit)) {
            LOG.trace("...got it. Returning with {}", lastEvent);
            return lastEvent;
        } else {
            throw new TimeoutException(String.format("Did no receive onSuccess within %s%s", timeout, timeUnit));
        }
    }
}
