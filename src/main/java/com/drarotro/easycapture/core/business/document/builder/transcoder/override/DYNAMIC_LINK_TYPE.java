/*
 * Kinds of link an extractor can hold as dynamicLinkType.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder.override;

public enum DYNAMIC_LINK_TYPE {
    ACCOUNT, THIRDPART
}
