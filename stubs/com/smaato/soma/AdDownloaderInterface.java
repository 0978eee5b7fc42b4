// Stand-in for Smaato SOMA AdDownloaderInterface: the source of a received banner.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
