/*
 * A source-retained IntDef listing the six store selectors that TeamsShareDataManager maps to
 * separate MMKV stores, so lint can check @ShareData int arguments.
 */
package cn.rongcloud.cache;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({ShareData.USER, ShareData.DEVICES, ShareData.TEAMS, ShareData.SEAL_MEETING, ShareData.COOKIE_STORE, ShareData.RCE_SP})
public @interface ShareData {
    int USER = 1;
    int DEVICES = 2;
    int TEAMS = 3;
    int SEAL_MEETING = 4;
    int COOKIE_STORE = 5;
    int RCE_SP = 6;
}
