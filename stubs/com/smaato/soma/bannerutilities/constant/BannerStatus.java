// Stand-in for Smaato SOMA BannerStatus: the outcome of a banner request.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
    ERROR
}
