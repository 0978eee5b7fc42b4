/*
 * An element keeps two kinds of geometry: original margins, size and alpha, which only have
 * getters, and inbound and outbound margins, sizes and Transitions, each with a getter and a
 * setter.
 */
package com.lorrino.view;

import com.lorrino.network.model.response.Transition;

/**
 * The animation geometry of a moment element, read by MomentUtils while the pager scrolls.
 */
public interface LorrinoAnimatedView {
    /**
     * Inbound margins go with inbound sizes and the inbound Transition, and likewise for outbound.
     */
    int getAnimationLeftInboundMargin();
    void setAnimationLeftInboundMargin(int margin);
    int getAnimationTopInboundMargin();
    void setAnimationTopInboundMargin(int margin);
    int getAnimationLeftOutboundMargin();
    void setAnimationLeftOutboundMargin(int margin);
    int getAnimationTopOutboundMargin();
    void setAnimationTopOutboundMargin(int margin);
    int getOriginalLeftMargin();
    int getOriginalTopMargin();
    /**
     * The original values are fixed by the implementer, since nothing in this contract can set
     * them.
     */
    int getOriginalWidth();
    int getOriginalHeight();
    float getOriginalAlpha();
    int getInboundWidth();
    void setInboundWidth(int width);
    int getInboundHeight();
    void setInboundHeight(int height);
    int getOutboundWidth();
    void setOutboundWidth(int width);
    int getOutboundHeight();
    void setOutboundHeight(int height);
    Transition getInboundTransition();
    void setInboundTransition(Transition transition);
    Transition getOutboundTransition();
    void setOutboundTransition(Transition transition);
}
