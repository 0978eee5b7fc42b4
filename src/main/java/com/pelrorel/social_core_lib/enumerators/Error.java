/*
 * Code wrapper whose localized names come from keys such as error_5.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Error extends GeneralEnumerator {
	public Error(int i) {
		super(i);
		keyName = "error";
	}
}
