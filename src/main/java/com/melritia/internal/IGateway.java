package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

/**
 * The channel to the .NET side. Objects there are named by the oid of their handle.
 */
public interface IGateway {

    boolean activate(String userName, String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, String licenceDirectory) throws MelritiaException;

    NAssembly loadAssembly(String pathOrName) throws MelritiaException;

    NAssembly loadAssembly(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException;

    NType loadClass(String typeName) throws MelritiaException;

    NType loadClass(String typeName, Object... genericTypes) throws MelritiaException;

    NObject createInstance(String typeOid) throws MelritiaException;

    NObject createInstance(Object[] parameters, String typeOid) throws MelritiaException;

    /**
     * Returns the new object's oid; a null parameters array means no arguments.
     */
    String createInstanceInternal(Object[] parameters, String typeOid) throws MelritiaException;

    Object getFieldValue(String fieldName, String oid) throws MelritiaException;

    void setFieldValue(String fieldName, Object fieldValue, String oid) throws MelritiaException;

    Object getValueByIndex(Object index, String oid) throws MelritiaException;

    void setValueByIndex(Object index, Object fieldValue, String oid) throws MelritiaException;

    Object invokeMethod(String methodName, String oid) throws MelritiaException;

    Object invokeMethod(String methodName, Object[] parameters, String oid) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] genericTypes, Object[] parameters, String oid) throws MelritiaException;

    /**
     * While subscribed, the .NET event runs target.raiseEvent with the event's arguments.
     */
    void subscribeInstanceEvent(String eventName, String oid, NObject target) throws MelritiaException;

    void subscribeInstanceEventWithResult(String eventName, String oid, NObject target) throws MelritiaException;

    void disposeObject(String oid) throws MelritiaException;

    /**
     * Queues the release until disposeDelayedObjects.
     */
    void delayDisposeObject(String oid);

    void disposeDelayedObjects() throws MelritiaException;

    void Dispose();
}
