/*
 * Models a login account with a salted password hash, groups and an all-buyers flag on top of its
 * own rights. Access checks merge the user's own page rights and buyers with those of its groups.
 * changePassword stores "salt:hash" and checkPassword rehashes the candidate with the stored salt,
 * so both must share the same hash settings.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.bson.types.ObjectId;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * With EXISTING_PROPERTY Jackson adds no type id of its own and relies on getType, so subtype
 * names must equal the simple class names.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = CaptureUser.class, name = "CaptureUser"), @JsonSubTypes.Type(value = DMSUser.class, name = "DMSUser")})
public abstract class OBUser extends ARightsHolder {

    // The iteration count is not stored in the password string, so changing it makes every stored
    // password fail checkPassword.
    private static final int ITERATIONS = 10000;

    private String login;
    private String fullName;
    /** "salt:hash", both base64, PBKDF2WithHmacSHA256; never written to answers (UserDAO stores it) */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private List<Group> groups = new ArrayList<>();
    private boolean allBuyers;

    /** The type id, written by a getter so that lists (erased element types) carry it too. */
    @JsonProperty("@type")
    public String getType() {
        return getClass().getSimpleName();
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String pLogin) {
        login = pLogin;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String pFullName) {
        fullName = pFullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> pGroups) {
        // Copies the given list, unlike the other list setters, so the caller's list is not
        // shared.
        groups = pGroups == null ? new ArrayList<>() : new ArrayList<>(pGroups);
    }

    public boolean isAllBuyers() {
        return allBuyers;
    }

    public void setAllBuyers(boolean pAllBuyers) {
        allBuyers = pAllBuyers;
    }

    /** Gives every page and action right and access to every buyer (the host's first administrator). */
    public void setAllRights() {
        // Wraps in ArrayList because Arrays.asList is fixed-size, and later adds or removes on
        // these lists would throw.
        setPageRights(new ArrayList<>(Arrays.asList(PAGE_RIGHT.values())));
        setActionRights(new ArrayList<>(Arrays.asList(ACTION_RIGHT.values())));
        allBuyers = true;
    }

    public void addGroup(Group pGroup) {
        groups.add(pGroup);
    }

    public void removeGroupById(ObjectId pGroupId) {
        // Calls equals on pGroupId, so it must not be null; groups whose id is null are never
        // removed.
        groups.removeIf(g -> pGroupId.equals(g.getId()));
    }

    public boolean canAccessPage(PAGE_RIGHT pRight) {
        return getPageRights().contains(pRight) || groups.stream().anyMatch(g -> g.getPageRights().contains(pRight));
    }

    public boolean canAccessBuyer(String pBuyerId) {
        // With allBuyers false, own buyers ["b1"] and one group holding ["b2"], "b2" passes
        // through the group and "b3" is refused.
        return allBuyers || getBuyers().contains(pBuyerId) || groups.stream().anyMatch(g -> g.getBuyers().contains(pBuyerId));
    }

    public void changePassword(String pPassword) {
        // A fresh 16-byte salt on each call, so setting the same password twice stores two
        // different strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        password = Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash(pPassword, salt));
    }

    public boolean checkPassword(String pPassword) {
        // An unset or malformed stored value, or a null candidate, returns false rather than
        // throwing.
        if (password == null || pPassword == null || !password.contains(":")) {
            return false;
        }
        String[] parts = password.split(":");
        // Base64 has no ':', so the stored value splits into salt and hash; MessageDigest.isEqual
        // takes a time that depends only on the array lengths, not on where the bytes differ.
        return MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]), hash(pPassword, Base64.getDecoder().decode(parts[0])));
    }

    private static byte[] hash(String pPassword, byte[] pSalt) {
        try {
            // Derives a 256-bit (32-byte) key; a null pPassword throws at toCharArray, and a
            // missing algorithm is rethrown unchecked.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pPassword.toCharArray(), pSalt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
