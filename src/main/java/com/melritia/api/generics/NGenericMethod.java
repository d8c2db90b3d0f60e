package com.melritia.api.generics;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.internal.IGateway;

/**
 * A generic method of the object (or type) oid, closed over genericTypes when it is invoked.
 */
public class NGenericMethod {

    private IGateway gatewayManager;
    private String oid;
    private NType[] genericTypes;

    public NGenericMethod(IGateway gatewayManager, String oid, NType... genericTypes) {
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this.genericTypes = genericTypes;
    }

    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return (T) gatewayManager.invokeGenericMethod(methodName, genericTypes, parameters, oid);
    }
}
