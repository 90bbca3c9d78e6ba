// Stand-in for the 360 statistics SDK's com.qihoo.sdk.report.AbTestTag (not served): the group of an A/B test.
package com.qihoo.sdk.report;

public enum AbTestTag {
    A,
    B
}
