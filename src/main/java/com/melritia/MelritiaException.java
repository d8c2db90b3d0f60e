package com.melritia;

/**
 * Raised by Melritia and the api handles: a gateway failure, a wrong call order, or an exception
 * on the .NET side, whose message it carries.
 */
public class MelritiaException extends Exception {
    public MelritiaException(String message) {
        super(message);
    }
}
