/*
 * Code wrapper whose localized names come from keys such as fetish_7.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Fetish extends GeneralEnumerator {
	public Fetish(int i) {
		super(i);
		keyName = "fetish";
	}
}
