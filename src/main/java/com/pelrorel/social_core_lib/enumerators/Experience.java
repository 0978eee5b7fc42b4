/*
 * Code wrapper whose localization keys use the expertise prefix, for example expertise_2.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Experience extends GeneralEnumerator {
	public Experience(int i) {
		super(i);
		keyName = "expertise";
	}
}
