/*
 * Stored audit log entry recording a message, an action, a topic, a target id, a user login and a
 * time. Each entry is chained to the previous one by index and previousHash. computeHash derives
 * the entry's SHA-256 from previousHash plus its own content, so index and previousHash must be
 * set before hashing. The result is kept separately through setHash.
 */
package com.drarotro.easycapture.core.model.logs;

import com.drarotro.easycapture.core.model.AOBObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** One audit log; index and hash chain it to the previous log of the host (integrity check). */
public class Log extends AOBObject {

    public enum ACTION {
        ADD, UPDATE, DELETE
    }

    public enum TOPIC {
        APPLICATION, USERS, GROUPS, BUYERS, THIRDPART, ACCOUNTS, TEMPLATES
    }

    private String message;
    private ACTION action;
    private TOPIC topic;
    private String targetId;
    private String user;
    private long date;
    private long index;
    private String previousHash;
    private String hash;

    /**
     * Leaves every field at its default (date 0, index 0, null strings).
     */
    public Log() {
    }

    /**
     * date is stamped at construction; index, previousHash and hash stay unset.
     */
    public Log(String pMessage, ACTION pAction, TOPIC pTopic, String pTargetId, String pUserLogin) {
        message = pMessage;
        action = pAction;
        topic = pTopic;
        targetId = pTargetId;
        user = pUserLogin;
        date = System.currentTimeMillis();
    }

    /** SHA-256 of the previous hash and of this log's content. */
    public String computeHash() {
        // The fields are joined with "|" in a fixed order, and nulls appear as "null". Example: a
        // first log with no previous hash and index 0 starts "null|0|". Changing this order or
        // format changes every hash.
        String content = previousHash + "|" + index + "|" + date + "|" + message + "|" + action + "|" + topic + "|" + targetId + "|" + user;
        try {
            // Lowercase hex of the 32-byte digest: 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String pMessage) {
        message = pMessage;
    }

    public ACTION getAction() {
        return action;
    }

    public void setAction(ACTION pAction) {
        action = pAction;
    }

    public TOPIC getTopic() {
        return topic;
    }

    public void setTopic(TOPIC pTopic) {
        topic = pTopic;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String pTargetId) {
        targetId = pTargetId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long pDate) {
        date = pDate;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long pIndex) {
        index = pIndex;
    }

    public String getPreviousHash() {
        return previousHash;
    }

    public void setPreviousHash(String pPreviousHash) {
        previousHash = pPreviousHash;
    }

    public String getHash() {
        return hash;
    }

    /**
     * computeHash does not store its result; the hash is set here.
     */
    public void setHash(String pHash) {
        hash = pHash;
    }
}
