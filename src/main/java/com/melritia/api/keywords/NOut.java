/*
 * Wraps an argument for an out parameter. A reference-type value (NObject, NEnum, NObject[]) is
 * held directly, while a value-type value lives in a caller-supplied AtomicReference. getArgument
 * reads the current value and setArgument writes a result back. For value types that write lands
 * in the caller's AtomicReference, so the caller sees it after the call. The single-argument
 * constructors reject null, while the dotNetType overloads accept it and record the type name.
 */
package com.melritia.api.keywords;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.NullArgumentException;

public class NOut {

    private Object referenceTypeArgument;
    private AtomicReference<?> valueTypeArgument;
    private Boolean isValueType = false;
    private String dotNetType;

    public NOut(NObject argument) throws MelritiaException {
        if (argument == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(NObject argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        referenceTypeArgument = argument;
    }

    /**
     * Raises the unchecked NullArgumentException, not MelritiaException.
     */
    public NOut(NEnum argument) throws NullArgumentException {
        if (argument == null) {
            throw new NullArgumentException("When passing NULL value, constructor with NOut(NObject argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        referenceTypeArgument = argument;
    }

    public NOut(NObject[] argument) throws MelritiaException {
        if (argument == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(NObject[] argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        referenceTypeArgument = argument;
    }

    public NOut(AtomicReference<?> argument) throws MelritiaException {
        // Rejects an AtomicReference holding null as well as a null reference itself.
        if (argument == null || argument.get() == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(AtomicReference<?> argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        valueTypeArgument = argument;
        isValueType = true;
    }

    public NOut(NObject argument, String dotNetType) {
        referenceTypeArgument = argument;
        this.dotNetType = dotNetType;
    }

    public NOut(NObject[] argument, String dotNetType) {
        referenceTypeArgument = argument;
        this.dotNetType = dotNetType;
    }

    public NOut(AtomicReference<?> argument, String dotNetType) {
        // Accepts an AtomicReference holding null, leaving dotNetType to name the type.
        valueTypeArgument = argument;
        isValueType = true;
        this.dotNetType = dotNetType;
    }

    public String getDotNetType() {
        return dotNetType;
    }

    public Object getArgument() {
        if (isValueType) {
            return valueTypeArgument.get();
        } else {
            return referenceTypeArgument;
        }
    }

    public void setArgument(Object argument) {
        if (isValueType) {
            ((AtomicReference)valueTypeArgument).set(argument);
        } else {
            // For reference types, the new value only replaces this wrapper's field; the caller's
            // original variable is unchanged, so the result must be read back through getArgument.
            this.referenceTypeArgument = argument;
        }
    }
}
