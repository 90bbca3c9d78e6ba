/*
 * Result of a cloud message search context query: a retained count and a message list, exposed
 * through getters only.
 */
package io.rong.imkit.model.internal;

import java.util.List;

public class InternaCloudSearchContextInfo {
    private int retained;
    private List<InternaCloudSearchMessageInfo> data;


    public List<InternaCloudSearchMessageInfo> getData() {
        return data;
    }

    public int getRetained() {
        return retained;
    }

}
