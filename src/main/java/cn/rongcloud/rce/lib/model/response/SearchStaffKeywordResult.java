/*
 * Mutable holder for one list of staff keyword search entries; the list stays null until setResult
 * assigns it.
 */
package cn.rongcloud.rce.lib.model.response;

import io.rong.imkit.model.response.SearchStaffKeywordRepo;

import java.util.List;

public class SearchStaffKeywordResult {
    private List<SearchStaffKeywordRepo> result;

    public List<SearchStaffKeywordRepo> getResult() {
        return result;
    }

    public void setResult(List<SearchStaffKeywordRepo> result) {
        this.result = result;
    }
}
