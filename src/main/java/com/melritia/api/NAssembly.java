package com.melritia.api;

import com.melritia.internal.IGateway;

/**
 * Handle to a loaded .NET assembly.
 */
public class NAssembly extends NObject {
    public NAssembly(IGateway gatewayManager, String oid) {
        super(gatewayManager, oid);
    }
}
