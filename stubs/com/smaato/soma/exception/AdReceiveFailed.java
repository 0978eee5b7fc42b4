// Stand-in for Smaato SOMA AdReceiveFailed: a listener's failure to take a banner.
package com.smaato.soma.exception;

public class AdReceiveFailed extends Exception {
}
