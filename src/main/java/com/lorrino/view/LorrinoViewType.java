/*
 * Gives each kind of on-screen element a number and finds a kind by linear search, returning null
 * for unused numbers such as 4 or 20.
 */
package com.lorrino.view;

public enum LorrinoViewType {
	TEXT (1),
	TEXT2 (2),
    TEXT3 (3),
    /**
     * Declared fourth but holds 19, so declaration order differs from numeric order.
     */
    CTA4 (19),
    CTA (5),
    CTA2(6),
    CTA3 (7),
    IMAGE(8),
    OVERLAY (9),
    BG (10),
    INDICATOR (11),
    TEXT4 (12),
    IMAGE2(13),
    IMAGE3(14),
    IMAGE4(15),
    IMAGE5(16),
    OVERLAY2(17),
    OVERLAY3(18)

    ;

    private int value;
    
    LorrinoViewType(int value) {
    	this.value = value;
    }

	public static LorrinoViewType getByValue(int value) {
		for (LorrinoViewType elasticViewType : LorrinoViewType.values()) {
			if (value == elasticViewType.value) {
				return elasticViewType;
			}
		}
		
		return null;
	}
}
