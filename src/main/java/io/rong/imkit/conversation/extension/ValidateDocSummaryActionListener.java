/*
 * A callback that receives a ValidateDocSummaryActionInfo for checking a doc-summary action.
 */
package io.rong.imkit.conversation.extension;

public interface ValidateDocSummaryActionListener {
    void validateDocSummary(ValidateDocSummaryActionInfo info);
}
