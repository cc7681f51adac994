/*
 * Contract for the host's licences: a summary, activation of a key, re-checking of stored
 * licences, a yearly counter reset and admission of a new client.
 */
package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.LicenceResult;
import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ILicenceService {

    LicencesInfo getLicencesInfo();

    /**
     * LicenceService returns null instead of throwing when the key is refused.
     */
    LicenceInfo addNewLicence(String pActivationKey, OBUser pUser)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException;

    void checkLicences();

    void resetLicenceOnBirthDate();

    /**
     * Answers OK only while the connected count stays below the licensed total.
     */
    LicenceResult checkNewClient(int pNbClientsConnected);
}
