/*
 * Result-returning callbacks that each store themselves in a static map keyed by a random UUID.
 * CallDelegate passes the arguments to the matching instance's delegateCalled and returns its
 * value.
 */
package com.melritia.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NDelegateWithResult {

        private String oid = UUID.randomUUID().toString();
        private String delegateType;
        private static Map<String, NDelegateWithResult> delegatesCollection = new HashMap<>();

        public NDelegateWithResult(String delegateType) {
            this.delegateType = delegateType;
            delegatesCollection.put(oid, this);
        }

        public String getOid() {
            return oid;
        }

        public String getDelegateType() {
            return delegateType;
        }

        public Object delegateCalled(Object[] arguments) {
            return null;
        }

        /**
         * Returns null both for an unknown id and from the base delegateCalled, so a caller cannot
         * tell these two cases apart.
         */
        public static Object CallDelegate(String objectId, Object[] arguments) {
            if (delegatesCollection.containsKey(objectId)) {
                return delegatesCollection.get(objectId).delegateCalled(arguments);
            }
            return null;
        }

}
