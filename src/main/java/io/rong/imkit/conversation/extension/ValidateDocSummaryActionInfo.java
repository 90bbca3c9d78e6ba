/*
 * A mutable holder passed to ValidateDocSummaryActionListener that carries whether a doc-summary
 * action applies, its URLs and a URL limit. The getter returns the stored array itself, not a
 * copy.
 */
package io.rong.imkit.conversation.extension;

public class ValidateDocSummaryActionInfo {
    private boolean docSummaryAction;
    private String[] effectiveUrls;
    private int urlLimit;

    public boolean isDocSummaryAction() {
        return docSummaryAction;
    }

    public void setDocSummaryAction(boolean docSummaryAction) {
        this.docSummaryAction = docSummaryAction;
    }

    public String[] getEffectiveUrls() {
        return effectiveUrls;
    }

    public void setEffectiveUrls(String[] effectiveUrls) {
        this.effectiveUrls = effectiveUrls;
    }

    public int getUrlLimit() {
        return urlLimit;
    }

    public void setUrlLimit(int urlLimit) {
        this.urlLimit = urlLimit;
    }
}
