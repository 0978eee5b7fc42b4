/*
 * Code wrapper whose localized names come from keys such as body_hair_3.
 */
package com.pelrorel.social_core_lib.enumerators;

public class BodyHair extends GeneralEnumerator {
	public BodyHair(int i) {
		super(i);
		keyName = "body_hair";
	}
}
