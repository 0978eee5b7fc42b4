/*
 * An ImageView with the same stored animation state as the other animated views: original, inbound
 * and outbound margins and sizes, an original alpha, and inbound and outbound Transitions. Every
 * method apart from the constructor only sets or returns one field. Numbers default to 0 and
 * transitions to null. The class never applies any of these values, so the image's position, size
 * and opacity change only when outside code acts on what it reads back.
 */
package com.lorrino.view;

import android.content.Context;
import android.widget.ImageView;

import com.lorrino.network.model.response.Transition;

public class LorrinoImageView extends ImageView implements LorrinoAnimatedView {

    /**
     * Inbound and outbound margin pairs, kept apart from the view's real LayoutParams; no check
     * links them to each other or to the original margins.
     */
    private int animationLeftInboundMargin;
    private int animationTopInboundMargin;
    private int animationLeftOutboundMargin;
    private int animationTopOutboundMargin;

    /**
     * Read and written through setOriginalLeftMargin/getOriginalLeftMargin and the top-margin
     * pair.
     */
    private int leftMargin;
    private int topMargin;


    /**
     * Both stay null until set, and the getters return the stored reference itself.
     */
    private Transition inboundTransition;
    private Transition outboundTransition;

    /**
     * Three independent width/height pairs; no validation is done, so 0 or negative values are
     * stored as passed.
     */
    private int inboundWidth;
    private int inboundHeight;

    private int outboundWidth;
    private int outboundHeight;

    private int originalWidth;
    private int originalHeight;

    /**
     * A float that starts at 0, not at the view's default alpha of 1, until setOriginalAlpha is
     * called.
     */
    private float originalAlpha;



    /**
     * With only a Context constructor, this view can be built in code but not inflated from XML,
     * which requires the (Context, AttributeSet) constructor.
     */
    public LorrinoImageView(Context context) {
        super(context);
    }

    public void setAnimationLeftInboundMargin(int animationLeftInboundMargin) {
        this.animationLeftInboundMargin = animationLeftInboundMargin;
    }

    public void setAnimationTopInboundMargin(int animationTopInboundMargin) {
        this.animationTopInboundMargin = animationTopInboundMargin;
    }

    public int getAnimationLeftInboundMargin() {
        return this.animationLeftInboundMargin;
    }

    public int getAnimationTopInboundMargin() {
        return this.animationTopInboundMargin;
    }

    public void setAnimationLeftOutboundMargin(int animationLeftOutboundMargin) {
        this.animationLeftOutboundMargin = animationLeftOutboundMargin;
    }

    public void setAnimationTopOutboundMargin(int animationTopOutboundMargin) {
        this.animationTopOutboundMargin = animationTopOutboundMargin;
    }

    public int getAnimationLeftOutboundMargin() {
        return this.animationLeftOutboundMargin;
    }

    public int getAnimationTopOutboundMargin() {
        return this.animationTopOutboundMargin;
    }

    public void setOriginalLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setOriginalTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getOriginalLeftMargin() {
        return leftMargin;
    }

    public int getOriginalTopMargin() {
        return topMargin;
    }



    /**
     * Overwrites any previous transition; null clears it.
     */
    public void setInboundTransition(Transition inboundTransition) {
        this.inboundTransition = inboundTransition;
    }

    public void setOutboundTransition(Transition outboundTransition) {
        this.outboundTransition = outboundTransition;
    }

    public Transition getInboundTransition() {
        return inboundTransition;
    }

    public Transition getOutboundTransition() {
        return outboundTransition;
    }


    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setInboundWidth(int inboundWidth) {
        this.inboundWidth = inboundWidth;
    }

    public void setInboundHeight(int inboundHeight) {
        this.inboundHeight = inboundHeight;
    }

    public int getInboundWidth() {
        return inboundWidth;
    }

    public int getInboundHeight() {
        return inboundHeight;
    }

    /**
     * @param outboundWidth the outboundWidth to set
     */
    public void setOutboundWidth(int outboundWidth) {
        this.outboundWidth = outboundWidth;
    }

    /**
     * @param outboundHeight the outboundHeight to set
     */
    public void setOutboundHeight(int outboundHeight) {
        this.outboundHeight = outboundHeight;
    }

    /**
     * @return the outboundWidth
     */
    public int getOutboundWidth() {
        return outboundWidth;
    }

    /**
     * @return the outboundHeight
     */
    public int getOutboundHeight() {
        return outboundHeight;
    }

    /**
     * @param originalAlpha the originalAlpha to set
     */
    public void setOriginalAlpha(float originalAlpha) {
        this.originalAlpha = originalAlpha;
    }

    /**
     * @return the originalAlpha
     */
    public float getOriginalAlpha() {
        return originalAlpha;
    }
}
