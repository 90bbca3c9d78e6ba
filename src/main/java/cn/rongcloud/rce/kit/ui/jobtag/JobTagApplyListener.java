/*
 * Callback that receives the job tag whose apply button was pressed.
 */
package cn.rongcloud.rce.kit.ui.jobtag;

import io.rong.imkit.model.response.JobTagAllNameRepo;

public interface JobTagApplyListener {
    void onApply(JobTagAllNameRepo jobTagAllNameRepo);
}
