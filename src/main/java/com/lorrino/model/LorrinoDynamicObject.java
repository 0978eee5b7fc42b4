/*
 * Holds a named value's default and its LorrinoDObjType; all three fields are set only in the
 * constructor and read through getters.
 */
package com.lorrino.model;

public class LorrinoDynamicObject {

    private String name;
    private Object defaultValue;
    private LorrinoDObjType type;

    public LorrinoDynamicObject(String name, Object defaultValue, LorrinoDObjType type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public LorrinoDObjType getType() {
        return type;
    }
}
