/*
 * Contract for reading, deleting and extending a buyer's analytical breakdown: the breakdown is
 * fetched or removed by buyer id, and a part is added with its ventilation class, plan name and
 * code, mandatory flag, group section details, sections and ventilation grid.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;

public interface IAnalyticalBreakDownService {

    AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String pBuyerID);

    long deleteAnalyticalBreakDownForBuyer(String pBuyerID);

    void addAnalyticalBreakdownPartToBuyer(String pBuyerID, String pVentilationClass, String pPlanName, String pPlanCode, boolean pMandatory,
                                           GroupSectionDetails pGroupSectionDetails, Section[] pSections, AVentilateGrid pVentilateGrid);
}
