/*
 * Tracks background task progress in a concurrent map keyed by tokenUserID, which is the session
 * ID and the login joined by an underscore: "s1" and "bob" give "s1_bob". A task calls start, then
 * increment once per unit, then finish, and readers see the live map through getProgressions.
 */
package com.drarotro.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Progress of the background tasks of one kind, per user session (tokenUserID).
 */
public class ProgressionIndicator {

    public enum TYPE {
        Template, DocType, ThirdPartType, FECAnalyzer, ImportAccounts, ExportAccountEntry
    }

    /**
     * Passing this exact value to resetFromUser clears every entry instead of one.
     */
    public static final String RESET_ALL = "rm-rf/T0talR3set";

    public static class Progression {
        private int total;
        private int done;
        private boolean finished;
        private String result;

        public int getTotal() {
            return total;
        }

        public int getDone() {
            return done;
        }

        public boolean isFinished() {
            return finished;
        }

        public String getResult() {
            return result;
        }
    }

    private final Map<String, Progression> progressions = new ConcurrentHashMap<>();

    public static String generateTokenUserID(String pSessionID, String pLogin) {
        return pSessionID + "_" + pLogin;
    }

    /**
     * Returns the map itself, not a copy, so readers see updates as they happen.
     */
    public Map<String, Progression> getProgressions() {
        return progressions;
    }

    public void start(String pTokenUserID, int pTotal) {
        Progression progression = new Progression();
        progression.total = pTotal;
        // Replaces any earlier entry under the same key, so done starts again at 0.
        progressions.put(pTokenUserID, progression);
    }

    public void increment(String pTokenUserID) {
        // computeIfPresent makes the increment atomic per key and ignores keys that were never
        // started or have been reset.
        progressions.computeIfPresent(pTokenUserID, (k, p) -> {
            p.done++;
            return p;
        });
    }

    public void finish(String pTokenUserID, String pResult) {
        // finish without a prior start still records a result, with total and done left at 0.
        Progression progression = progressions.computeIfAbsent(pTokenUserID, k -> new Progression());
        progression.finished = true;
        progression.result = pResult;
    }

    public void resetFromUser(String pTokenUserID) {
        if (RESET_ALL.equals(pTokenUserID)) {
            progressions.clear();
        } else {
            progressions.remove(pTokenUserID);
        }
    }
}
