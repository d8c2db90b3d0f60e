/*
 * Callback objects that each store themselves in a shared static map under a random UUID when
 * constructed. CallDelegate looks an id up and forwards the arguments to delegateCalled, which
 * does nothing unless a subclass overrides it. An unknown id is silently ignored.
 */
package com.melritia.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NDelegate {
    private String oid = UUID.randomUUID().toString();
    private String delegateType;
    private static Map<String, NDelegate> delegatesCollection = new HashMap<>();

    public NDelegate(String delegateType) {
        this.delegateType = delegateType;
        delegatesCollection.put(oid, this);
    }

    public String getOid() {
        return oid;
    }

    public String getDelegateType() {
        return delegateType;
    }

    public void delegateCalled(Object[] arguments) {
    }

    public static void CallDelegate(String objectId, Object[] arguments) {
        if (delegatesCollection.containsKey(objectId)) {
            delegatesCollection.get(objectId).delegateCalled(arguments);
        }
    }

}
