/*
 * Two-level public-field wrapper: ClockInRecordInfo.data holds a Record, whose data is a list of
 * Info entries, and every field of an Info is a String.
 */
package cn.rongcloud.rce.lib.model.workspace;

import java.util.List;

public class ClockInRecordInfo {
    public Record data;

    public static class Record {
        public List<Info> data;

        public static class Info {
            public String employeenum;
            public String employename;
            public String attdate;
            public String week;
            public String recordtime;
            public String recordlocale;
            public String recordsource;
            public String createtime;
        }
    }
}
