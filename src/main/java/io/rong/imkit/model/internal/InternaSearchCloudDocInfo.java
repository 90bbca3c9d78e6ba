/*
 * Describes one cloud document search hit: its identity, type, timestamps, link, highlighted
 * snippet, creator, last editor and the chain of ancestor nodes above it. The four nested holders
 * are inner classes with getters only, while the outer class has a setter for each of its own
 * fields. highLight, createUser and updateUser start as empty instances, so their getters return
 * non-null objects whose own fields stay null until they are filled or replaced through the
 * setters.
 */
package io.rong.imkit.model.internal;

import java.util.List;

public class InternaSearchCloudDocInfo {
    private long createdAt;
    private long updateAt;
    private String icon;
    private String type;
    private String guid;
    private String name;
    /**
     * Boxed, so it can be null; unboxing the result of getSpace into a boolean without a check
     * would throw.
     */
    private Boolean isSpace;//是否是空间


    private HighLight highLight = new HighLight();


    private CreateUser createUser = new CreateUser();
    private UpdateUser updateUser = new UpdateUser();

    /**
     * Not initialised, so getAncestors returns null until setAncestors is called.
     */
    private List<Ancestors> ancestors;

    private String url;

    public class CreateUser {
        private String name;
        private String avatar;

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public class UpdateUser {
        private String name;
        private String avatar;

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public class HighLight {
        private String name;
        private String content;

        public String getName() {
            return name;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * One node on the path above the document. Its type is an int, unlike the outer class's string
     * type, and its isSpace and isFolder flags are boxed and may be null.
     */
    public class Ancestors {
        private String name;
        private String icon;
        private String guid;
        private Boolean isSpace;//父节点是否是知识库
        private Boolean isFolder;
        private int type;

        public String getName() {
            return name;
        }

        public Boolean getFolder() {
            return isFolder;
        }

        public String getIcon() {
            return icon;
        }

        public int getType() {
            return type;
        }

        public String getGuid() {
            return guid;
        }

        public Boolean getSpace() {
            return isSpace;
        }
    }

    /**
     * Compares type with "folder", so type must be set before this is called; a null type throws
     * NullPointerException. Any other string, such as "doc", gives false.
     */
    public Boolean isFolder() {
        return this.type.equals("folder");
    }

    public String getName() {
        return this.name;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public long getUpdateAt() {
        return this.updateAt;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGuid() {
        return this.guid;
    }

    public Boolean getSpace() {
        return this.isSpace;
    }

    public CreateUser getCreateUser() {
        return this.createUser;
    }

    public HighLight getHighLight() {
        return this.highLight;
    }

    public UpdateUser getUpdateUser() {
        return this.updateUser;
    }

    public void setCreateUser(CreateUser createUser) {
        this.createUser = createUser;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAncestors(List<Ancestors> ancestors) {
        this.ancestors = ancestors;
    }

    public List<Ancestors> getAncestors() {
        return ancestors;
    }

    public void setSpace(Boolean space) {
        isSpace = space;
    }

    public void setHighLight(HighLight highLight) {
        this.highLight = highLight;
    }

    public void setUpdateUser(UpdateUser updateUser) {
        this.updateUser = updateUser;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
