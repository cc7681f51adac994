/*
 * Names a group of sections by name and code and lists its members as plain code strings, not
 * Section objects; unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown.section;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupSectionDetails {

    private String groupName;
    private String groupCode;
    /**
     * Null until set; nothing here checks these codes against any plan's sections.
     */
    private List<String> sectionCodes;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String pGroupName) {
        groupName = pGroupName;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String pGroupCode) {
        groupCode = pGroupCode;
    }

    public List<String> getSectionCodes() {
        return sectionCodes;
    }

    public void setSectionCodes(List<String> pSectionCodes) {
        sectionCodes = pSectionCodes;
    }
}
