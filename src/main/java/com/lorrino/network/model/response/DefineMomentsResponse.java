/*
 * Response holder whose only field is an error string.
 */
package com.lorrino.network.model.response;

public class DefineMomentsResponse {
    public String error;
}
