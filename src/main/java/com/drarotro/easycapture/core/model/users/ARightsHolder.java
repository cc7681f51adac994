/*
 * Keeps the rights lists and buyer ids shared by users and groups; each setter turns null into an
 * empty list, so the getters never return null, and OBUser combines a user's own lists with those
 * of its groups when checking access.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;

import java.util.ArrayList;
import java.util.List;

/** Page and action rights and accessible buyers, held by users and by groups. */
public abstract class ARightsHolder extends AOBObject {

    private List<PAGE_RIGHT> pageRights = new ArrayList<>();
    private List<ACTION_RIGHT> actionRights = new ArrayList<>();
    /**
     * Buyer ids as strings, matched by equals in OBUser.canAccessBuyer.
     */
    private List<String> buyers = new ArrayList<>();

    public List<PAGE_RIGHT> getPageRights() {
        return pageRights;
    }

    public void setPageRights(List<PAGE_RIGHT> pPageRights) {
        pageRights = pPageRights == null ? new ArrayList<>() : pPageRights;
    }

    public List<ACTION_RIGHT> getActionRights() {
        return actionRights;
    }

    public void setActionRights(List<ACTION_RIGHT> pActionRights) {
        actionRights = pActionRights == null ? new ArrayList<>() : pActionRights;
    }

    public List<String> getBuyers() {
        return buyers;
    }

    public void setBuyers(List<String> pBuyers) {
        buyers = pBuyers == null ? new ArrayList<>() : pBuyers;
    }
}
