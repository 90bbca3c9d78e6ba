package io.rong.imkit.model.response;

/**
 * Reply of the job tag search (/rce-app/post-label/app/searchPostLabelList). No caller reads its
 * fields.
 */
public class JobTagSearchRepo {


}
