// Stand-in for Smaato SOMA ReceivedBannerInterface: the answer to a banner request.
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
    BannerStatus getStatus();

    String getErrorCode();

    String getErrorMessage();
}
