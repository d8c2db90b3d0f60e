package com.melritia.api;

/**
 * The result goes back to .NET as the event handler's return value.
 */
public interface INEventWithResultListener {
    Object eventOccurred(Object[] arguments);
}
