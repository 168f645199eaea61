/*
 * Reads the result of a future that is already done, without being interrupted.
 */
package app.futures;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class FutureResults {

    private FutureResults() {
    }

    static <V> V getResult(Future<V> future) throws ExecutionException {
        return Uninterruptibles.getUninterruptibly(future);
    }
}
