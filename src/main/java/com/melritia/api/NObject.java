/*
 * Java-side proxy for an object held by a gateway and identified by an oid string. Field, index
 * and method access all forward to the gateway with that oid, each call wrapped in
 * reportUsageInstance and releaseUsage. Event listeners are kept locally per event name, the
 * gateway is asked to subscribe, and raiseEvent or raiseEventWithResult deliver an event to them.
 * Finalization disposes the remote object either immediately or through delayed disposal, as
 * chosen at construction.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.generics.NGenericMethod;
import com.melritia.internal.IGateway;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NObject {

    private String oid;
    /**
     * Selects delayDisposeObject over disposeObject in finalize; constructors without an explicit
     * flag take it from DelayGcContext at creation time.
     */
    private Boolean delayDispose = false;
    private IGateway gatewayManager;
    /**
     * CopyOnWriteArrayList lets raiseEvent iterate a list while listeners are added or removed on
     * another thread, without ConcurrentModificationException.
     */
    private Map<String, List<INEventListener>> actionsListeners = new ConcurrentHashMap<>();
    private Map<String, List<INEventWithResultListener>> actionsWithResultListeners = new ConcurrentHashMap<>();

    public String getOid() {
        return oid;
    }

    public NObject(IGateway gatewayManager, String oid) {
        this.delayDispose = DelayGcContext.getIsInContext();
        this.oid = oid;
        this.gatewayManager = gatewayManager;
    }

    public NObject(IGateway gatewayManager, String oid, Boolean delayDispose) {
        this.delayDispose = delayDispose;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
    }

    protected NObject(final String fullTypeName) throws MelritiaException {

        this.delayDispose = DelayGcContext.getIsInContext();
        this.gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        // Resolves the type through Melritia and has the gateway create an instance, keeping the
        // returned oid; this overload passes null for the arguments, while the other overload
        // passes its varargs.
        this.oid = gatewayManager.createInstanceInternal(null, dnt.getOid());
    }

    protected NObject(final String fullTypeName, final Object... parameters) throws MelritiaException {
        this.delayDispose = DelayGcContext.getIsInContext();
        this.gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        this.oid = gatewayManager.createInstanceInternal(parameters, dnt.getOid());
    }

    public <T> T get(String fieldName) throws MelritiaException {
        try {
            reportUsageInstance();
            // The cast to T is unchecked, so a wrong T fails with ClassCastException only where
            // the caller uses the result, not here.
            return (T) gatewayManager.getFieldValue(fieldName, oid);
        } finally {
            releaseUsage();
        }
    }

    public NObject getRef(String fieldName) throws MelritiaException {
        try {
            reportUsageInstance();
            // Unlike get, this cast is checked here: a field value that is not an NObject throws
            // ClassCastException.
            return (NObject) gatewayManager.getFieldValue(fieldName, oid);
        } finally {
            releaseUsage();
        }
    }

    public <T> T getIndex(final Object index) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.getValueByIndex(index, oid);
        } finally {
            releaseUsage();
        }
    }

    public <T extends NObject> T setIndex(final Object index, final Object fieldValue) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setValueByIndex(index, fieldValue, oid);
            // Returns this so that calls can be chained; T is only an unchecked cast of the
            // receiver.
            return (T) this;
        } finally {
            releaseUsage();
        }
    }

    public NObject getIndexRef(final Object index) throws MelritiaException {
        try {
            reportUsageInstance();
            return (NObject) gatewayManager.getValueByIndex(index, oid);
        } finally {
            releaseUsage();
        }
    }

    public  NObject set(String fieldName, Object fieldValue) throws MelritiaException {
        try{
            reportUsageInstance();
            gatewayManager.setFieldValue(fieldName, fieldValue, oid);
            return this;
        }finally{
            releaseUsage();
        }
    }

    public <T> T invoke(String methodName) throws MelritiaException {
        try{
            reportUsageInstance();
            return (T)gatewayManager.invokeMethod(methodName, oid);
        }finally{
            releaseUsage();
        }
    }

    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        try{
            reportUsageInstance();
            return (T)gatewayManager.invokeMethod(methodName,parameters, oid);
        }finally{
            releaseUsage();
        }
    }

    public NGenericMethod generic(NType... genericTypes){
        try{
            reportUsageInstance();
            // Builds a helper carrying the gateway, this oid and the given type arguments.
            return new NGenericMethod(gatewayManager, oid, genericTypes);
        }finally{
            releaseUsage();
        }
    }

    public synchronized void addEventListener(String eventName, INEventListener eventListener) throws MelritiaException
    {
        // The containsKey and put pair is not atomic by itself; synchronized keeps two concurrent
        // adders from each creating a list for the same event name.
        if (!actionsListeners.containsKey(eventName))
        {
            actionsListeners.put(eventName, new CopyOnWriteArrayList<INEventListener>());
        }
        actionsListeners.get(eventName).add(eventListener);
        // The gateway subscription is requested on every add, even when a listener for this event
        // is already registered.
        gatewayManager.subscribeInstanceEvent(eventName, oid, this);
    }

    public synchronized void addEventListener(String eventName, INEventWithResultListener eventListener) throws MelritiaException
    {
        if (!actionsWithResultListeners.containsKey(eventName))
        {
            actionsWithResultListeners.put(eventName, new CopyOnWriteArrayList<INEventWithResultListener>());
        }
        actionsWithResultListeners.get(eventName).add(eventListener);
        gatewayManager.subscribeInstanceEventWithResult(eventName, oid, this);
    }

    public synchronized void removeEventListener(String eventName, INEventListener eventListener) throws MelritiaException{
        if (actionsListeners.containsKey(eventName))
        {
            // Removal does not unsubscribe at the gateway, and an emptied list stays in the map,
            // so raiseEvent still finds the key but has nobody to call.
            actionsListeners.get(eventName).remove(eventListener);
        }
    }

    public synchronized void removeEventListener(String eventName, INEventWithResultListener eventListener) throws MelritiaException{
        if (actionsWithResultListeners.containsKey(eventName))
        {
            actionsWithResultListeners.get(eventName).remove(eventListener);
        }
    }

    public void raiseEvent(String eventName, Object[] arguments)
    {
        if (!actionsListeners.containsKey(eventName))
        {
            return;
        }
        for (INEventListener eventListener : actionsListeners.get(eventName))
        {
            // Listeners run in insertion order on the caller's thread; an exception from one stops
            // the rest and propagates.
            eventListener.eventOccurred(arguments);
        }
    }

    public Object raiseEventWithResult(String eventName, Object[] arguments)
    {
        Object result = null;
        if (!actionsWithResultListeners.containsKey(eventName))
        {
            return result;
        }
        for (INEventWithResultListener eventListener : actionsWithResultListeners.get(eventName))
        {
            // Every listener runs, but only the last return value is kept: listeners returning 1
            // then 2 yield 2, and no listeners yields null.
            result = eventListener.eventOccurred(arguments);
        }
        return result;
    }

    @Override
    protected void finalize() throws MelritiaException {
        if(isInUse()){
            return;
        }
        if(delayDispose){
            gatewayManager.delayDisposeObject(oid);
        }else{
            gatewayManager.disposeObject(oid);
        }
    }

    private void reportUsageInstance(){
    }

    private void releaseUsage(){
    }

    private Boolean isInUse(){
        return false;
    }
}
