/*
 * Answers the provider's request for today's offline meetings with whatever
 * AiMinutesRemindManager.scheduleMeetingDataToH5 returns.
 */
package cn.rongcloud.rce.kit.ai;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.register.IRemindMeetingProvider;
import cn.rongcloud.rce.kit.ai.remind.AiMinutesRemindManager;

import java.util.List;

public class RceKitRemindMeetingProviderImpl implements IRemindMeetingProvider {

    @Override
    public List<RemindableMeeting> getTodayOfflineMeetings() {
        return AiMinutesRemindManager.getInstance().scheduleMeetingDataToH5();
    }
}
