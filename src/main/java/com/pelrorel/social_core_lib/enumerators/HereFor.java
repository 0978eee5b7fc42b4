/*
 * Code wrapper whose localization keys use the here prefix, for example here_1.
 */
package com.pelrorel.social_core_lib.enumerators;

public class HereFor extends GeneralEnumerator {

	public HereFor(int i) {
		super(i);
		keyName = "here";
	}
}
