/*
 * Plain holder of four public string fields, read and written directly.
 */
package io.rong.imkit.model;

public class AnnualReportAuthInfo {
    public String title;
    public String icon;
    public String type;
    public String link;
}
