/*
 * Connection kinds a gateway can be asked for; JNI is the one constant.
 */
package com.melritia.internal;

public enum ConnectionType {
    JNI
}
