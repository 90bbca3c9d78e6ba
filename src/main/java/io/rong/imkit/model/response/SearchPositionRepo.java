package io.rong.imkit.model.response;

/**
 * One duty found by the duty search (/misc/duty/search): its name, how many staff hold it, and the
 * keyword it matched.
 */
public class SearchPositionRepo {

    private String name;
    private int count;
    private String keyword;

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getKeyword() {
        return keyword;
    }
}
