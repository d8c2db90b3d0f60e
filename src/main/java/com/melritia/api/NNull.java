/*
 * Describes a typed null by either a type name or an NType; each constructor sets one of them and
 * leaves the other null.
 */
package com.melritia.api;

public class NNull {
    private String typeName;
    private NType type;

    public NNull(String typeName) {
        this.typeName = typeName;
    }

    public NNull(NType type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public NType getType() {
        return type;
    }
}
