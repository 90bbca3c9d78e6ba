package io.rong.imkit.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the keyword searches by mobile, e-mail and duty.
 */
public class SearchKeywordBody {

    private List<String> keywords;
    /**
     * Match part of a value rather than all of it.
     */
    @SerializedName("partial_match")
    private boolean partialMatch;

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setPartialMatch(boolean partialMatch) {
        this.partialMatch = partialMatch;
    }
}
