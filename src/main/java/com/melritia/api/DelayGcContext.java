package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

/**
 * While a context is open on a thread, the NObjects created on that thread do not release their
 * .NET objects when collected: the release is queued, and closing the context releases the queue.
 *
 * <pre>
 * try (DelayGcContext context = new DelayGcContext()) { ... }
 * </pre>
 */
public class DelayGcContext implements AutoCloseable {

    private static final ThreadLocal<Boolean> isInContext = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public DelayGcContext() {
        isInContext.set(true);
    }

    public static Boolean getIsInContext() {
        return isInContext.get();
    }

    @Override
    public void close() throws MelritiaException {
        isInContext.set(false);
        Melritia.getGateway().disposeDelayedObjects();
    }
}
