/*
 * Carries an enum value as an enum name, a value name and an integer; equality and hashing use
 * only the two names.
 */
package com.melritia.api;

import java.util.Objects;

public class NEnum {

    private String enumName;
    private String valueName;
    private Integer value;

    public String getEnumName() {
        return enumName;
    }

    public String getValueName() {
        return valueName;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(String valueName, Integer value) {
        this.valueName = valueName;
        this.value = value;
    }

    public NEnum(String enumName, String valueName) {
        this.enumName = enumName;
        this.valueName = valueName;
        // The two-argument form defaults the integer to 0.
        this.value = 0;
    }

    public NEnum(String enumName, String valueName, Integer value) {
        this.enumName = enumName;
        this.valueName = valueName;
        this.value = value;
    }

    @Override
    public boolean equals(Object other){
        //check for null
        if (other == null) return false;

        //check for self comparison
        if (other == this) return true;

        if (!(other instanceof NEnum))return false;
        NEnum otherObj = (NEnum)other;

        // The integer is ignored here, so ("Color","Red",1) equals ("Color","Red",2). setValue can
        // change valueName, which changes the equality and hash of an instance already held in a
        // hash-based collection.
        if(otherObj.getEnumName().equals(this.getEnumName()) && otherObj.getValueName().equals(this.getValueName())){
            return true;
        }

        return false;
    }

    /**
     * Built from the same two names as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(enumName, valueName);
    }
}
