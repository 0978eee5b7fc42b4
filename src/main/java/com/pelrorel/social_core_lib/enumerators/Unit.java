/*
 * Code wrapper whose localized names come from keys such as unit_0.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Unit extends GeneralEnumerator {
	public Unit(int i) {
		super(i);
		keyName = "unit";
	}
}
