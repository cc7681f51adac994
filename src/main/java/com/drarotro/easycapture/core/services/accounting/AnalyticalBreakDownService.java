/*
 * Stores analytical breakdowns in the analyticalBreakdowns collection, read and deleted by buyer
 * id. addAnalyticalBreakdownPartToBuyer reads the buyer's breakdown and builds a plan from its
 * arguments. It then swaps that plan in by plan code and saves the whole breakdown back. The
 * builder service reads these plans to split line amounts.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.dao.ADao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.Arrays;
import java.util.Objects;

public class AnalyticalBreakDownService implements IAnalyticalBreakDownService {

    private final ADao<AAnalyticalBreakdown> dao;

    @Inject
    public AnalyticalBreakDownService(@Assisted HostContext pHostContext) {
        dao = new ADao<AAnalyticalBreakdown>(pHostContext, "analyticalBreakdowns", AAnalyticalBreakdown.class) {
        };
    }

    @Override
    public AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String pBuyerID) {
        // Returns the first breakdown found for the buyer.
        return dao.findOne(Filters.eq("buyerID", pBuyerID));
    }

    @Override
    public long deleteAnalyticalBreakDownForBuyer(String pBuyerID) {
        // Returns the count reported by deleteMany for the buyer's breakdowns.
        return dao.deleteMany(Filters.eq("buyerID", pBuyerID));
    }

    /** Adds the plan, or replaces the buyer's plan with the same code. */
    @Override
    public void addAnalyticalBreakdownPartToBuyer(String pBuyerID, String pVentilationClass, String pPlanName, String pPlanCode, boolean pMandatory,
                                                  GroupSectionDetails pGroupSectionDetails, Section[] pSections, AVentilateGrid pVentilateGrid) {
        AAnalyticalBreakdown stored = getAnalyticalBreakDownByBuyer(pBuyerID);
        // A stored breakdown of another subtype is replaced by a new AnalyticalBreakdown. Its id
        // is kept, so the save overwrites it and its former content is lost.
        AnalyticalBreakdown breakdown = stored instanceof AnalyticalBreakdown ? (AnalyticalBreakdown) stored : new AnalyticalBreakdown();
        if (stored != null) {
            breakdown.setId(stored.getId());
        }
        breakdown.setBuyerID(pBuyerID);
        AnalyticalPlan plan = new AnalyticalPlan();
        plan.setVentilationClass(pVentilationClass);
        plan.setPlanName(pPlanName);
        plan.setPlanCode(pPlanCode);
        plan.setMandatory(pMandatory);
        plan.setGroupSectionDetails(pGroupSectionDetails);
        // Null sections stay null. Otherwise Arrays.asList gives a fixed-size list backed by the
        // caller's array.
        plan.setSections(pSections == null ? null : Arrays.asList(pSections));
        plan.setVentilateGrid(pVentilateGrid);
        // Objects.equals makes null plan codes match each other; the new plan always goes last.
        breakdown.getPlans().removeIf(p -> Objects.equals(p.getPlanCode(), pPlanCode));
        breakdown.getPlans().add(plan);
        dao.save(breakdown);
    }
}
