package com.quavetia.vpnclient.sdk.baselinesdk;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * One device posture check of the baseline policy: its rule id (which check to run), name, group
 * and subgroup, description, the systems it applies to, whether it can be repaired, and its result
 * (true when the device passes).
 */
@Data
@ToString
public class BaselineItem {
    private String rule_id;
    private String name;
    private String group;
    private String subgroup;
    private String description;
    private List<String> os;
    private boolean repair;
    private boolean result;
}
