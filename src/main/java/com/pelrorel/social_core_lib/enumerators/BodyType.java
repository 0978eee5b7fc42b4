/*
 * Code wrapper whose localized names come from keys such as btype_4.
 */
package com.pelrorel.social_core_lib.enumerators;

public class BodyType extends GeneralEnumerator {
	public BodyType(int i) {
		super(i);
		keyName = "btype";
	}
}
