/*
 * Response description of one moment element; most style fields are lists, while name,
 * selectedColor and offsetY are single values.
 */
package com.lorrino.network.model.response;

import java.util.List;

public class SubObject {
    public String name;
    /**
     * additionalInfo and color are untyped Objects, so their shape is decided by whoever reads
     * them.
     */
    public Object additionalInfo;
    public List<Boolean> show;
    public List<String> frame;
    public Object color;
    public String selectedColor;
    public int offsetY;
    public List<Float> opacity;
    public List<Float> fontSize;
    public List<String> fontName;
    public List<String> alignment;
    public List<String> gradient;
    public List<Integer> cornerRadius;
    public List<Float> borderWidth;
    public List<String> borderColor;
    public List<String> animation;
    public List<String> action;
    /**
     * The button fields repeat the element's style fields for its button.
     */
    public List<Boolean> buttonShow;
    public List<String> buttonText;
    public List<String> buttonTextColor;
    public List<Float> buttonFontSize;
    public List<String> buttonFontName;
    public List<String> buttonTextAlignment;
    public List<String> buttonBackgroundColor;
    public List<Integer> buttonCornerRadius;
    public List<Float> buttonBorderWidth;
    public List<String> buttonBorderColor;
}
