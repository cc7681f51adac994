/*
 * The one concrete breakdown subtype, written with "@type" set to "AnalyticalBreakdown".
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import java.util.ArrayList;
import java.util.List;

/** A buyer's analytical breakdown: its analytical plans. */
public class AnalyticalBreakdown extends AAnalyticalBreakdown {

    /**
     * Starts as an empty list, not null, but the setter can store null.
     */
    private List<AnalyticalPlan> plans = new ArrayList<>();

    public List<AnalyticalPlan> getPlans() {
        return plans;
    }

    public void setPlans(List<AnalyticalPlan> pPlans) {
        plans = pPlans;
    }
}
