/*
 * Receives the arguments of a .NET event; the event gets no value back.
 */
package com.melritia.api;

public interface INEventListener {
    void eventOccurred(Object[] arguments);
}
