/*
 * Declares the buyer operations: looking a buyer up by id, fetching a single buyer, listing all
 * buyers or those for a user, editing, removing and saving buyers, adding financial periods, and
 * reading a buyer's templates or checking whether a template is shared.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.net.UnknownHostException;
import java.util.List;

public interface IBuyerService {

    Buyer getBuyerByID(String pBuyerID);

    List<Buyer> getAllBuyers();

    List<Buyer> getAllBuyers(OBUser pUser);

    Buyer getOneBuyer();

    void editBuyer(Buyer pBuyer);

    /**
     * Removal declares UnknownHostException, so every caller must catch or rethrow it.
     */
    void removeBuyer(Buyer pBuyer) throws UnknownHostException;

    /** Saves the buyer (a new one gets copies of the generic templates, in the background); returns its id. */
    String addEditBuyer(Buyer pBuyer, OBUser pUser, String pSessionID) throws OBSimilarObjectException;

    boolean addFinancialPeriod(String pBuyerID, FinancialPeriod pFinancialPeriod);

    List<Template> getTemplates(Buyer pBuyer, boolean pWithIndexInfos);

    Template getTemplate(Buyer pBuyer, String pParentID);

    boolean checkIfBuyerTemplateIsShared(String pTemplateID);
}
