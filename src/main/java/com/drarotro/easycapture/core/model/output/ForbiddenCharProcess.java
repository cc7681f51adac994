/*
 * Rule for cleaning output names: every character found in forbiddenChars is replaced by the
 * replacement string. Null settings are turned into empty strings.
 */
package com.drarotro.easycapture.core.model.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** How characters forbidden in output names (files, DMS titles) are replaced. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForbiddenCharProcess {

    private String forbiddenChars = "\\/:*?\"<>|";
    private String replacement = "_";

    public String getForbiddenChars() {
        return forbiddenChars;
    }

    public void setForbiddenChars(String pForbiddenChars) {
        // null becomes "", which forbids nothing.
        forbiddenChars = pForbiddenChars == null ? "" : pForbiddenChars;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String pReplacement) {
        // null becomes "", which deletes forbidden characters instead of replacing them.
        replacement = pReplacement == null ? "" : pReplacement;
    }

    public String process(String pName) {
        StringBuilder result = new StringBuilder();
        // Works over UTF-16 units one at a time. A null name throws NullPointerException. Example
        // with the defaults: "a/b:c" gives "a_b_c".
        pName.chars().forEach(c -> {
            if (forbiddenChars.indexOf(c) >= 0) {
                result.append(replacement);
            } else {
                result.append((char) c);
            }
        });
        return result.toString();
    }
}
