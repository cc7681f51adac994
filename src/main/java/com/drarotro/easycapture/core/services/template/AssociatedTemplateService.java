/*
 * Manages templates shared between third parties and between buyers in the stored template
 * collection. Shared templates list several third-party ids or buyer ids, and share or unshare
 * calls merge or split them, saving a copy for the party split off. Bulk create, edit and delete
 * build steps that send runs in the background, one job per user session, reporting progress to
 * the Template progression indicator. getSuggestedTemplate ranks templates under one parent by
 * word overlap between third-party names.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class AssociatedTemplateService implements IAssociatedTemplateService {

    private static final OBLogger LOGGER = new OBLogger(AssociatedTemplateService.class);

    private final HostContext hostContext;
    private final TemplateDao dao;
    private final ADao<ThirdPart> thirdParts;

    @Inject
    public AssociatedTemplateService(@Assisted HostContext pHostContext) {
        hostContext = pHostContext;
        dao = new TemplateDao(pHostContext);
        thirdParts = new ADao<ThirdPart>(pHostContext, "thirdParts", ThirdPart.class) {
        };
    }

    @Override
    public boolean isShared(String pTemplateID) {
        Template template = dao.getById(pTemplateID);
        // Shared means more than one third party.
        return template != null && template.getThirdPartIDs().size() > 1;
    }

    private static Set<String> words(String pName) {
        // Lowercases and splits on non-word characters, keeping words over two letters: "the big
        // oak co" gives {the, big, oak}.
        return pName == null ? Collections.emptySet()
                : Arrays.stream(pName.toLowerCase().split("\\W+")).filter(w -> w.length() > 2).collect(Collectors.toSet());
    }

    @Override
    public List<Template> getSuggestedTemplate(String pThirdPartName, String pTemplateID, String pParentID, OBUser pUser, int pLimit) {
        Set<String> words = words(pThirdPartName);
        Map<Template, Long> scores = new java.util.HashMap<>();
        for (Template template : dao.find(Filters.eq("parentID", pParentID))) {
            // Skips templates without third parties, the current template, and those with no buyer
            // the user can access.
            if (template.getThirdPartIDs().isEmpty() || template.getIdString().equals(pTemplateID)
                || template.getBuyerIDs().stream().noneMatch(pUser::canAccessBuyer)) {
                continue;
            }
            // A template scores its best third party: name words {north, steel} against "North
            // Metals" and "North Steel SA" score 1 and 2, so 2.
            long score = template.getThirdPartIDs().stream().map(thirdParts::getById).filter(t -> t != null)
                    .mapToLong(t -> words(t.getName()).stream().filter(words::contains).count()).max().orElse(0);
            // Templates without a shared word are never suggested.
            if (score > 0) {
                scores.put(template, score);
            }
        }
        // Highest score first; the order of equal scores is not fixed, since they come from a
        // HashMap.
        return scores.entrySet().stream().sorted(Map.Entry.<Template, Long>comparingByValue(Comparator.reverseOrder()))
                .limit(Math.max(pLimit, 0)).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Override
    public String shareTemplate(String pMainTemplateID, String pTemplateToMerge) {
        Template main = dao.getById(pMainTemplateID);
        Template merged = dao.getById(pTemplateToMerge);
        if (main == null || merged == null) {
            return null;
        }
        // Adds only third parties not already on the main template, then saves it before deleting
        // the merged one.
        merged.getThirdPartIDs().stream().filter(id -> !main.getThirdPartIDs().contains(id)).forEach(main.getThirdPartIDs()::add);
        dao.save(main);
        dao.delete(merged.getId());
        return main.getIdString();
    }

    @Override
    public String unshareTemplate(String pThirdPartID, String pSharedTemplateID) {
        Template shared = dao.getById(pSharedTemplateID);
        if (shared == null || !shared.getThirdPartIDs().contains(pThirdPartID) || shared.getThirdPartIDs().size() < 2) {
            // Nothing changes when the template is missing, lacks the third party or has a single
            // one; the given id comes back.
            return pSharedTemplateID;
        }
        shared.getThirdPartIDs().remove(pThirdPartID);
        dao.save(shared);
        Template copy = shared.copy();
        copy.setThirdPartIDs(new ArrayList<>(Collections.singletonList(pThirdPartID)));
        // The copy holds only the removed third party; its id is returned.
        return dao.save(copy).getIdString();
    }

    /** Runs the steps in the background, reporting on the Template progression of the user's session. */
    private void send(OBUser pUser, String pSessionID, List<Runnable> pSteps) throws OBAlreadyProcessingException {
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template);
        String token = ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
        ProgressionIndicator.Progression running = progression.getProgressions().get(token);
        // Only one unfinished job per session and login; a second request throws instead of
        // running in parallel.
        if (running != null && !running.isFinished()) {
            throw new OBAlreadyProcessingException("A template update is already running for " + pUser.getLogin());
        }
        // The total is the step count; an empty list starts and finishes at once with "OK".
        progression.start(token, pSteps.size());
        CompletableFuture.runAsync(() -> {
            try {
                for (Runnable step : pSteps) {
                    step.run();
                    progression.increment(token);
                }
                progression.finish(token, "OK");
            } catch (RuntimeException e) {
                LOGGER.error(hostContext, "Template update failed", e);
                progression.finish(token, "KO");
            }
        });
    }

    @Override
    public void sendDelete(String pBuyerID, List<String> pParentIDs, boolean pKeepThirdParts, OBUser pUser, String pSessionID)
            throws OBAlreadyProcessingException {
        List<Runnable> steps = new ArrayList<>();
        for (String parentID : pParentIDs) {
            steps.add(() -> {
                // For the generic buyer, every template under the parent is deleted regardless of
                // buyer or third party.
                if (Template.GENERIC.equals(pBuyerID)) {
                    dao.deleteMany(Filters.eq("parentID", parentID));
                    return;
                }
                for (Template template : dao.find(Filters.and(Filters.eq("parentID", parentID), Filters.eq("buyerIDs", pBuyerID)))) {
                    // Templates with third parties are deleted unless pKeepThirdParts; buyer-level
                    // ones only lose this buyer.
                    if (!template.getThirdPartIDs().isEmpty()) {
                        if (!pKeepThirdParts) {
                            dao.delete(template.getId());
                        }
                    } else {
                        removeBuyer(template, pBuyerID);
                    }
                }
            });
        }
        send(pUser, pSessionID, steps);
    }

    private void removeBuyer(Template pTemplate, String pBuyerID) {
        pTemplate.getBuyerIDs().remove(pBuyerID);
        // The last buyer leaving deletes the template; otherwise it is saved without that buyer.
        if (pTemplate.getBuyerIDs().isEmpty()) {
            dao.delete(pTemplate.getId());
        } else {
            dao.save(pTemplate);
        }
    }

    @Override
    public void sendCreateTemplate(String pBuyerID, Template pTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException {
        List<Runnable> steps = new ArrayList<>();
        if (Template.GENERIC.equals(pBuyerID)) {
            // Buyers are read now, while building the steps; each then gets its own copy.
            for (Buyer buyer : new ADao<Buyer>(hostContext, "buyers", Buyer.class) {
            }.getAll()) {
                steps.add(() -> {
                    // A buyer that already has a template for this parent is skipped, so running
                    // it again adds no duplicates.
                    if (dao.getBuyerTemplate(buyer.getIdString(), pTemplate.getParentID()) == null) {
                        Template copy = pTemplate.copy();
                        copy.setBuyerIDs(new ArrayList<>(Collections.singletonList(buyer.getIdString())));
                        dao.save(copy);
                    }
                });
            }
        } else {
            Template stored = pTemplate.getId() == null ? null : dao.getById(pTemplate.getId());
            // A template owned by other buyers is not overwritten: it becomes a new template under
            // the same parent.
            if (stored != null && !stored.getBuyerIDs().contains(pBuyerID)) {
                pTemplate.setParentID(stored.getParentID());
                pTemplate.setId(null);
            }
            if (pTemplate.getId() == null) {
                // The id is set before the parent check, since a root template uses its own id as
                // parent.
                pTemplate.setId(new org.bson.types.ObjectId());
            }
            if (pTemplate.getParentID() == null) {
                pTemplate.setParentID(pTemplate.getIdString());
            }
            pTemplate.setBuyerIDs(new ArrayList<>(Collections.singletonList(pBuyerID)));
            // The saved template belongs to this buyer alone and to no third party.
            pTemplate.setThirdPartIDs(null);
            steps.add(() -> dao.save(pTemplate));
        }
        send(pUser, pSessionID, steps);
    }

    @Override
    public void sendEditTemplate(String pBuyerID, Template pTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException {
        Template stored = dao.getById(pTemplate.getId());
        List<Runnable> steps = new ArrayList<>();
        // Only a stored template of this buyer is changed, keeping its parent, buyers and third
        // parties, so an edit changes content only; otherwise the job runs with no steps.
        if (stored != null && stored.getBuyerIDs().contains(pBuyerID)) {
            pTemplate.setParentID(stored.getParentID());
            pTemplate.setBuyerIDs(stored.getBuyerIDs());
            pTemplate.setThirdPartIDs(stored.getThirdPartIDs());
            steps.add(() -> dao.save(pTemplate));
        }
        send(pUser, pSessionID, steps);
    }

    @Override
    public Template loadIndexesByThirdPart(String pThirdPartID, String pParentID) {
        ThirdPart thirdPart = thirdParts.getById(pThirdPartID);
        // The template is resolved with the third party's own buyer.
        return thirdPart == null ? null : dao.resolve(thirdPart.getBuyerID(), pThirdPartID, pParentID);
    }

    @Override
    public void shareBuyerTemplates(String pBuyerSource, String pBuyerDestination, String pParentID) {
        Template source = dao.getBuyerTemplate(pBuyerSource, pParentID);
        // Nothing happens without a source template or when the destination already shares it.
        if (source == null || source.getBuyerIDs().contains(pBuyerDestination)) {
            return;
        }
        Template destination = dao.getBuyerTemplate(pBuyerDestination, pParentID);
        if (destination != null) {
            // The destination drops its own template for this parent first, which is deleted if it
            // has no other buyer.
            removeBuyer(destination, pBuyerDestination);
        }
        source.getBuyerIDs().add(pBuyerDestination);
        dao.save(source);
    }

    @Override
    public void unShareBuyerTemplates(String pBuyerID, String pParentID) {
        Template shared = dao.getBuyerTemplate(pBuyerID, pParentID);
        // A template with a single buyer is not shared and stays as it is.
        if (shared == null || shared.getBuyerIDs().size() < 2) {
            return;
        }
        shared.getBuyerIDs().remove(pBuyerID);
        dao.save(shared);
        Template copy = shared.copy();
        copy.setBuyerIDs(new ArrayList<>(Collections.singletonList(pBuyerID)));
        // The copy holds only this buyer, which the shared template no longer lists.
        dao.save(copy);
    }
}
