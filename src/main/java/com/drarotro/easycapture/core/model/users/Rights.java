/*
 * Two enums list the page rights and the action rights. Each constant keeps the application modes
 * it is tied to. getRights filters values() down to the constants that exist in one mode, keeping
 * declaration order, so any mode other than ACCOUNTING gets every right except MANAGE_ACCOUNTING
 * or EXPORT_ACCOUNT_ENTRIES.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.context.configuration.ApplicationMode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Page and action rights; a right bound to modes exists only in those application modes. */
public final class Rights {

    /**
     * Only the nested enums are used, so no instance is ever made.
     */
    private Rights() {
    }

    public enum PAGE_RIGHT {
        MANAGE_SESSION, MANAGE_CONFIGURATION, MANAGE_USERS, MANAGE_LOGS, MANAGE_ACCOUNTING(ApplicationMode.ACCOUNTING);

        private final List<ApplicationMode> modes;

        PAGE_RIGHT(ApplicationMode... pModes) {
            // A constant declared without modes gets an empty list, which getRights treats as
            // valid in every mode.
            modes = Arrays.asList(pModes);
        }

        public static List<PAGE_RIGHT> getRights(ApplicationMode pMode) {
            return Arrays.stream(values()).filter(r -> r.modes.isEmpty() || r.modes.contains(pMode)).collect(Collectors.toList());
        }
    }

    public enum ACTION_RIGHT {
        VALIDATE_DOCUMENT, DELETE_DOCUMENT, EXPORT_ACCOUNT_ENTRIES(ApplicationMode.ACCOUNTING);

        private final List<ApplicationMode> modes;

        ACTION_RIGHT(ApplicationMode... pModes) {
            modes = Arrays.asList(pModes);
        }

        public static List<ACTION_RIGHT> getRights(ApplicationMode pMode) {
            return Arrays.stream(values()).filter(r -> r.modes.isEmpty() || r.modes.contains(pMode)).collect(Collectors.toList());
        }
    }
}
