package com.melritia.api;

import com.melritia.internal.IGateway;

/**
 * Handle to a .NET type: its members are the type's static members.
 */
public class NType extends NObject {
    public NType(IGateway gatewayManager, String oid) {
        super(gatewayManager, oid);
    }
}
