/*
 * Per-host settings that HostContext loads. A newly built one means a 30-minute client
 * registration timeout in ACCOUNTING mode.
 */
package com.drarotro.easycapture.context.configuration;

import com.drarotro.easycapture.core.model.AOBObject;

public class HostConfiguration extends AOBObject {
    /**
     * In minutes; the setter accepts any int and does no range check.
     */
    private int clientRegisteredTimeoutInMinutes = 30;
    private ApplicationMode applicationMode = ApplicationMode.ACCOUNTING;

    public int getClientRegisteredTimeoutInMinutes() {
        return clientRegisteredTimeoutInMinutes;
    }

    public void setClientRegisteredTimeoutInMinutes(int pClientRegisteredTimeoutInMinutes) {
        clientRegisteredTimeoutInMinutes = pClientRegisteredTimeoutInMinutes;
    }

    public ApplicationMode getApplicationMode() {
        return applicationMode;
    }

    public void setApplicationMode(ApplicationMode pApplicationMode) {
        applicationMode = pApplicationMode;
    }
}
