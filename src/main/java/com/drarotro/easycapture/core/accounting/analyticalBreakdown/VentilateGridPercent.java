package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import java.util.Map;

/** Share (in percent) of an amount given to each section code. */
public class VentilateGridPercent extends AVentilateGrid {

    private Map<String, Double> percents;

    public Map<String, Double> getPercents() {
        return percents;
    }

    public void setPercents(Map<String, Double> pPercents) {
        percents = pPercents;
    }
}
