/*
 * Names the repeated tasks; together with a host, it identifies one repeating schedule.
 */
package com.drarotro.easycapture.core.actors.scheduled;

public enum ScheduledID {
    CHECK_BIRHTDATE, DELETE_WASTED_DOCUMENTS_IN_TRASH, CHECK_LICENCES
}
