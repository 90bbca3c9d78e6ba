/*
 * Keeps a local t_company table in step with the server and answers company lookups and searches
 * from it. A sync starts in onPrepareSyncData, which reads the stored company version;
 * diffCompanyInfo then fetches the changes since that version, and saveCompanyInfos writes the
 * inserts and deletions in one transaction before the new version is stored. Read methods build
 * CompanyInfo or SearchOrganizationInfo objects from cursor rows, and the callback variants run
 * them on the dispatcher's work handler. Every database path first checks the taskDispatcher's
 * DbHelper and, when it is absent, logs and returns null, an empty result, 0 or nothing.
 */
package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.SearchOrganizationInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.model.internal.InternalCompanyList;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One shared instance, reached through getInstance, serves every caller; it holds no state of its
 * own beyond what ITask provides, so all persistence goes through the dispatcher's database.
 */
public class CompanyTask extends ITask {
    /**
     * Formatted with the stored version number, so a version of 42 gives "/companies/diff/42".
     */
    private static final String COMPANY_DIFF = "/companies/diff/%s";
    /**
     * Formatted with a company id to fetch that single company.
     */
    private static final String COMPANY_INFO = "/companies/%s";
    private static final int INDEPENDENT_COMPANY_INDEX = 1;
    private static final int ROOT_COMPANY_INDEX = 0;
    /**
     * Counts matches on the display name, the pinyin initials or the full pinyin; all three
     * placeholders take the same escaped keyword, and ESCAPE '/' pairs with escapeLikePattern. The
     * full-pinyin pattern needs a literal '$' just before the keyword.
     */
    private static final String SQL_TOTAL_SEARCH_COMPANY = "SELECT count(*) from t_company WHERE (name LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_initial LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_full LIKE '%$' || ? || '%' ESCAPE '/');";
    /**
     * Same count as the plain variant but restricted to rows with member_count above zero, chosen
     * when the search is checkable.
     */
    private static final String SQL_TOTAL_SEARCH_NONZERO_COMPANY = "SELECT count(*) from t_company WHERE member_count > 0 AND (name LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_initial LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_full LIKE '%$' || ? || '%' ESCAPE '/');";
    /**
     * Returns six columns in a fixed order that searchCompanyFromDb reads by index; full is
     * name_pinyin_full with every '|' removed and is also the first sort key.
     */
    private static final String SQL_SEARCH_COMPANY = "SELECT uid, name, member_count, portrait_url, REPLACE(name_pinyin_full,'|','') as full, type from t_company WHERE (name LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_initial LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_full LIKE '%$' || ? || '%' ESCAPE '/');";
    /**
     * Checkable variant of the search query, keeping only companies whose member_count is above
     * zero.
     */
    private static final String SQL_SEARCH_NONZERO_COMPANY = "SELECT uid, name, member_count, portrait_url, REPLACE(name_pinyin_full,'|','') as full, type from t_company WHERE member_count > 0 AND (name LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_initial LIKE '%' || ? || '%' ESCAPE '/' OR name_pinyin_full LIKE '%$' || ? || '%' ESCAPE '/');";

    /**
     * Makes user input literal inside LIKE patterns that use '/' as the escape character.
     */
    private static String escapeLikePattern(String keyword) {
        // The '/' doubling must run first, otherwise the escapes added for '%' and '_' would
        // themselves be doubled; for example "a_b%" becomes "a/_b/%", and "x/y" becomes "x//y".
        return keyword.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

    /**
     * Holder idiom: the nested class is initialised, and the instance created, on the first
     * getInstance call, and JVM class initialisation makes that creation happen once even across
     * threads.
     */
    private static class SingleTonHolder {
        private static CompanyTask sIns = new CompanyTask();
    }

    public static CompanyTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private CompanyTask() {
    }

    @Override
    protected void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        // Guards against a dispatcher that is not yet attached as well as a database that is not
        // yet open.
        DbHelper dbHelper = this.taskDispatcher != null ? this.taskDispatcher.getDbHelper() : null;
        if (dbHelper != null) {
            // The version read here is the starting point of the diff and is also what is reported
            // to handleSyncResult on both outcomes, not the timestamp the server returns.
            final long companyVersion = VersionHelper.getVersion(this.taskDispatcher.getDbHelper(), VersionHelper.ServiceType.COMPANY_VERSION);
            // The result list is ignored here; success or failure is all the dispatcher is told.
            diffCompanyInfo(companyVersion, new Callback<List<CompanyInfo>>() {
                public void onSuccess(List<CompanyInfo> list) {
                    CompanyTask.this.taskDispatcher.handleSyncResult(callback, CompanyTask.this, companyVersion, RceErrorCode.SUCCESS);
                }

                public void onFail(RceErrorCode errorCode) {
                    CompanyTask.this.taskDispatcher.handleSyncResult(callback, CompanyTask.this, companyVersion, errorCode);
                }
            });
            return;
        }
        // On this path handleSyncResult is not called, so the sync callback gets no result from
        // this task.
        SLog.e("Teams-Log", this.TAG, "onPrepareSyncData db is not init");
    }

    @Override
    protected int onSyncDataCount(UserType userType) {
        // Reports a count of 1 whatever the user type.
        return 1;
    }

    /**
     * Fetches the server's changes since the given version, applies them locally, and then
     * advances the stored version.
     */
    private void diffCompanyInfo(long version, final Callback<List<CompanyInfo>> callback) {
        String url = String.format(COMPANY_DIFF, new Object[]{Long.valueOf(version)});
        SLog.i("Teams-Log", this.TAG, "Load testing - COMPANY_DIFF - initial:" + url);
        // Returns before any request is made, so the callback gets neither success nor failure
        // when the database is absent.
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "diffCompanyInfo db is not init");
            return;
        }
        this.taskDispatcher.getHttpClientHelper().get(url, new Callback<InternalCompanyList>() {
            public void onSuccess(InternalCompanyList response) {
                SLog.i("Teams-Log", CompanyTask.this.TAG, "Load testing - COMPANY_DIFF - response - onSuccess.");
                List<CompanyInfo> companyInfoList = response.getData();
                // A null or empty change list skips the write but still falls through to the
                // version update below.
                if (companyInfoList != null && companyInfoList.size() > 0) {
                    CompanyTask.this.saveCompanyInfos(companyInfoList);
                    SLog.i("Teams-Log", CompanyTask.this.TAG, "Load testing - COMPANY_DIFF - storage - onFinish.");
                }
                // The response timestamp becomes the next diff's starting version, even when
                // nothing changed; it is written after the rows so a stored version follows the
                // data it covers.
                VersionHelper.setVersion(CompanyTask.this.taskDispatcher.getDbHelper(), VersionHelper.ServiceType.COMPANY_VERSION, response.getTimestamp());
                if (callback != null) {
                    callback.onSuccess(companyInfoList);
                }
            }

            // The stored version is left as it was, so the next sync asks again from the same
            // point.
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", CompanyTask.this.TAG, "Load testing - COMPANY_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Applies a batch of server records: rows with state 2 are deleted by uid, all others are
     * upserted; the two statements are compiled once and reused for each record.
     */
    private void saveCompanyInfos(List<CompanyInfo> companyInfoList) {
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "saveCompanyInfos db is not init");
            return;
        }
        // Nothing is written when the writable database is null, and the caller is not told.
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        if (db != null) {
            SQLiteStatement saveStmt = db.compileStatement("INSERT OR REPLACE INTO t_company (uid, name, full_name, address, version, portrait_url, email, phone, member_count, parent_id, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3, type, name_pinyin_initial, name_pinyin_full)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            SQLiteStatement updateStmt = db.compileStatement("DELETE FROM t_company WHERE uid = ?");
            // All deletes and upserts of the batch commit together when setTransactionSuccessful
            // and endTransaction run after the loop.
            db.beginTransaction();
            for (CompanyInfo organizationInfo : companyInfoList) {
                // state 2 marks a removed company
                if (organizationInfo.getState() == 2) {
                    // Clearing bindings before each record stops a previous record's uid from
                    // carrying over.
                    updateStmt.clearBindings();
                    updateStmt.bindString(1, organizationInfo.getId());
                    updateStmt.executeUpdateDelete();
                } else {
                    // Clearing here also matters for the optional columns below: a parameter left
                    // unbound after clearBindings is NULL, so an empty address or phone is stored
                    // as NULL instead of the previous record's value.
                    saveStmt.clearBindings();
                    saveStmt.bindString(1, organizationInfo.getId());
                    saveStmt.bindString(2, organizationInfo.getName());
                    saveStmt.bindString(3, organizationInfo.getFullName());
                    if (!TextUtils.isEmpty(organizationInfo.getAddress())) {
                        saveStmt.bindString(4, organizationInfo.getAddress());
                    }
                    saveStmt.bindLong(5, (long) organizationInfo.getVersion());
                    if (!TextUtils.isEmpty(organizationInfo.getPortraitUrl())) {
                        saveStmt.bindString(6, organizationInfo.getPortraitUrl());
                    }
                    if (!TextUtils.isEmpty(organizationInfo.getEmail())) {
                        saveStmt.bindString(7, organizationInfo.getEmail());
                    }
                    if (!TextUtils.isEmpty(organizationInfo.getPhone())) {
                        saveStmt.bindString(8, organizationInfo.getPhone());
                    }
                    saveStmt.bindLong(9, (long) organizationInfo.getMemberCount());
                    if (!TextUtils.isEmpty(organizationInfo.getParentId())) {
                        saveStmt.bindString(10, organizationInfo.getParentId());
                    }
                    if (!TextUtils.isEmpty(organizationInfo.getGroupId())) {
                        saveStmt.bindString(11, organizationInfo.getGroupId());
                    }
                    if (!TextUtils.isEmpty(organizationInfo.getGroupManagerId())) {
                        saveStmt.bindString(12, organizationInfo.getGroupManagerId());
                    }
                    saveStmt.bindLong(13, (long) organizationInfo.getLevel());
                    saveStmt.bindLong(14, (long) organizationInfo.getHidden());
                    saveStmt.bindLong(15, (long) organizationInfo.getExtra1());
                    saveStmt.bindLong(16, (long) organizationInfo.getExtra2());
                    if (!TextUtils.isEmpty(organizationInfo.getExtra3())) {
                        saveStmt.bindString(17, organizationInfo.getExtra3());
                    }
                    // The enum's integer value is stored; readers turn it back with
                    // CompanyType.getCompanyType.
                    saveStmt.bindLong(18, (long) organizationInfo.getCompanyType().getValue());
                    // The search columns use the server-supplied keyword strings when present and
                    // otherwise are derived from the name with SearchUtils, so search always has
                    // something to match against.
                    saveStmt.bindString(19, TextUtils.isEmpty(organizationInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(organizationInfo.getName()) : organizationInfo.getName_keyword_initial());
                    saveStmt.bindString(20, TextUtils.isEmpty(organizationInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(organizationInfo.getName()) : organizationInfo.getName_keyword_full());
                    // INSERT OR REPLACE deletes any row that conflicts on a unique key before
                    // inserting, so a record received again overwrites the stored one.
                    saveStmt.executeInsert();
                }
            }
            updateStmt.close();
            saveStmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Loads the companies whose uid is in the list, returned in the order of the ids given; ids
     * without a row are left out. A null or empty list gives null, while ids that match nothing
     * give an empty list.
     */
    private List<CompanyInfo> getCompanyInfosFromDb(List<String> parmUserIds) {
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "getCompanyInfosFromDb db is not init");
            return null;
        } else if (parmUserIds == null || parmUserIds.size() == 0) {
            return null;
        } else {
            List<CompanyInfo> list = new ArrayList();
            SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
            if (database == null) {
                return null;
            }
            int size = parmUserIds.size();
            // ids are bound twice: once for the IN list, once for the ORDER BY CASE
            String[] args = new String[size * 2];
            String inClause = "(";
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    inClause = inClause + ",";
                }
                inClause = inClause + "?";
                // The first half of args feeds the IN placeholders and the second half the WHEN
                // placeholders, matching their order in the final SQL.
                args[i] = parmUserIds.get(i);
                args[size + i] = parmUserIds.get(i);
            }
            inClause = inClause + ")";
            String sql = "SELECT uid, name, full_name, address, version, portrait_url, email, phone, member_count, parent_id, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3, type  FROM t_company where uid IN" + inClause;
            // keep the order of the given ids
            String orderByClause = " ORDER BY CASE uid \n";
            // A duplicated id yields one row, since IN matches each row once, and CASE ranks it by
            // its first WHEN.
            for (int i = 0; i < size; i++) {
                orderByClause = orderByClause + "WHEN ? THEN " + (i + 1) + "\n";
            }
            Cursor cursor = database.rawQuery(sql + (orderByClause + "END"), args);
            while (cursor.moveToNext()) {
                CompanyInfo organizationInfo = new CompanyInfo();
                organizationInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                organizationInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                organizationInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
                organizationInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                organizationInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                organizationInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                organizationInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                organizationInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                organizationInfo.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
                organizationInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
                organizationInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                organizationInfo.setGroupManagerId(cursor.getString(cursor.getColumnIndex("group_manager_id")));
                organizationInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                organizationInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")));
                organizationInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                organizationInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                organizationInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                organizationInfo.setCompanyType(CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("type"))));
                list.add(organizationInfo);
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Answers from the local table when the company is there; otherwise asks the server, which
     * also stores the result so later calls are served locally. The lookup runs on the work
     * handler, not the caller's thread.
     */
    public void getCompanyInfo(final String companyId, final SimpleResultCallback<CompanyInfo> callback) {
        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                CompanyInfo organizationInfo = CompanyTask.this.getCompanyInfoFromDb(companyId);
                // An empty or null id also reaches the server call, since getCompanyInfoFromDb
                // returns null for it.
                if (organizationInfo == null) {
                    CompanyTask.this.getCompanyInfoFromServer(companyId, callback);
                } else if (callback != null) {
                    callback.onSuccess(organizationInfo);
                }
            }
        });
    }

    /**
     * Fetches one company by id, stores it through saveCompanyInfos, then passes it on.
     */
    public void getCompanyInfoFromServer(String companyId, final Callback<CompanyInfo> callback) {
        // No request is made and the callback is not called when the database is absent.
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "getCompanyInfoFromServer db is not init");
            return;
        }
        this.taskDispatcher.getHttpClientHelper().get(String.format(COMPANY_INFO, new Object[]{companyId}), new Callback<CompanyInfo>() {
            public void onSuccess(CompanyInfo response) {
                List<CompanyInfo> companyInfoList = new ArrayList();
                // Wrapped in a list so the batch writer can be reused; a record with state 2 is
                // deleted instead of stored.
                companyInfoList.add(response);
                CompanyTask.this.saveCompanyInfos(companyInfoList);
                if (callback != null) {
                    callback.onSuccess(response);
                }
                // The company version is set to this record's version, and only after the callback
                // has run.
                VersionHelper.setVersion(CompanyTask.this.taskDispatcher.getDbHelper(), VersionHelper.ServiceType.COMPANY_VERSION, response.getVersion());
            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Returns the single row with this uid, or null when there is no such row, the id is empty or
     * no database is available.
     */
    public CompanyInfo getCompanyInfoFromDb(String companyId) {
        DbHelper dbHelper = this.taskDispatcher.getDbHelper();
        if (dbHelper == null || TextUtils.isEmpty(companyId)) {
            SLog.e("Teams-Log", this.TAG, "getCompanyInfoFromDb db is not init");
            return null;
        }
        SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return null;
        }
        Cursor cursor = database.rawQuery("SELECT uid, name, full_name, address, version, portrait_url, email, phone, member_count, parent_id, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3, type  FROM t_company where uid = ?", new String[]{companyId});
        CompanyInfo organizationInfo = null;
        if (cursor.moveToFirst()) {
            organizationInfo = new CompanyInfo();
            organizationInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            organizationInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            organizationInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
            organizationInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            organizationInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            organizationInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            organizationInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            organizationInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            organizationInfo.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
            organizationInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
            organizationInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
            organizationInfo.setGroupManagerId(cursor.getString(cursor.getColumnIndex("group_manager_id")));
            organizationInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
            organizationInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")));
            organizationInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            organizationInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            organizationInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            organizationInfo.setCompanyType(CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("type"))));
        }
        cursor.close();
        return organizationInfo;
    }

    /**
     * Looks a company up by group_id; if several rows share the group id, only the first row the
     * cursor returns is used.
     */
    public CompanyInfo getCompanyInfoByGroupFromDb(String groupId) {
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "getCompanyInfoByGroupFromDb db is not init");
            return null;
        }
        SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return null;
        }
        Cursor cursor = database.rawQuery("SELECT uid, name, full_name, address, version, portrait_url, email, phone, member_count, parent_id, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3, type  FROM t_company where group_id = ?", new String[]{groupId});
        CompanyInfo organizationInfo = null;
        if (cursor.moveToFirst()) {
            organizationInfo = new CompanyInfo();
            organizationInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            organizationInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            organizationInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
            organizationInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            organizationInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            organizationInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            organizationInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            organizationInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            organizationInfo.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
            organizationInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
            organizationInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
            organizationInfo.setGroupManagerId(cursor.getString(cursor.getColumnIndex("group_manager_id")));
            organizationInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
            organizationInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")));
            organizationInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            organizationInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            organizationInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            organizationInfo.setCompanyType(CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("type"))));
        }
        cursor.close();
        return organizationInfo;
    }

    /**
     * Runs the synchronous lookup on the work handler and delivers its result, which may be null,
     * through onSuccess; there is no failure path.
     */
    public void getStaffCompanyInfos(final String userId, final SimpleResultCallback<List<CompanyInfo>> callback) {
        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                callback.onSuccess(CompanyTask.this.getStaffCompanyInfos(userId));
            }
        });
    }

    /**
     * Collects the companies the user belongs to: the path of each membership row with type 0 is
     * turned into a company id, then those ids are loaded in the same order.
     */
    public List<CompanyInfo> getStaffCompanyInfos(String userId) {
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "getStaffCompanyInfos db is not init");
            return null;
        }
        SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return null;
        }
        Cursor cursor = database.rawQuery("select path from t_organization_member where type = 0 and member_id = ?", new String[]{userId});
        List<String> companyIds = new ArrayList();
        while (cursor.moveToNext()) {
            // A path that getCompanyId cannot cut apart throws StringIndexOutOfBoundsException; it
            // is logged and that membership is skipped, so one bad path does not lose the others.
            try {
                companyIds.add(getCompanyId(cursor.getString(0)));
            } catch (StringIndexOutOfBoundsException e) {
                SLog.e("Teams-Log", this.TAG, e.toString());
            }
        }
        cursor.close();
        // When no membership row yields an id, the list is empty and getCompanyInfosFromDb returns
        // null, not an empty list.
        return getInstance().getCompanyInfosFromDb(companyIds);
    }

    /**
     * Pulls a company id out of a path made of segments joined by ";;;", each segment being a
     * number and an id joined by ";;". With more than one segment, the number in the second
     * segment picks the source: equal to the department value, the first segment holds the
     * company; otherwise the second does.
     */
    private String getCompanyId(String path) {
        String companyId;
        String[] pathInfo = path.split(";;;");
        if (pathInfo.length > 1) {
            String str = pathInfo[1];
            // A second segment with no ";;" makes indexOf return -1 and substring(0, -1) throw
            // StringIndexOutOfBoundsException, which the caller catches.
            if (Integer.parseInt(str.substring(0, str.indexOf(";;"))) == OrganizationType.DEPARTMENT.getValue()) {
                companyId = pathInfo[0];
            } else {
                companyId = pathInfo[1];
            }
        } else if (pathInfo.length > 0) {
            // A path with no ";;;" is a single segment and is used as is.
            companyId = pathInfo[0];
        } else {
            // Reached only when split returns no pieces, as for a path made only of separators.
            companyId = "";
        }
        // Keeps the text after the first ";;"; for "3;;c7" this gives "c7". With no ";;", indexOf
        // gives -1, so one leading character is dropped, and on "" substring(1) throws
        // StringIndexOutOfBoundsException.
        return companyId.substring(companyId.indexOf(";;") + 2);
    }

    /**
     * Posts the root-company query to the work handler and hands back its list, which is empty
     * rather than null when nothing is found.
     */
    public void getAllRootCompaniesFromDb(final SimpleResultCallback<List<CompanyInfo>> callback) {
        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                List<CompanyInfo> companyInfoList = CompanyTask.this.getAllRootCompaniesFromDb();
                if (callback != null) {
                    callback.onSuccess(companyInfoList);
                }
            }
        });
    }

    /**
     * Returns companies with no parent plus every independent company, each tagged with its stored
     * type.
     */
    public List<CompanyInfo> getAllRootCompaniesFromDb() {
        List<CompanyInfo> list = new ArrayList();
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "getAllRootCompaniesFromDb db is not init");
            return list;
        }
        SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return list;
        }
        // The left join attaches membership rows by company uid, so a company with several
        // matching rows appears once per row, and one with none still appears with a NULL dorder.
        // SQLite sorts NULL first in ascending order, so those come before ordered ones, with type
        // as the tie-breaker.
        Cursor cursor = database.rawQuery("SELECT uid, name, full_name, address, version, portrait_url, email, phone, member_count, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3, t_company.parent_id as parent_id, t_company.type as type, t_organization_member.dorder FROM t_company left join t_organization_member ON t_company.uid = t_organization_member.member_id where t_company.parent_id is null OR t_company.type = ? order by t_organization_member.dorder, type", new String[]{String.valueOf(CompanyType.INDEPENDENT.getValue())});
        while (cursor.moveToNext()) {
            CompanyInfo organizationInfo = new CompanyInfo();
            organizationInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            organizationInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            organizationInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            organizationInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            organizationInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            organizationInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            organizationInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            organizationInfo.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
            organizationInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
            organizationInfo.setGroupManagerId(cursor.getString(cursor.getColumnIndex("group_manager_id")));
            organizationInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
            organizationInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")));
            organizationInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            organizationInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            organizationInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            organizationInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
            organizationInfo.setCompanyType(CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("type"))));
            list.add(organizationInfo);
        }
        cursor.close();
        return list;
    }

    /**
     * Counts the search hits for a keyword, returning 0 for an empty keyword or when no database
     * is available; isCheckable switches to the count that skips companies with no members.
     */
    public int searchTotalCompanyFromDb(String keyword, final boolean isCheckable) {
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "searchCompanyFromDb db is not init");
            return 0;
        } else if (TextUtils.isEmpty(keyword)) {
            return 0;
        } else {
            // The escaped keyword is empty only when the input was, so the following check repeats
            // the one above.
            String searchableKeywork = escapeLikePattern(keyword);
            if (TextUtils.isEmpty(searchableKeywork)) {
                return 0;
            }
            SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
            if (database == null) {
                return 0;
            }
            String sql = !isCheckable ? SQL_TOTAL_SEARCH_COMPANY : SQL_TOTAL_SEARCH_NONZERO_COMPANY;
            sql = sql + " ORDER BY full ASC, uid ASC";
            Cursor cursor = database.rawQuery(sql, new String[]{searchableKeywork, searchableKeywork, searchableKeywork});
            // A count query always yields one row, so the value is read from the first row's first
            // column.
            cursor.moveToPosition(0);
            int count = (int) cursor.getLong(0);
            cursor.close();
            return count;
        }
    }

    /**
     * Searches companies by name or pinyin and returns one page of hits with their name match
     * range and organisation type. A pageSize of -1 returns every hit; otherwise LIMIT and OFFSET
     * apply, so pageSize 20 with pageOffset 40 gives hits 41 to 60 of the sorted list.
     */
    public List<SearchOrganizationInfo> searchCompanyFromDb(String keyword, final boolean isCheckable, int pageSize, int pageOffset) {
        List<SearchOrganizationInfo> companyList = new ArrayList();
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "searchCompanyFromDb db is not init");
            return companyList;
        } else if (TextUtils.isEmpty(keyword)) {
            return companyList;
        } else {
            String searchableKeywork = escapeLikePattern(keyword);
            if (TextUtils.isEmpty(searchableKeywork)) {
                return companyList;
            }
            SQLiteDatabase database = this.taskDispatcher.getDbHelper().getReadableDatabase();
            if (database == null) {
                return companyList;
            }
            String sql;
            String sql2;
            if (isCheckable) {
                sql = SQL_SEARCH_NONZERO_COMPANY;
            } else {
                sql = SQL_SEARCH_COMPANY;
            }
            // Sorting by pinyin and then uid gives a stable order, so consecutive pages neither
            // repeat nor skip rows.
            sql2 = sql + " ORDER BY full ASC, uid ASC";
            if (pageSize != -1) {
                sql2 = sql2 + " Limit " + pageSize + " Offset " + pageOffset;
            }
            Cursor cursor = database.rawQuery(sql2, new String[]{searchableKeywork, searchableKeywork, searchableKeywork});
            while (cursor.moveToNext()) {
                SearchOrganizationInfo companyInfo = new SearchOrganizationInfo();
                // Columns are read by position, so they must stay in the order of the SELECT list
                // in the search constants.
                companyInfo.setId(cursor.getString(0));
                String name = cursor.getString(1);
                companyInfo.setName(name);
                companyInfo.setCount(cursor.getInt(2));
                companyInfo.setPortraitUrl(cursor.getString(3));
                companyInfo.setNamePinYinFull(cursor.getString(4));
                if (name != null) {
                    // Highlighting uses the raw keyword, not the escaped one, because it is
                    // matched against the plain name; a keyword that hit only the pinyin columns
                    // may give no range, and then no match bounds are set.
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                    if (range != null) {
                        companyInfo.setNameMatchStart(range.getStart());
                        // The end stored is one past the end the range reports.
                        companyInfo.setNameMatchEnd(range.getEnd() + 1);
                    }
                }
                // Any stored type other than independent is shown as a normal company.
                if (CompanyType.getCompanyType(cursor.getInt(5)) == CompanyType.INDEPENDENT) {
                    companyInfo.setOrganizationType(OrganizationType.INDEPENDENT_COMPANY);
                } else {
                    companyInfo.setOrganizationType(OrganizationType.NORMAL_COMPANY);
                }
                companyList.add(companyInfo);
            }
            cursor.close();
            return companyList;
        }
    }

    /**
     * Returns the uids of companies whose member_count is 0, sorted and without duplicates because
     * a TreeSet is used; the set is empty when the database helper is absent or no company has
     * zero members.
     */
    public Set<String> getZeroMemberCompanySet() {
        Set<String> companySet = new TreeSet();
        if (this.taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", this.TAG, "getZeroMemberCompanySet db is not init");
            return companySet;
        }
        Cursor cursor = this.taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("SELECT uid FROM t_company WHERE member_count = 0", null);
        while (cursor.moveToNext()) {
            companySet.add(cursor.getString(0));
        }
        cursor.close();
        return companySet;
    }
}
