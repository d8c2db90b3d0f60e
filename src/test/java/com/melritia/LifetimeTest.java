/*
 * Checks that a .NET object stops answering through the gateway once its Java handle is garbage
 * collected, and that a DelayGcContext holds that release back until the context closes. The
 * helper drops a fresh StringBuilder handle and spins the collector until a phantom reference to
 * it is enqueued, returning only the object id so the test can still call the gateway by id. The
 * test ends by disposing Melritia and checking that the gateway refuses work, a second Dispose
 * passes, and new objects can be created afterwards.
 */
package com.melritia;

import com.melritia.api.DelayGcContext;
import com.melritia.api.NObject;
import com.melritia.internal.IGateway;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Collected handles release their .NET objects, at once or when their DelayGcContext ends.
 */
class LifetimeTest {

    /** Creates a StringBuilder handle, drops it and waits until its finalizer has run. */
    private static String collected(String text) throws Exception {
        ReferenceQueue<NObject> queue = new ReferenceQueue<>();
        NObject builder = Melritia.New("System.Text.StringBuilder", text);
        String oid = builder.getOid();
        PhantomReference<NObject> reference = new PhantomReference<>(builder, queue);
        // Clearing the local leaves the handle unreachable; only its id string survives the
        // method.
        builder = null;
        // remove waits up to 100 ms and returns null on timeout, so each miss asks for another
        // collection until this reference is the one enqueued.
        while (queue.remove(100) != reference) {
            System.gc();
        }
        return oid;
    }

    @Test
    void collectedHandlesReleaseTheirObjects() throws Exception {
        IGateway gateway = Melritia.getGateway();
        String released = collected("a");
        // The handle was collected outside any context, so the object is expected to be released
        // already and the call by id fails.
        assertThrows(MelritiaException.class, () -> gateway.invokeMethod("ToString", released));

        String delayed;
        try (DelayGcContext context = new DelayGcContext()) {
            delayed = collected("b");
            // Inside the context the handle is collected too, yet the object still answers because
            // its release is deferred.
            assertEquals("b", gateway.invokeMethod("ToString", delayed));
        }
        // Closing the context performs the deferred release.
        assertThrows(MelritiaException.class, () -> gateway.invokeMethod("ToString", delayed));

        Melritia.Dispose();
        assertFalse(Melritia.isActivated());
        assertThrows(MelritiaException.class, () -> gateway.loadClass("System.Object"));
        Melritia.Dispose();
        assertEquals("c", Melritia.New("System.Text.StringBuilder", "c").invoke("ToString"));
    }
}
