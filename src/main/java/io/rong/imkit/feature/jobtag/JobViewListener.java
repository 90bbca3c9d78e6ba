/*
 * Callbacks from a tag chip: ask to delete it, or show its name.
 */
package io.rong.imkit.feature.jobtag;

import io.rong.imkit.model.response.JobTagListRepo;

public interface JobViewListener {
    void onDelete(JobTagListRepo.LabelData labelData);
    void onShowPop(JobTagListRepo.LabelData labelData);
}
