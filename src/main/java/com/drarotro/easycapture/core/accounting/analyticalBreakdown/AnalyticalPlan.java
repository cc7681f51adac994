/*
 * One analytical plan read from JSON. It holds the plan's name, code, ventilation class and
 * mandatory flag, its sections, an optional group of section codes, and a ventilation grid.
 * Unknown properties are ignored, and the grid's concrete type is chosen by its "@type".
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticalPlan {

    private String ventilationClass;
    private String planName;
    private String planCode;
    /**
     * False unless set.
     */
    private boolean mandatory;
    private GroupSectionDetails groupSectionDetails;
    /**
     * Null until set, so a missing list and an empty list are different values.
     */
    private List<Section> sections;
    private AVentilateGrid ventilateGrid;

    public String getVentilationClass() {
        return ventilationClass;
    }

    public void setVentilationClass(String pVentilationClass) {
        ventilationClass = pVentilationClass;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String pPlanName) {
        planName = pPlanName;
    }

    public String getPlanCode() {
        return planCode;
    }

    public void setPlanCode(String pPlanCode) {
        planCode = pPlanCode;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean pMandatory) {
        mandatory = pMandatory;
    }

    public GroupSectionDetails getGroupSectionDetails() {
        return groupSectionDetails;
    }

    public void setGroupSectionDetails(GroupSectionDetails pGroupSectionDetails) {
        groupSectionDetails = pGroupSectionDetails;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> pSections) {
        sections = pSections;
    }

    public AVentilateGrid getVentilateGrid() {
        return ventilateGrid;
    }

    public void setVentilateGrid(AVentilateGrid pVentilateGrid) {
        ventilateGrid = pVentilateGrid;
    }
}
