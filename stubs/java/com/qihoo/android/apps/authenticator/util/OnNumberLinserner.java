// Stand-in for the 360 authenticator library's com.qihoo.android.apps.authenticator.util.OnNumberLinserner (not in
// the tree): receives each tick of the one-time code.
package com.qihoo.android.apps.authenticator.util;

public interface OnNumberLinserner {
    /**
     * @param number    the current one-time code
     * @param countdown the share of its 30-second window still left: 1.0 as a new code starts, down to 1/30
     */
    void finish(String number, double countdown);
}
