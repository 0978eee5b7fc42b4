/*
 * Enumerator subclass with no constructor of its own, so keyName starts as null.
 */
package com.pelrorel.social_core_lib.enumerators;

public class Report extends GeneralEnumerator {
}
