/*
 * Empty activity that adds nothing to the behavior of its base activity.
 */
package cn.rongcloud.rce;

import cn.rongcloud.BaseActivity;

public class ShareActivity extends BaseActivity {
}
