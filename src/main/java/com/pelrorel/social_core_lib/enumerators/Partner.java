/*
 * Code wrapper whose localized names come from keys such as partner_1.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Partner extends GeneralEnumerator {
	public Partner(int i) {
		super(i);
		keyName = "partner";
	}
}
