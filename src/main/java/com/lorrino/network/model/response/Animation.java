/*
 * Response holder pairing an inbound and an outbound Transition.
 */
package com.lorrino.network.model.response;

public class Animation {
    public Transition inboundTransition;
    public Transition outboundTransition;
}
