/*
 * Marks a by-reference argument. It reuses NOut's storage and accessors but offers only the
 * constructors without dotNetType, so every value passed must be non-null, and an AtomicReference
 * must also hold a value.
 */
package com.melritia.api.keywords;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.NullArgumentException;

public class NRef extends NOut{
    public NRef(AtomicReference<?> argument) throws MelritiaException {
        // NOut's constructor runs first and already throws MelritiaException for a null reference
        // or null content, so a caller sees NOut's message.
        super(argument);
        if (argument == null || argument.get() == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    public NRef(NObject argument) throws MelritiaException {
        super(argument);
        if (argument == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    /**
     * A null enum raises the unchecked NullArgumentException, not MelritiaException.
     */
    public NRef(NEnum argument) throws NullArgumentException {
        // With a null enum, NOut's constructor throws first, so the NullArgumentException carries
        // NOut's message.
        super(argument);
        if (argument == null) {
            throw new NullArgumentException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    public NRef(NObject[] argument) throws MelritiaException {
        super(argument);
        if (argument == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }
}
