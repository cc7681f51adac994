/*
 * Display kinds for a user; CAPTURE is the only one.
 */
package com.drarotro.easycapture.core.model.users;

public enum USER_DISPLAY {
    CAPTURE
}
