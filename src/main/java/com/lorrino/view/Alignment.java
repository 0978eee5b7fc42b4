/*
 * Resolves an alignment keyword by exact, case-sensitive match; any other string, including null
 * or "Left", yields null.
 */
package com.lorrino.view;

public enum Alignment {
	LEFT("left"), CENTER("center"), RIGHT("right");
	
	private String value;
	
	Alignment(String value) {
		this.value = value;
	}
	
	public static Alignment getAlignmentByString(String value) {
		for (Alignment alignment : Alignment.values()) {
			if (alignment.value.equals(value)) {
				return alignment;
			}
		}
		
		return null;
	}
}
