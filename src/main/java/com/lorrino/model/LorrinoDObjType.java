/*
 * Lists the value types a dynamic object may have, each with a numeric code; array codes are the
 * scalar code plus 10, so INTEGER is 2 and ARRAY_OF_INTEGER is 12.
 */
package com.lorrino.model;

public enum LorrinoDObjType {

    NONE(0),
    BOOLEAN(1),
    INTEGER(2),
    DOUBLE(3),
    STRING(4),
    ARRAY_OF_BOOLEAN(11),
    ARRAY_OF_INTEGER(12),
    ARRAY_OF_DOUBLE(13),
    ARRAY_OF_STRING(14),
    ;


    private int value;

    LorrinoDObjType(int value) {
        this.value = value;
    }

    public int getLorrinoDObjType() {
        return value;
    }

    public Integer getObjLorrinoDObjType() {
        return value;
    }

    /**
     * Maps a code back to its constant; codes with no constant, such as 5 through 10 or negatives,
     * return null.
     */
    public static LorrinoDObjType fromInteger(int n) {
        switch (n) {

            case 0:
                return NONE;
            case 1:
                return BOOLEAN;
            case 2:
                return INTEGER;
            case 3:
                return DOUBLE;
            case 4:
                return STRING;
            case 11:
                return ARRAY_OF_BOOLEAN;
            case 12:
                return ARRAY_OF_INTEGER;
            case 13:
                return ARRAY_OF_DOUBLE;
            case 14:
                return ARRAY_OF_STRING;

        }

        return null;
    }
}
