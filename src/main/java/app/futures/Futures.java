/*
 * Attaches result callbacks to listenable futures. The addCallback method wraps the future and the
 * callback in a runnable and registers it as the future's listener on the given executor. When the
 * listener fires, the runnable reads the finished result through getDoneResult and routes it to
 * onSuccess or onFailure. getDoneResult may only be called on a future that is already done.
 */
package app.futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

public final class Futures {

    public static <V> void addCallback(
            final ListenableFuture<V> future, final FutureCallback<? super V> callback, Executor executor) {
        // The callback is checked at registration, so a null one fails here rather than later
        // inside the listener on the executor.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackRunnable<V>(future, callback), executor);
    }

    /**
     * Fails the state check instead of blocking when the future is not yet done, then reads the
     * result without being interrupted.
     */
    public static <V> V getDoneResult(Future<V> future) throws ExecutionException {
        Preconditions.checkState(
                future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackRunnable<V> implements Runnable {

        final Future<V> future;

        final FutureCallback<? super V> callback;

        CallbackRunnable(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            
            if (future instanceof InternalFutureFailureAccess) {
                // Report a failure the future exposes directly, without going through get().
                Throwable failure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) future);
                if (failure != null) {
                    callback.onFailure(failure);
                    return;
                }
            }
            V value;
            try {
                value = getDoneResult(future);
            } catch (ExecutionException e) {
                // The wrapper is unwrapped, so the callback receives the task's own exception
                // rather than the ExecutionException.
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
