/*
 * Talks to a licence server over HTTP and checks the vendor signature on what it grants. activate
 * and check both go through call, which posts the same JSON body to a different path and turns the
 * answer into a Grant or one of three checked exceptions: no answer, an unreadable answer, or a
 * refusal. call never checks the signature. A caller holding a Grant must pass its licence and
 * signature to the static verify, which reads the vendor key from the classpath on every call. The
 * HTTP client and the JSON mapper are static and shared by all instances.
 */
package com.drarotro.common.license.qlm;

import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

/**
 * Client of the licence server. POST {server}/qlm/activate and /qlm/check with {activationKey, computerID, domain};
 * the answer is {status: GRANTED|REFUSED, message, licence: signed JSON text, signature: base64 SHA256withRSA}.
 * Signatures are verified with the vendor's public key (classpath resource VENDOR_KEY, base64 X.509); without it nothing verifies.
 */
public class QLMClient {

    /** A licence text and its vendor signature, as granted (verified with {@link #verify}). */
    public static final class Grant {
        private final String licence;
        private final String signature;

        public Grant(String pLicence, String pSignature) {
            licence = pLicence;
            signature = pSignature;
        }

        public String licence() {
            return licence;
        }

        public String signature() {
            return signature;
        }
    }

    /**
     * The leading slash makes getResourceAsStream treat this path as absolute rather than relative
     * to this class's package.
     */
    static final String VENDOR_KEY = "/com/drarotro/common/license/qlm/vendor.pub";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client for every instance. The 10-second limit covers only opening the connection; call
     * sets a 30-second limit for each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String serverUrl;

    public QLMClient(String pServerUrl) {
        // Drops one trailing slash so call can append "/qlm/..." without doubling it: "srv/"
        // becomes "srv", while "srv//" keeps one slash. A null URL throws NullPointerException
        // here.
        serverUrl = pServerUrl.endsWith("/") ? pServerUrl.substring(0, pServerUrl.length() - 1) : pServerUrl;
    }

    /** Asks the server to grant the key to this computer. */
    public Grant activate(String pActivationKey, String pComputerID, String pDomain)
            throws QLMNetworkException, QLMParseException, QLMInvalidLicenceException {
        return call("activate", pActivationKey, pComputerID, pDomain);
    }

    /** Asks the server whether a licence still holds; same answer as activate. */
    public Grant check(String pActivationKey, String pComputerID, String pDomain)
            throws QLMNetworkException, QLMParseException, QLMInvalidLicenceException {
        return call("check", pActivationKey, pComputerID, pDomain);
    }

    private Grant call(String pAction, String pActivationKey, String pComputerID, String pDomain)
            throws QLMNetworkException, QLMParseException, QLMInvalidLicenceException {
        // Jackson escapes the three values, and a null argument is written as JSON null.
        String body = MAPPER.createObjectNode().put("activationKey", pActivationKey).put("computerID", pComputerID)
                .put("domain", pDomain).toString();
        HttpResponse<String> response;
        try {
            // URI.create throws IllegalArgumentException on a malformed server URL, and the catch
            // below reports that as a network failure too.
            HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + "/qlm/" + pAction)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new QLMNetworkException("Licence server unreachable: " + serverUrl, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so code higher up the
            // stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new QLMNetworkException("Licence request interrupted", e);
        }
        JsonNode answer;
        try {
            // The HTTP status code is never tested. Any body that parses and has a status is
            // judged on its content, and the code appears only in parse error messages.
            answer = MAPPER.readTree(response.body());
        } catch (IOException e) {
            throw new QLMParseException("Unreadable licence server answer (HTTP " + response.statusCode() + ")", e);
        }
        // Rejects a null tree as well as answers that lack status or have status set to JSON null.
        if (answer == null || !answer.hasNonNull("status")) {
            throw new QLMParseException("Licence server answer without status (HTTP " + response.statusCode() + ")");
        }
        // Anything but exactly GRANTED, including REFUSED, counts as a refusal. The message field
        // becomes the exception text when present; otherwise the status itself is used.
        if (!"GRANTED".equals(answer.get("status").asText())) {
            throw new QLMInvalidLicenceException("Licence refused: " + answer.path("message").asText(answer.get("status").asText()));
        }
        // asText(null) yields null for a missing field or for JSON null, and the next test rejects
        // either.
        String licence = answer.path("licence").asText(null);
        String signature = answer.path("signature").asText(null);
        if (licence == null || signature == null) {
            throw new QLMParseException("Granted answer without licence or signature");
        }
        return new Grant(licence, signature);
    }

    /** Checks that pLicence was signed by the vendor. */
    public static void verify(String pLicence, String pSignature) throws QLMInvalidSignatureException {
        // try-with-resources closes the stream, and the key is read again on every verification.
        try (InputStream in = QLMClient.class.getResourceAsStream(VENDOR_KEY)) {
            if (in == null) {
                // QLMInvalidSignatureException is not among the types caught below, so both this
                // exception and the bad-signature one reach the caller with their own messages.
                throw new QLMInvalidSignatureException("Vendor public key not installed: no signature can be verified");
            }
            // The MIME decoder skips line breaks, so the key file may be wrapped; the text is
            // trimmed before decoding.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim())));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the licence text, so any
            // re-serialization of that JSON changes them and fails the check.
            verifier.update(pLicence.getBytes(StandardCharsets.UTF_8));
            // The signature uses the basic decoder, which throws IllegalArgumentException on line
            // breaks or invalid characters; the catch below reports that as "cannot be checked"
            // rather than "bad signature".
            if (!verifier.verify(Base64.getDecoder().decode(pSignature))) {
                throw new QLMInvalidSignatureException("Bad licence signature");
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // A missing algorithm, a malformed key or undecodable base64 all end here, kept apart
            // from a well-formed signature that simply does not match.
            throw new QLMInvalidSignatureException("Licence signature cannot be checked", e);
        }
    }
}
