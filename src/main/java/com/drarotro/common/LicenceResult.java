/*
 * Outcomes of a licence check, as used when registering a client session.
 */
package com.drarotro.common;

public enum LicenceResult {
    OK, NO_LICENCE, MAX_CLIENTS_REACHED, EXPIRED
}
