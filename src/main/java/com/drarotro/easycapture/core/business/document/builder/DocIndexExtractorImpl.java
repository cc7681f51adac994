/*
 * Holds the full definition of one template index and finds that index's value in a document's
 * text. When limitPosition asks for it, extract first narrows the text to the first or last page,
 * using form feeds as page separators. It then gathers the matches of every AOBRegex in list order
 * and lets a single ARuleIndex pick one of them. That rule is defaultRule when set, otherwise the
 * first entry of rules; with neither, the first match is taken. The remaining properties are only
 * carried by this class and are not read by extract.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.model.bean.DocIndexType;

import java.util.ArrayList;
import java.util.List;

public class DocIndexExtractorImpl extends SimpleDocIndexExtractor implements DocIndexExtractor {

    /** Part of the document searched. */
    public enum LIMIT_POSITION {
        ALL, FIRST_PAGE, LAST_PAGE
    }

    private DocIndexType outputType = DocIndexType.STRING;
    private List<AOBRegex> regexes = new ArrayList<>();
    private List<ARuleIndex> rules = new ArrayList<>();
    private ARuleIndex defaultRule;
    private LIMIT_POSITION limitPosition = LIMIT_POSITION.ALL;
    private boolean article;
    private ArticleDirection articleDirection;
    private DisplayState displayState = DisplayState.VISIBLE;
    private Meaning dynamicMeaning;
    private DYNAMIC_LINK_TYPE dynamicLinkType;
    private String script;

    @Override
    public String extract(String pText) {
        if (pText == null) {
            return null;
        }
        String text = pText;
        // FIRST_PAGE cuts the text only when a form feed exists; with none, the whole text counts
        // as one page and is kept. For "a\fb\fc" this keeps "a".
        if (limitPosition == LIMIT_POSITION.FIRST_PAGE && text.indexOf('\f') >= 0) {
            text = text.substring(0, text.indexOf('\f'));
        } else if (limitPosition == LIMIT_POSITION.LAST_PAGE) {
            // lastIndexOf gives -1 when there is no form feed, so the +1 starts the substring at 0
            // and the whole text is kept. For "a\fb\fc" this keeps "c".
            text = text.substring(text.lastIndexOf('\f') + 1);
        }
        List<String> matches = new ArrayList<>();
        // The regexes' matches are appended in list order, so the first regex's matches come
        // first. With no regexes the list stays empty and extract returns null.
        for (AOBRegex regex : regexes) {
            matches.addAll(regex.findAll(text));
        }
        if (matches.isEmpty()) {
            return null;
        }
        // Only one rule is ever applied: defaultRule takes precedence over the list, and entries
        // of rules after the first are never consulted here.
        ARuleIndex rule = defaultRule != null ? defaultRule : rules.isEmpty() ? null : rules.get(0);
        // With no rule the first match is the value. A rule can still return null; for example, an
        // occurrence past the end of the matches.
        return rule == null ? matches.get(0) : rule.choose(matches);
    }

    public DocIndexType getOutputType() {
        return outputType;
    }

    public void setOutputType(DocIndexType pOutputType) {
        outputType = pOutputType;
    }

    public List<AOBRegex> getRegexes() {
        return regexes;
    }

    public void setRegexes(List<AOBRegex> pRegexes) {
        // Null becomes an empty list, so extract can loop without a null check. Any other list is
        // stored as given, not copied, so later changes by the caller show through.
        regexes = pRegexes == null ? new ArrayList<>() : pRegexes;
    }

    public List<ARuleIndex> getRules() {
        return rules;
    }

    public void setRules(List<ARuleIndex> pRules) {
        // As for regexes, null becomes an empty list so that the rule choice in extract can call
        // isEmpty safely.
        rules = pRules == null ? new ArrayList<>() : pRules;
    }

    public ARuleIndex getDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(ARuleIndex pDefaultRule) {
        defaultRule = pDefaultRule;
    }

    public LIMIT_POSITION getLimitPosition() {
        return limitPosition;
    }

    public void setLimitPosition(LIMIT_POSITION pLimitPosition) {
        limitPosition = pLimitPosition;
    }

    public boolean isArticle() {
        return article;
    }

    public void setArticle(boolean pArticle) {
        article = pArticle;
    }

    public ArticleDirection getArticleDirection() {
        return articleDirection;
    }

    public void setArticleDirection(ArticleDirection pArticleDirection) {
        articleDirection = pArticleDirection;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(DisplayState pDisplayState) {
        displayState = pDisplayState;
    }

    public Meaning getDynamicMeaning() {
        return dynamicMeaning;
    }

    public void setDynamicMeaning(Meaning pDynamicMeaning) {
        dynamicMeaning = pDynamicMeaning;
    }

    public DYNAMIC_LINK_TYPE getDynamicLinkType() {
        return dynamicLinkType;
    }

    public void setDynamicLinkType(DYNAMIC_LINK_TYPE pDynamicLinkType) {
        dynamicLinkType = pDynamicLinkType;
    }

    /** JavaScript run on the document's indexes (WSScript.evaluateScriptIndex). */
    public String getScript() {
        return script;
    }

    public void setScript(String pScript) {
        script = pScript;
    }
}
