/*
 * Response holder giving a base URL together with KnownImages.
 */
package com.lorrino.network.model.response;

public class ServerKnownUserImages {
    public String baseURL;
    public KnownImages knownImages;
}
