/*
 * Which side of an entry a template part posts to: debit or credit.
 */
package com.drarotro.easycapture.core.accounting.entries;

public enum Meaning {
    DEBIT, CREDIT
}
