/*
 * Tests Futures.addCallback and Futures.getDoneResult against Guava futures. Callbacks are
 * registered with directExecutor, so they run inside set, setException, cancel or run, and
 * assertions can follow right away. Recorder keeps the last value or failure it received, and null
 * means that path was never called.
 */
package app.futures;

import static com.google.common.util.concurrent.MoreExecutors.directExecutor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class FuturesTest {

    private static final class Recorder implements FutureCallback<Object> {
        Object value;
        Throwable failure;

        @Override
        public void onSuccess(Object result) {
            value = result;
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
        }
    }

    private static Recorder callbackOn(ListenableFuture<?> future) {
        Recorder recorder = new Recorder();
        // With directExecutor the callback runs on the thread that completes the future. No
        // waiting is needed.
        Futures.addCallback(future, recorder, directExecutor());
        return recorder;
    }

    @Test
    public void valueGoesToOnSuccessWhenFutureCompletes() {
        SettableFuture<String> future = SettableFuture.create();
        Recorder recorder = callbackOn(future);
        assertNull(recorder.value);

        future.set("done");
        assertEquals("done", recorder.value);
        assertNull(recorder.failure);
    }

    @Test
    public void failureGoesToOnFailureAsTheTasksOwnException() {
        IllegalStateException thrown = new IllegalStateException("boom");

        SettableFuture<String> exposed = SettableFuture.create();
        Recorder fastPath = callbackOn(exposed);
        exposed.setException(thrown);
        assertSame(thrown, fastPath.failure);

        ListenableFutureTask<String> task = ListenableFutureTask.create(() -> {
            throw thrown;
        });
        Recorder throughGet = callbackOn(task);
        // run executes the callable on this thread, stores its exception in the task, and then
        // fires the callback.
        task.run();
        assertSame(thrown, throughGet.failure);
    }

    @Test
    public void cancellationGoesToOnFailure() {
        SettableFuture<String> future = SettableFuture.create();
        Recorder recorder = callbackOn(future);

        // A cancel without interrupting must still reach onFailure, as a CancellationException.
        future.cancel(false);
        assertTrue(recorder.failure instanceof CancellationException);
    }

    @Test
    public void nullCallbackFailsAtRegistration() {
        // A null callback must be refused at registration, not when the future completes.
        assertThrows(NullPointerException.class,
                () -> Futures.addCallback(SettableFuture.create(), null, directExecutor()));
    }

    @Test
    public void getDoneResultReturnsValueOfDoneFutureAndRefusesOneNotDone() throws ExecutionException {
        SettableFuture<String> future = SettableFuture.create();
        // A future that is not yet done is refused with IllegalStateException instead of blocking.
        assertThrows(IllegalStateException.class, () -> Futures.getDoneResult(future));

        future.set("done");
        assertEquals("done", Futures.getDoneResult(future));
    }
}
