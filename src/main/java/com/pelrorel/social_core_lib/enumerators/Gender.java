/*
 * Code wrapper whose localized names come from keys such as gender_1.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Gender extends GeneralEnumerator {

	public Gender(int code) {
		super(code);
		keyName = "gender";
	}

}
