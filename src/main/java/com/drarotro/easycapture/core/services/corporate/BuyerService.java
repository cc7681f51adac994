/*
 * Manages buyers in the buyers collection, together with their templates, third parts, keywords
 * and financial periods. addEditBuyer enforces unique names and logs the change. For a new buyer
 * it copies each generic template to it in the background, reporting through the Template
 * ProgressionIndicator. removeBuyer deletes the buyer's third parts and keywords, detaches it from
 * shared templates and deletes the templates it alone used, then deletes the buyer. Template
 * access goes through a TemplateDao built from the same HostContext.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class BuyerService implements IBuyerService {

    private final HostContext hostContext;
    private final ADao<Buyer> dao;
    private final TemplateDao templates;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public BuyerService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesI18nFactory) {
        hostContext = pHostContext;
        dao = new ADao<Buyer>(pHostContext, "buyers", Buyer.class) {
        };
        templates = new TemplateDao(pHostContext);
        logServiceFactory = pLogServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
    }

    @Override
    public Buyer getBuyerByID(String pBuyerID) {
        return dao.getById(pBuyerID);
    }

    @Override
    public List<Buyer> getAllBuyers() {
        return dao.getAll();
    }

    @Override
    public List<Buyer> getAllBuyers(OBUser pUser) {
        // Loads every buyer, then keeps in memory those whose ID string the user's canAccessBuyer
        // accepts.
        return dao.getAll().stream().filter(b -> pUser.canAccessBuyer(b.getIdString())).collect(Collectors.toList());
    }

    @Override
    public Buyer getOneBuyer() {
        // An empty filter document matches any buyer, so this returns whichever one the store
        // yields first.
        return dao.findOne(new org.bson.Document());
    }

    @Override
    public void editBuyer(Buyer pBuyer) {
        dao.save(pBuyer);
    }

    @Override
    public void removeBuyer(Buyer pBuyer) throws UnknownHostException {
        String id = pBuyer.getIdString();
        // Anonymous ADao subclasses are built just for these deletions, each matching on buyerID.
        new ADao<ThirdPart>(hostContext, "thirdParts", ThirdPart.class) {
        }.deleteMany(Filters.eq("buyerID", id));
        new ADao<TemplateKeyword>(hostContext, "keywords", TemplateKeyword.class) {
        }.deleteMany(Filters.eq("buyerID", id));
        // An equality filter on the buyerIDs array matches templates that contain the ID. Buyers
        // [A, B] minus A is saved as [B], while [A] alone is deleted.
        for (Template template : templates.find(Filters.eq("buyerIDs", id))) {
            template.getBuyerIDs().remove(id);
            if (template.getBuyerIDs().isEmpty()) {
                templates.delete(template.getId());
            } else {
                templates.save(template);
            }
        }
        // The buyer itself is deleted last, after its dependent data.
        dao.delete(pBuyer.getId());
    }

    @Override
    public String addEditBuyer(Buyer pBuyer, OBUser pUser, String pSessionID) throws OBSimilarObjectException {
        // Names must match exactly. Finding the buyer's own document is allowed, so an edit that
        // keeps the name passes, but a new buyer with a taken name throws.
        Buyer similar = dao.findOne(Filters.eq("name", pBuyer.getName()));
        if (similar != null && !similar.getId().equals(pBuyer.getId())) {
            throw new OBSimilarObjectException("A buyer named " + pBuyer.getName() + " already exists");
        }
        boolean isNew = pBuyer.getId() == null;
        dao.save(pBuyer);
        logServiceFactory.create(hostContext).sendAddLog(
                new Log(messagesI18nFactory.create(hostContext).getMessage(isNew ? "log.message.buyer.add" : "log.message.buyer.update") + " " + pBuyer.getName(),
                        isNew ? Log.ACTION.ADD : Log.ACTION.UPDATE, Log.TOPIC.BUYERS, pBuyer.getIdString(), pUser.getLogin()));
        if (isNew) {
            // The generic templates are read before the task starts, so the progression total is
            // known. Each copy gets its own mutable list holding only the new buyer's ID.
            List<Template> generics = templates.getBuyerTemplates(Template.GENERIC);
            ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template);
            String token = ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
            progression.start(token, generics.size());
            CompletableFuture.runAsync(() -> {
                for (Template generic : generics) {
                    Template copy = generic.copy();
                    copy.setBuyerIDs(new ArrayList<>(Collections.singletonList(pBuyer.getIdString())));
                    templates.save(copy);
                    progression.increment(token);
                }
                progression.finish(token, "OK");
            });
        }
        // For a new buyer, the template copies may still be running when this returns.
        return pBuyer.getIdString();
    }

    @Override
    public boolean addFinancialPeriod(String pBuyerID, FinancialPeriod pFinancialPeriod) {
        Buyer buyer = dao.getById(pBuyerID);
        // Returns false for an unknown buyer, a null period, or a period whose values equal one
        // already held, so duplicates are not added.
        if (buyer == null || pFinancialPeriod == null || buyer.getFinancialPeriods().stream().anyMatch(p -> p.isEqualsValues(pFinancialPeriod))) {
            return false;
        }
        buyer.getFinancialPeriods().add(pFinancialPeriod);
        dao.save(buyer);
        return true;
    }

    @Override
    public List<Template> getTemplates(Buyer pBuyer, boolean pWithIndexInfos) {
        List<Template> result = templates.getBuyerTemplates(pBuyer.getIdString());
        if (!pWithIndexInfos) {
            // Clears extractors on the returned templates when the caller does not want index
            // infos.
            result.forEach(t -> t.setExtractors(null));
        }
        return result;
    }

    @Override
    public Template getTemplate(Buyer pBuyer, String pParentID) {
        return templates.getBuyerTemplate(pBuyer.getIdString(), pParentID);
    }

    @Override
    public boolean checkIfBuyerTemplateIsShared(String pTemplateID) {
        // An ID naming a template counts as shared when more than one buyer uses it. Otherwise the
        // ID is treated as a parent, and a child with no third parts and several buyers, such as
        // buyerIDs [A, B], makes it shared.
        Template template = templates.getById(pTemplateID);
        if (template != null) {
            return template.getBuyerIDs().size() > 1;
        }
        return templates.find(Filters.eq("parentID", pTemplateID)).stream().anyMatch(t -> t.getThirdPartIDs().isEmpty() && t.getBuyerIDs().size() > 1);
    }
}
