/*
 * Code wrapper whose localized names come from keys such as etnicity_2.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Etnicity extends GeneralEnumerator {
	public Etnicity(int i) {
		super(i);
		keyName = "etnicity";
	}
}
