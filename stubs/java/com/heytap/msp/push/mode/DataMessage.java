// Stand-in for the OPPO (HeyTap) push SDK's com.heytap.msp.push.mode.DataMessage (not served): a pushed data
// message.
package com.heytap.msp.push.mode;

public class DataMessage {
}
