/*
 * Response holder wrapping one Cn with its url and file names.
 */
package com.lorrino.network.model.response;

public class KnownImages {
    public Cn cn;
}
