/*
 * Default ordering weights for search modules, from STAFF at 100 down to ORGANIZATION at 91, read
 * through each constant's value field.
 */
package cn.rongcloud.searchx.modules;

public class SearchModuleConfig {
    public enum Priority {
        // 搜索模块默认优先级
        STAFF(100),
        GROUP(99),
        CONVERSATION(98),
        DELETE_STAFF(97),
        WORK_SPACE_APP(96),
        PS_APP(95),
        PS_ARTICLE(94),
        WEEKLY(93),
        CLOUD_DOC(92),
        ORGANIZATION(91),
        ;
        int value;
        Priority(int priority) {
            this.value = priority;
        }
    }


}
