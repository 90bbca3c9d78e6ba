package io.rong.imkit.model;

import java.util.List;

/**
 * One page of the assistant's related data (documents or customers): the sheet's title, the
 * total number of rows and the rows of this page.
 */
public class WorkNoticeMessageDocOrCustomerInfo {
    private String title;
    private int total;
    private List<WorkNoticeMessageDataSourceInfo> rows;

    public String getTitle() {
        return title;
    }

    public int getTotal() {
        return total;
    }

    public List<WorkNoticeMessageDataSourceInfo> getRows() {
        return rows;
    }
}
