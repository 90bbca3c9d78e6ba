/*
 * Holds clock-in records in two levels: data wraps a Record whose own data list holds one Info per
 * record. Callers read data.data, and either level may be null.
 */
package io.rong.imkit.model.workspace;

import java.util.List;

public class ClockInRecordInfo {

    public Record data;

    public static class Record{
        public List<Info> data;

        public static class Info{
            public String attdate;
            public String createtime;
            public String employename;
            public String recordsource;
            public String week;
            public String recordtime;
            public String recordlocale;
            public String employeenum;
        }
    }
}
