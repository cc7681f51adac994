/*
 * Finds index candidates with a Java regular expression compiled in MULTILINE mode, so that ^ and
 * $ match at the start and end of each line of the text.
 */
package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A regular expression; the value is the given group (0 = whole match). */
public class OBRegex extends AOBRegex {
    private String regex;
    private int group;

    @Override
    public List<String> findAll(String pText) {
        List<String> result = new ArrayList<>();
        // The pattern is compiled again on every call; a null or malformed regex throws here.
        Matcher matcher = Pattern.compile(regex, Pattern.MULTILINE).matcher(pText);
        while (matcher.find()) {
            // A group number above the pattern's group count falls back to the last group, so
            // group 3 on a pattern with one group reads group 1. A group that took no part in the
            // match gives null and is skipped.
            String value = matcher.group(Math.min(group, matcher.groupCount()));
            if (value != null) {
                result.add(value.trim());
            }
        }
        return result;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String pRegex) {
        regex = pRegex;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int pGroup) {
        group = pGroup;
    }
}
