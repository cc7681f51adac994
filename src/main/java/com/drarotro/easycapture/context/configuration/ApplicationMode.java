/*
 * The two modes a host can run in; ACCOUNTING is the default in HostConfiguration.
 */
package com.drarotro.easycapture.context.configuration;

public enum ApplicationMode {
    CAPTURE, ACCOUNTING
}
