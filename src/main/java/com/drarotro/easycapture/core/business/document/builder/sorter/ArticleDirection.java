/*
 * The two orientations an extractor can store as articleDirection.
 */
package com.drarotro.easycapture.core.business.document.builder.sorter;

public enum ArticleDirection {
    HORIZONTAL, VERTICAL
}
