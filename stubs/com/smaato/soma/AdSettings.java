// Stand-in for Smaato SOMA AdSettings: publisher, ad space and size of a request.
package com.smaato.soma;

public class AdSettings {
    long publisherId, adspaceId;
    AdDimension dimension = AdDimension.DEFAULT;

    public void setPublisherId(long publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        this.adspaceId = adspaceId;
    }

    public void setAdDimension(AdDimension dimension) {
        this.dimension = dimension;
    }
}
