/*
 * Picks a match by its position in the list of matches.
 */
package com.drarotro.easycapture.core.business.document.builder.rules;

import java.util.List;

/** Keeps the n-th match (0 = first, negative = from the end, -1 = last). */
public class OccurrenceRuleIndex extends ARuleIndex {
    private int occurrence;

    @Override
    public String choose(List<String> pMatches) {
        // A negative occurrence counts back from the size: with 3 matches, -1 gives index 2, while
        // -4 gives -1, which is out of range and yields null.
        int index = occurrence < 0 ? pMatches.size() + occurrence : occurrence;
        return index >= 0 && index < pMatches.size() ? pMatches.get(index) : null;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(int pOccurrence) {
        occurrence = pOccurrence;
    }
}
