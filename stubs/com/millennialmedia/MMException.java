// Stand-in for Millennial Media MMException: an ad that cannot be shown.
package com.millennialmedia;

public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
