package io.rong.imkit.model.response;

/**
 * One job tag a user can apply for (/rce-app/post-label/app/pageQueryPostLabelData).
 */
public class JobTagAllNameRepo {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
