/*
 * Code wrapper whose localized names come from keys such as hiv_0.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Hiv extends GeneralEnumerator {
	public Hiv(int i) {
		super(i);
		keyName = "hiv";
	}
}
