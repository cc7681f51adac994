/*
 * Keeps an RSA key pair in two files under the given folder and creates both files on first use.
 * It hands out the public key as Base64 and decrypts Base64 RSA ciphertext with the private key.
 * The constructor must succeed before either method can work, and each decrypt call builds its own
 * Cipher over the final fields.
 */
package com.drarotro.easycapture.context;

import com.drarotro.easycapture.core.model.exceptions.OBException;

import javax.crypto.Cipher;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The host's RSA key pair, kept in its data folder: clients encrypt secrets with the public key.
 */
public class ContextCrypt {
    /**
     * PKCS#1 v1.5 padding: with a 2048-bit key made here, the ciphertext is 256 bytes and the
     * plaintext is at most 245 bytes.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final PrivateKey privateKey;
    private final byte[] publicKey;

    public ContextCrypt(File pKeyFolder) {
        File privateFile = new File(pKeyFolder, "private.key");
        File publicFile = new File(pKeyFolder, "public.key");
        try {
            // If either file is missing, a new pair is made and both files are overwritten, so a
            // single file left over is replaced rather than reused.
            if (!privateFile.exists() || !publicFile.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                pKeyFolder.mkdirs();
                Files.write(privateFile.toPath(), pair.getPrivate().getEncoded());
                Files.write(publicFile.toPath(), pair.getPublic().getEncoded());
            }
            // The private key is parsed from PKCS#8 bytes, but the public key is kept as raw
            // encoded bytes and never parsed.
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath())));
            publicKey = Files.readAllBytes(publicFile.toPath());
        } catch (IOException | GeneralSecurityException e) {
            // Any read or key error stops construction, and with it the HostContext that builds
            // this object.
            throw new IllegalStateException("Cannot load the host keys from " + pKeyFolder, e);
        }
    }

    public String getPublicKey() {
        // Standard Base64 alphabet with padding; when the pair was made here, the bytes are
        // X.509-encoded.
        return Base64.getEncoder().encodeToString(publicKey);
    }

    public String decrypt(String pEncrypted) throws OBException {
        try {
            // A new Cipher is made per call because Cipher instances keep state and are not meant
            // to be shared between threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Surrounding whitespace is trimmed before decoding. Bad Base64 throws
            // IllegalArgumentException, which is caught below along with padding and key errors; a
            // null input is not caught.
            return new String(cipher.doFinal(Base64.getDecoder().decode(pEncrypted.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OBException("Cannot decrypt the data", e);
        }
    }
}
