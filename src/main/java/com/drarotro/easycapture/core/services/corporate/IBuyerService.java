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

    /** The buyers the user may access. */
    List<Buyer> getAllBuyers(OBUser pUser);

    Buyer getOneBuyer();

    void editBuyer(Buyer pBuyer);

    /** Removes the buyer with its third parts, keywords and (unshared) templates. */
    void removeBuyer(Buyer pBuyer) throws UnknownHostException;

    /** Saves the buyer (a new one gets copies of the generic templates, in the background); returns its id. */
    String addEditBuyer(Buyer pBuyer, OBUser pUser, String pSessionID) throws OBSimilarObjectException;

    /** Adds the period unless the buyer has an equal one. */
    boolean addFinancialPeriod(String pBuyerID, FinancialPeriod pFinancialPeriod);

    /** The buyer's templates, without their indexes unless pWithIndexInfos. */
    List<Template> getTemplates(Buyer pBuyer, boolean pWithIndexInfos);

    Template getTemplate(Buyer pBuyer, String pParentID);

    /** Whether several buyers use the template (by id or parent id). */
    boolean checkIfBuyerTemplateIsShared(String pTemplateID);
}
