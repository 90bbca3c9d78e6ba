// Stand-in for the speech SDK's com.alibaba.idst.nui.KwsResult (nui, not served): a keyword-spotting result; the
// stand-in spots no keywords and always passes null.
package com.alibaba.idst.nui;

public class KwsResult {
}
