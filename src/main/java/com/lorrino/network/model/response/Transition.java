/*
 * Frame and alpha parts of a transition.
 */
package com.lorrino.network.model.response;

public class Transition {
    public Part frame;
    public Part alpha;

    public static class Part {
        public String from;
        public String to;
        /**
         * start and end stay -1 until set.
         */
        public float start = -1;
        public float end = -1;
    }
}
