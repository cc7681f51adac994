/*
 * Each stored licence keeps the raw signed licence text and its signature, and client decisions
 * rest on re-verifying them, not on the stored fields. The terms method is the one gate. It
 * rejects unsigned grants, passes the text to QLMClient.verify, parses the JSON into LicenceInfo
 * and requires this computer's id. Activation and checking take grants from the licence server
 * through it; the summary and admission go through validTerms, which re-verifies every stored
 * record on each call.
 */
package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.LicenceResult;
import com.drarotro.common.license.qlm.QLMClient;
import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import play.libs.Json;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/** Licences of the host (collection "licences"), granted by the licence server and checked against their vendor signature. */
public class LicenceService implements ILicenceService {

    private static final OBLogger LOGGER = new OBLogger(LicenceService.class);
    private static final String SERVER_URL = "easycapture.licence.serverUrl";

    private final HostContext hostContext;
    private final ADao<LicenceInfo> dao;
    private final QLMClient client;

    @Inject
    public LicenceService(@Assisted HostContext pHostContext) {
        hostContext = pHostContext;
        dao = new ADao<LicenceInfo>(pHostContext, "licences", LicenceInfo.class) {
        };
        // The server address comes from configuration when set, otherwise from a built-in local
        // default.
        client = new QLMClient(pHostContext.getConfig().hasPath(SERVER_URL) ? pHostContext.getConfig().getString(SERVER_URL) : "http://127.0.0.1:9101");
    }

    @Override
    public LicencesInfo getLicencesInfo() {
        LicencesInfo info = new LicencesInfo();
        info.setComputerID(hostContext.getUidcomputer());
        info.getLicences().addAll(dao.getAll());
        long now = System.currentTimeMillis();
        // Allowed clients are summed over valid, unexpired terms: valid licences for 5 and 10
        // clients with the second expired give 5.
        info.setNbClientsAllowed(validTerms().stream().filter(t -> !expired(t, now)).mapToInt(LicenceInfo::getNbClients).sum());
        info.setNbClientsConnected(hostContext.getAuthenticationContext().getElementsRegistered().size());
        return info;
    }

    @Override
    public LicenceInfo addNewLicence(String pActivationKey, OBUser pUser)
            throws QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        LicenceInfo licence;
        try {
            licence = terms(client.activate(pActivationKey, hostContext.getUidcomputer(), hostContext.getDomain()));
            // A grant for another key is treated like a refusal from the server.
            if (!pActivationKey.equals(licence.getActivationKey())) {
                throw new QLMInvalidLicenceException("Licence granted for another key");
            }
        } catch (QLMInvalidLicenceException e) {
            // Refusals are logged and give null; network, signature and parse failures propagate.
            LOGGER.info(hostContext, "Licence " + pActivationKey + " refused: " + e.getMessage());
            return null;
        }
        // Reactivating a stored key updates that record, keeping its id and yearly counter, which
        // terms had cleared.
        LicenceInfo existing = dao.findOne(Filters.eq("activationKey", pActivationKey));
        if (existing != null) {
            licence.setId(existing.getId());
            licence.setYearlyCounter(existing.getYearlyCounter());
        }
        return dao.save(licence);
    }

    @Override
    public void checkLicences() {
        for (LicenceInfo stored : dao.getAll()) {
            try {
                LicenceInfo terms = terms(client.check(stored.getActivationKey(), hostContext.getUidcomputer(), hostContext.getDomain()));
                if (!stored.getActivationKey().equals(terms.getActivationKey())) {
                    throw new QLMInvalidLicenceException("Licence granted for another key");
                }
                // Only the signed terms are refreshed; the id, key and yearly counter stay as
                // stored.
                stored.setNbClients(terms.getNbClients());
                stored.setExpirationDate(terms.getExpirationDate());
                stored.setBirthDate(terms.getBirthDate());
                stored.setLicence(terms.getLicence());
                stored.setSignature(terms.getSignature());
                dao.save(stored);
            } catch (QLMInvalidLicenceException | QLMInvalidSignatureException e) {
                dao.delete(stored.getId());
                LOGGER.warn(hostContext, "Licence " + stored.getActivationKey() + " dropped", e);
            } catch (QLMNetworkException | QLMParseException e) {
                LOGGER.warn(hostContext, "Licence " + stored.getActivationKey() + " not checked, kept", e);
            }
        }
    }

    @Override
    public void resetLicenceOnBirthDate() {
        Calendar today = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        for (LicenceInfo stored : dao.getAll()) {
            if (stored.getBirthDate() == null) {
                continue;
            }
            birth.setTime(stored.getBirthDate());
            // Month and day are compared but not the year, so the counter resets each anniversary;
            // a licence born on 29 February matches only in leap years.
            if (birth.get(Calendar.MONTH) == today.get(Calendar.MONTH) && birth.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                stored.setYearlyCounter(0);
                dao.save(stored);
                LOGGER.info(hostContext, "Yearly counter of licence " + stored.getActivationKey() + " reset");
            }
        }
    }

    @Override
    public LicenceResult checkNewClient(int pNbClientsConnected) {
        List<LicenceInfo> terms = validTerms();
        // No valid licence gives NO_LICENCE and all expired gives EXPIRED, before the client count
        // is looked at.
        if (terms.isEmpty()) {
            return LicenceResult.NO_LICENCE;
        }
        long now = System.currentTimeMillis();
        if (terms.stream().allMatch(t -> expired(t, now))) {
            return LicenceResult.EXPIRED;
        }
        int allowed = terms.stream().filter(t -> !expired(t, now)).mapToInt(LicenceInfo::getNbClients).sum();
        // The comparison is strict: with 5 allowed, 4 connected gives OK and 5 gives
        // MAX_CLIENTS_REACHED.
        return pNbClientsConnected < allowed ? LicenceResult.OK : LicenceResult.MAX_CLIENTS_REACHED;
    }

    private static boolean expired(LicenceInfo pTerms, long pNow) {
        // No expiration date means no expiry; a date exactly equal to now is not yet expired.
        return pTerms.getExpirationDate() != null && pTerms.getExpirationDate().getTime() < pNow;
    }

    /** The signed terms of the stored licences whose signature, key and computer hold. */
    private List<LicenceInfo> validTerms() {
        List<LicenceInfo> valid = new ArrayList<>();
        for (LicenceInfo stored : dao.getAll()) {
            try {
                // Records failing verification are logged and skipped here but stay stored.
                LicenceInfo terms = terms(new QLMClient.Grant(stored.getLicence(), stored.getSignature()));
                // The signed key must match the stored one; a mismatch is skipped without a log,
                // and two null keys count as equal.
                if (Objects.equals(stored.getActivationKey(), terms.getActivationKey())) {
                    valid.add(terms);
                }
            } catch (QLMInvalidSignatureException | QLMParseException | QLMInvalidLicenceException e) {
                LOGGER.warn(hostContext, "Stored licence " + stored.getActivationKey() + " ignored", e);
            }
        }
        return valid;
    }

    /** Verifies a grant and reads its terms; the licence must be for this computer. */
    private LicenceInfo terms(QLMClient.Grant pGrant) throws QLMInvalidSignatureException, QLMParseException, QLMInvalidLicenceException {
        if (pGrant.licence() == null || pGrant.signature() == null) {
            throw new QLMInvalidSignatureException("Unsigned licence");
        }
        QLMClient.verify(pGrant.licence(), pGrant.signature());
        LicenceInfo terms;
        try {
            // Any runtime failure while parsing or mapping the JSON becomes a QLMParseException
            // carrying the cause.
            terms = Json.fromJson(Json.parse(pGrant.licence()), LicenceInfo.class);
        } catch (RuntimeException e) {
            throw new QLMParseException("Unreadable licence terms", e);
        }
        // Objects.equals lets a null computer id in the terms match only a null host id.
        if (!Objects.equals(terms.getComputerID(), hostContext.getUidcomputer())) {
            throw new QLMInvalidLicenceException("Licence granted for another computer");
        }
        // The result carries only what was signed: the id is cleared and the counter zeroed, so
        // callers restore those from the stored record, while the raw text and signature are kept
        // for later re-verification.
        terms.setId(null);
        terms.setYearlyCounter(0);
        terms.setLicence(pGrant.licence());
        terms.setSignature(pGrant.signature());
        return terms;
    }
}
