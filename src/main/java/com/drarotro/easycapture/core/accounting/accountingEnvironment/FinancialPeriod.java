/*
 * A start and end date pair read from JSON, with unknown properties ignored.
 */
package com.drarotro.easycapture.core.accounting.accountingEnvironment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FinancialPeriod {

    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date pStartDate) {
        startDate = pStartDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date pEndDate) {
        endDate = pEndDate;
    }

    /**
     * Compares both dates by value, so two periods with null start dates match; a null argument
     * gives false.
     */
    public boolean isEqualsValues(FinancialPeriod pOther) {
        return pOther != null && Objects.equals(startDate, pOther.startDate) && Objects.equals(endDate, pOther.endDate);
    }
}
