/*
 * Display states of an index; extractors default to VISIBLE.
 */
package com.drarotro.easycapture.core.business.document.builder.type;

public enum DisplayState {
    VISIBLE, HIDDEN, READ_ONLY
}
