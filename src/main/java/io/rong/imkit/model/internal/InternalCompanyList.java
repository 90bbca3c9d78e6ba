package io.rong.imkit.model.internal;

import io.rong.imkit.model.CompanyInfo;

import java.util.List;

/**
 * Reply of /companies/diff/{version}: the companies changed since the version.
 */
public class InternalCompanyList {

    private List<CompanyInfo> data;
    private long version;
    /**
     * The version to ask from next time.
     */
    private long timestamp;

    public List<CompanyInfo> getData() {
        return data;
    }

    public long getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
