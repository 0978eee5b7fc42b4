/*
 * Code wrapper whose localization keys use the filter_gender prefix, for example filter_gender_1.
 */
package com.pelrorel.social_core_lib.enumerators;

public class ImIntoGender extends GeneralEnumerator {
	public ImIntoGender(int i) {
		super(i);
		keyName = "filter_gender";
	}
}
