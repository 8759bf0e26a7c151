// Stand-in for the monitoring framework: what its discovery service tells of a product instance
// it found: product, instance, where its instrumentation is (the record's URI), more data (the
// product's full name) and when the instance started.
package com.sun.mfwk.discovery;

public class MfDiscoveryInfo {
    private final String product;
    private final String instance;
    private final String uri;
    private final String userData;
    private final long timeStamp;

    public MfDiscoveryInfo(String product, String instance, String uri, String userData, long timeStamp) {
        this.product = product;
        this.instance = instance;
        this.uri = uri;
        this.userData = userData;
        this.timeStamp = timeStamp;
    }

    public String getProduct() {
        return product;
    }

    public String getProductInstance() {
        return instance;
    }

    public String getUri() {
        return uri;
    }

    public String getUserData() {
        return userData;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
