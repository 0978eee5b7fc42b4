/*
 * Code wrapper whose localized names come from keys such as hair_2.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Hair extends GeneralEnumerator {

	public Hair(int i) {
		super(i);
		keyName = "hair";
	}
}
