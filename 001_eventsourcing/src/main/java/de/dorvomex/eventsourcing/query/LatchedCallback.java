package de.dorvomex.eventsourcing.query;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConsumerRecordCallback based on {@link CountDownLatch}.
 */
public class LatchedCallback implements ConsumerRecordCallback {

    private static final Logger LOG = LoggerFactory.getLogger(LatchedCallback.class);

    private final CountDownLatch latch;
    /**
     * Volatile because onSuccess runs on the listener thread while await reads this field from the
     * waiting thread.
     */
    private volatile ConsumerRecord<Key, Payload> lastEvent;

    /**
     * Creates a LatchedCallback with a countdown of 1.
     */
    public LatchedCallback() {
        latch = new CountDownLatch(1);
    }

    /**
     * Creates a LatchedCallback with a countdown of {@code count}.
     *
     * @param count the number of times that {@link #onSuccess(ConsumerRecord)} must be invoked
     *              before threads calling {@link #await} are released
     */
    public LatchedCallback(final int count) {
        // A count of zero makes await return null at once; CountDownLatch rejects a negative
        // count.
        latch = new CountDownLatch(count);
    }

    /**
     * Failures do not count down, so a waiting thread only sees them as a TimeoutException.
     */
    @Override
    public void onFailure(Throwable ex) {
        LOG.debug("received onFailure {}", ex.getMessage());
    }

    @Override
    public void onSuccess(final ConsumerRecord<Key, Payload> result) {
        LOG.trace("Received onSuccess {}", result);
        // With a count above one, each record overwrites the previous one, so await returns only
        // the most recent record, not all of them.
        lastEvent = result;
        // The record is written before the countdown so that a thread released by await sees it.
        latch.countDown();
    }

    /**
     * Causes the current thread to wait until the count reaches zero or a default timeout is
     * exceeded. Returns immediately if the countdown already reached zero.
     *
     * @return the {@code ConsumerRecord<Key,Payload>} received with the last call to {@link #onSuccess(ConsumerRecord)},
     * or {@code null}, if {@link #onSuccess(ConsumerRecord)} has not been triggered.
     * @throws InterruptedException if the current thread is interrupted while waiting
     * @throws TimeoutException     if the countdown has not reached zero after 1 second
     */
    public ConsumerRecord<Key, Payload> await() throws InterruptedException, TimeoutException {
        return await(1, TimeUnit.SECONDS);
    }

    /**
     * Causes the current thread to wait until the count reaches zero or the timeout is exceeded.
     * Returns immediately if the countdown already reached zero or timeout is zero.
     *
     * @param timeout the maximum time to wait
     * @param timeUnit the time unit of the timeout argument
     * @return the {@code ConsumerRecord<Key,Payload>} received with the last call to {@link #onSuccess(ConsumerRecord)},
     * or {@code null}, if {@link #onSuccess(ConsumerRecord)} has not been triggered.
     * @throws InterruptedException if the current thread is interrupted while waiting
     * @throws TimeoutException     if the countdown has not reached zero in the given timeout
     */
    public ConsumerRecord<Key, Payload> await(final int timeout, final TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        LOG.trace("Waiting for latch...");
        // A zero timeout only checks the current count and never blocks.
        boolean released = latch.await(timeout, timeUnit);
        if (released) {
            LOG.trace("...got it. Returning with {}", lastEvent);
            return lastEvent;
        } else {
            throw new TimeoutException(String.format("Did no receive onSuccess within %s%s", timeout, timeUnit));
        }
    }

}
