package io.rong.imkit.model.response;



import java.util.List;

/**
 * One group found by the server group search (/rce-app/search/groups): the group, the keyword, and
 * the members whose names matched it.
 */
public class SearchGroupKeywordRepo {

    private String id;
    private String name;
    private String keyword;
    private List<UserListBean> userList;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public List<UserListBean> getUserList() {
        return userList;
    }

    public static class UserListBean {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
