/*
 * Counts of account entries not yet exported, per buyer.
 */
package com.drarotro.easycapture.core.services.accounting;

import org.bson.types.ObjectId;

import java.util.Map;

public interface IAccountEntryService {

    /**
     * Takes the buyer's ObjectId.
     */
    long getNbUnexportedEntriesByBuyer(ObjectId pBuyerID);

    Map<String, Long> getNbUnexportedEntriesSortByBuyer();
}
