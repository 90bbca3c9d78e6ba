/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): which side of an A/B
 * test an event belongs to; its name is written into the event.
 */
package com.qihoo.sdk.report;

public enum AbTestTag {
    A, B
}
