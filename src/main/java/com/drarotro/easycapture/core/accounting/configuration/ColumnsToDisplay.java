/*
 * Wraps the column list so the JSON is an object holding a "columnToDisplays" array; unknown
 * properties are ignored.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnsToDisplay {

    private List<ColumnToDisplay> columnToDisplays;

    public List<ColumnToDisplay> getColumnToDisplays() {
        return columnToDisplays;
    }

    public void setColumnToDisplays(List<ColumnToDisplay> pColumnToDisplays) {
        columnToDisplays = pColumnToDisplays;
    }
}
