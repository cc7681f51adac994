/*
 * The kinds of value a document index can hold.
 */
package com.drarotro.easycapture.core.model.bean;

public enum DocIndexType {
    STRING, NUMBER, AMOUNT, DATE
}
