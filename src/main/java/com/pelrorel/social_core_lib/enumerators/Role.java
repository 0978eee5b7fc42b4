/*
 * Code wrapper whose localized names come from keys such as role_3.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Role extends GeneralEnumerator {
	public Role(int i) {
		super(i);
		keyName = "role";
	}
}
