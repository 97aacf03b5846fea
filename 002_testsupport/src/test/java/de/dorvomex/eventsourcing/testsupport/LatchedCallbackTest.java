/*
 * Checks the testsupport LatchedCallback as a ListenableFuture callback: await returns the value a
 * completed future was set to. A failed future never releases the callback, so a timed await ends
 * in TimeoutException.
 */
package de.dorvomex.eventsourcing.testsupport;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.springframework.util.concurrent.SettableListenableFuture;

public class LatchedCallbackTest {

    private final SettableListenableFuture<String> future = new SettableListenableFuture<>();
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh future and a fresh
     * callback.
     */
    private final LatchedCallback<String> callback = new LatchedCallback<>();

    @Test
    public void awaitReturnsTheResultOfACompletedFuture() throws Exception {
        future.addCallback(callback);
        future.set("sent");

        assertThat(callback.await(1, TimeUnit.SECONDS)).isEqualTo("sent");
    }

    @Test(expected = TimeoutException.class)
    public void awaitTimesOutOnAFailedFuture() throws Exception {
        future.addCallback(callback);
        // The failure does not release the callback, so the await below can only time out.
        future.setException(new IllegalStateException("not sent"));

        callback.await(50, TimeUnit.MILLISECONDS);
    }
}
