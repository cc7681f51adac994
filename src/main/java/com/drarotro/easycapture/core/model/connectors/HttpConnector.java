/*
 * Connector whose only extra setting is a URL string.
 */
package com.drarotro.easycapture.core.model.connectors;

public class HttpConnector extends AConnector {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String pUrl) {
        url = pUrl;
    }
}
