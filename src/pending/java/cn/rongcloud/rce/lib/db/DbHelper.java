/*
 * Declares a per-user local database: its table schema and the open helper that creates, upgrades
 * and hands out the connection. The constructor derives the file name from the user id. When the
 * SQLCipher library is on the classpath, it also migrates the file to encrypted form, using a
 * password supplied by the callback. onCreate runs a fixed list of table and index statements in
 * one transaction and then lets the callback add its own. onUpgrade runs the migration manager
 * (encrypted builds only), then the callback, then its own version steps. The writable database is
 * opened once and cached, and reads share it. A static helper escapes search keywords for SQL
 * literals and LIKE patterns.
 */
package cn.rongcloud.rce.lib.db;

import android.content.Context;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteOpenHelper;
import cn.rongcloud.rce.lib.db.migration.DbMigrationManager;
import cn.rongcloud.rce.lib.log.RceLog;

import java.io.IOException;

/**
 * Open helper for the adapter layer rather than the platform class directly, so one code path
 * serves both the plain and the encrypted database. The subclass chooses between them through
 * useAndroidSqLite and getCipherPassword.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to the base helper. onCreate must build the full schema for this
     * version, and onUpgrade's numbered branches must cover every step up to it. When raising it,
     * add both the new table to onCreate and a matching upgrade branch.
     */
    private final static int DB_VERSION = 34;
    /**
     * Only a suffix; the real file name is built by getDatabaseName, so two users never share a
     * file.
     */
    private final static String DB_NAME = "rce_db";// 本地：分配不同的用户使用不同的数据库名字

    /**
     * Cached connection filled on the first getWritableDatabase call and returned from then on; it
     * is never cleared in this class.
     */
    private SQLiteDatabase sqLiteDatabase;

    // org member visibility
    public static final String TABLE_NAME_ORGANIZATION_VISIBILITY = "t_organization_visibility";
    /**
     * Rows here link a company or department (parent_id, parent_type) to a member. parent_id and
     * member_id are a unique pair, so adding the same member under the same parent twice violates
     * the constraint.
     */
    public static final String TABLE_NAME_ORGANIZATION_MEMBER = "t_organization_member"; // 组织结构公司部门与成员关系表
    /**
     * path and dorder are stored as given. The unique(parent_id, member_id) pair lets one member
     * appear under several parents, but only once under each.
     */
    private static final String TABLE_ORGANIZATION_MEMBER = "" + "CREATE TABLE IF NOT EXISTS t_organization_member (\n"
            + "  `_id` INTEGER primary key autoincrement,\n" + "  `parent_id` VARCHAR(36) NOT NULL,\n"
            + "  `parent_type` TINYINT(4) NOT NULL DEFAULT 0,\n"
            + "  `type` TINYINT(4) NOT NULL DEFAULT 0,\n" + "  `member_id` VARCHAR(36) NULL DEFAULT NULL,\n"
            + "  `dorder` INTEGER NULL DEFAULT 0,\n" + "  `path`  VARCHAR(128) NULL DEFAULT NULL ,\n"
            + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `update_dt` INTEGER NOT NULL DEFAULT 0, \n"
            + "   `relation_type` INTEGER NOT NULL DEFAULT 0, \n" + "    unique(parent_id, member_id) " + "  );";
    /**
     * Indexes member_id so lookups of a member's parents avoid scanning the table. IF NOT EXISTS
     * lets onCreate be re-run without error.
     */
    private static final String INDEX_ORGANIZATION_MEMBER = "CREATE INDEX IF NOT EXISTS `index_organization_member_id` "
            + "ON t_organization_member(`member_id`);";
    /**
     * Holds visibility entries keyed by id and type, with a parent and member_count. There is no
     * unique constraint, so duplicate rows are possible unless callers prevent them.
     */
    private static final String TABLE_ORGANIZATION_VISIBILITY = "" +
            "CREATE TABLE IF NOT EXISTS t_organization_visibility (\n"
            + "  `_id` INTEGER primary key autoincrement,\n" + "  `id` VARCHAR(36) NOT NULL,\n"
            + "  `type` INTEGER NOT NULL DEFAULT 0, \n" + "  `parent_id` VARCHAR(36) NOT NULL,\n"
            + "  `parent_type` INTEGER NOT NULL DEFAULT 0, \n" + "  `member_count` INTEGER NOT NULL DEFAULT 0 \n"
            + "  );";

    /**
     * Company rows are keyed by the unique uid; inserting an existing uid fails unless the caller
     * uses a conflict clause. int_p1, int_p2 and vchar_p3 are spare columns defaulting to 0, 0 and
     * NULL.
     */
    private static final String TABLE_COMPANY = "" + "CREATE TABLE IF NOT EXISTS  t_company (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(64) NULL DEFAULT NULL ,\n" + "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
            + "  `address` VARCHAR(128) NULL DEFAULT NULL ,\n" + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n" + "  `email` VARCHAR(64) NULL DEFAULT NULL,\n"
            + "  `phone` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n"
            + "  `parent_id` VARCHAR(36) NULL DEFAULT NULL ,\n" + "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `group_manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n" + "  `level` INTEGER NULL DEFAULT NULL, \n"
            + "  `hidden` INTEGER NULL DEFAULT NULL, \n" + "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
            + "  `type` INTEGER NOT NULL DEFAULT 0, \n" + "  `name_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
            + "  `name_pinyin_full` VARCHAR(256) DEFAULT NULL \n" + "  );";

    /**
     * Department rows are unique by uid. parent_id is NOT NULL with a default of 0, so a row
     * inserted without a parent gets 0 rather than NULL.
     */
    private static final String TABLE_DEPARTMENT = "" + "CREATE TABLE IF NOT EXISTS t_depart (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n"
            + "  `name` VARCHAR(16) NOT NULL ,\n" + "  `parent_id` VARCHAR(36) NOT NULL DEFAULT 0,\n"
            + "  `manager_id` VARCHAR(36) DEFAULT NULL ,\n" + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `depart_path` VARCHAR(128) NULL DEFAULT NULL ,\n" + "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
            + "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `member_count` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `version` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
            + "  `name_pinyin_initial` VARCHAR(160) NULL DEFAULT NULL, \n"
            + "  `name_pinyin_full` VARCHAR(256) NULL DEFAULT NULL \n" + "  );";

    /**
     * Staff table name, public so query code outside this class can refer to it.
     */
    public static final String TABLE_NAME_STAFF = "t_staff"; // 用户
    // 定义创建用户表字段
    private static final String TABLE_STAFF = "" + "CREATE TABLE IF NOT EXISTS t_staff (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `email` VARCHAR(64) NULL DEFAULT NULL,\n" + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
            + "  `mobile` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `tel` VARCHAR(16) NULL ,\n"
            + "  `alias` VARCHAR(16) NULL ,\n" + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n" + "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `duty` VARCHAR(16) NULL ,\n" + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `name_pinyin_initial` VARCHAR(160) NULL, \n" + "  `name_pinyin_full` VARCHAR(256) NULL, \n"
            + "  `alias_pinyin_initial` VARCHAR(160) NULL, \n" + "  `alias_pinyin_full` VARCHAR(256) NULL ,\n"
            + "  `supervisor_id` VARCHAR(36) NULL ,\n" + "  `user_type` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `supervisor_name` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `state` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `executive_level` INTEGER NOT NULL DEFAULT 0, \n" + "  `int_p1` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `int_p2` INTEGER NOT NULL DEFAULT 0, \n" + "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
            + "  `duty_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
            + "  `duty_pinyin_full` VARCHAR(256) DEFAULT NULL, \n" + "  `extra` TEXT NULL DEFAULT NULL, \n"
            + "  `staff_no` VARCHAR(36) DEFAULT NULL \n" + "  );";
    /**
     * Index on t_staff.uid. Unlike the other index, it has no IF NOT EXISTS clause, so running it
     * when the index already exists raises an error.
     */
    private static final String INDEX_STAFF = "CREATE INDEX `index_staff_uid` ON " + TABLE_NAME_STAFF + "(`uid`);";

    /**
     * Group membership rows: unique(group_id, staff_id) allows each staff member once per group.
     * mute_status defaults to 0, while status may be NULL.
     */
    public static final String TABLE_NAME_GROUP_MEMBER = "t_group_member"; // 群成员
    // 定义创建群成员表字段
    private static final String TABLE_GROUP_MEMBER = "" + "CREATE TABLE IF NOT EXISTS t_group_member (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `staff_id` VARCHAR(36) NULL DEFAULT NULL ,\n" + "  `gorder` INTEGER NULL DEFAULT 0 ,\n"
            + "  `galias` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `extra` TEXT NULL DEFAULT NULL, \n"
            + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `status` TINYINT(4) NULL DEFAULT NULL, \n" + "  `mute_status` TINYINT(2) NOT NULL DEFAULT 0, \n"
            + "   unique(group_id, staff_id) " + "  );";

    /**
     * In groups, max_count defaults to 10000 when an insert omits it. The mute, verify, status and
     * permission flags all default to 0.
     */
    public static final String TABLE_NAME_GROUP = "t_group";
    // 组表
    private static final String TABLE_GROUP = "" + "CREATE TABLE IF NOT EXISTS t_group (\n"
            + "  `_id` INTEGER primary key autoincrement,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n"
            + "  `name` VARCHAR(32) NULL DEFAULT NULL ,\n" + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `type` TINYINT(4) NULL DEFAULT NULL ,\n" + "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n" + "  `creator_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
            + "  `notice` TEXT NULL DEFAULT NULL ,\n" + "  `notice_update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n" + "  `max_count` INTEGER NOT NULL DEFAULT 10000,\n"
            + "  `company_id` VARCHAR(36) NULL ,\n" + "  `pinyin_initial` VARCHAR(160) NULL, \n"
            + "  `pinyin_full` VARCHAR(256) NULL, \n" + "  `version` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `is_mute` TINYINT(2) NOT NULL DEFAULT 0, \n" + "  `is_verify` TINYINT(2) NOT NULL DEFAULT 0, \n"
            + "  `group_status` TINYINT(2) NOT NULL DEFAULT 0, \n"
            + "  `permission_invite_member` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `permission_publish_notice` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

    /**
     * Friends are unique by uid, so each contact appears at most once. is_both_friend defaults to
     * 0 when not supplied.
     */
    public static final String TABLE_NAME_FRIENDS = "t_friends";
    // 好友列表
    private static final String TABLE_FRIENDS = "" + "CREATE TABLE IF NOT EXISTS t_friends(\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "   `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
            + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `forder` INTEGER NULL DEFAULT 0 ,\n" + "  `is_both_friend` INTEGER NOT NULL DEFAULT 0 " + "   );";

    /**
     * Friend requests are unique by uid, not by requestId, so a new request from the same uid
     * conflicts with the stored one.
     */
    public static final String TABLE_NAME_FRIEND_REQUEST = "t_friend_request";
    /**
     * state and read_state default to 0, so a newly inserted request starts with both at 0 unless
     * the caller sets them.
     */
    private static final String TABLE_FRIEND_REQUEST = "" + "CREATE TABLE IF NOT EXISTS t_friend_request(\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
            + "  `requestId` VARCHAR(36) NULL DEFAULT NULL,\n" + "  `content` VARCHAR(128) NULL DEFAULT NULL,\n"
            + "  `state` INTEGER NOT NULL DEFAULT 0, \n" + "  `read_state` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" + "   );";

    /**
     * Each group_id may be stored only once.
     */
    public static final String TABLE_NAME_FAV_GROUP = "t_fav_group"; // 群聊列表
    /**
     * Only the group id and two timestamps are kept; group details are read from t_group.
     */
    private static final String TABLE_FAV_GROUP = "" + "CREATE TABLE IF NOT EXISTS t_fav_group (\n"
            + "  `_id` INTEGER primary key autoincrement,\n"
            + "  `group_id` VARCHAR(36) NOT NULL UNIQUE,\n" + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `update_dt` INTEGER NOT NULL DEFAULT 0 " + "  );";

    /**
     * Each contact_id may be stored only once.
     */
    public static final String TABLE_NAME_FAV_CONTACT = "t_fav_contact"; // 常用联系人列表
    /**
     * Holds only the contact id and timestamps; the contact details live in other tables.
     */
    private static final String TABLE_FAV_CONTACT = "" + "CREATE TABLE IF NOT EXISTS t_fav_contact (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n"
            + "  `contact_id` VARCHAR(36) NOT NULL UNIQUE,\n" + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" + "   );";

    /**
     * One version number per serviceType; the unique constraint keeps one row per type.
     */
    public static final String TABLE_NAME_VERSION = "t_version";
    // 各服务类型的版本号
    private static final String TABLE_VERSION = "" + "CREATE TABLE IF NOT EXISTS t_version (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `serviceType` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `version` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

    /**
     * Conversation settings are keyed by the pair (cid, type), so the same cid can have separate
     * rows for different types. top and dnd default to 0.
     */
    public static final String TABLE_NAME_CONVERSATION = "t_conversation";
    // 会话表
    private static final String TABLE_CONVERSATION = "" + "CREATE TABLE IF NOT EXISTS t_conversation (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `cid` VARCHAR(36) NOT NULL, \n"
            + "  `type` INTEGER NOT NULL DEFAULT 0, \n" + "  `top` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `dnd` INTEGER NOT NULL DEFAULT 0, \n" + "  `bg` VARCHAR(256) NULL, \n" + "   unique(cid, type) "
            + "  );";

    /**
     * The pin message, inbox and outbox tables share one column layout. All three use the text uid
     * as primary key instead of an autoincrement _id.
     */
    public static final String TABLE_NAME_PIN_MESSAGE = "t_pin_message";

    // 子码消息
    private static final String TABLE_PIN_MESSAGE = "" + "CREATE TABLE IF NOT EXISTS t_pin_message (\n"
            + "  `uid` VARCHAR(36) primary key ,\n" + "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `title` VARCHAR(256) NULL ,\n" + "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
            + "  `content` TEXT NULL DEFAULT NULL ,\n" + "  `create_dt` INTEGER NULL DEFAULT 0,\n"
            + "  `send_dt` INTEGER NULL DEFAULT 0 ,\n" + "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
            + "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
            + "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
            + "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
            + "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n" + "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
            + "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
            + "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n" + "  );";

    /**
     * Same columns as t_pin_message; rows are unique by uid within this table only.
     */
    public static final String TABLE_NAME_PIN_INBOX = "t_pin_inbox";
    // 子码消息 收件箱
    private static final String TABLE_PIN_INBOX = "" + "CREATE TABLE IF NOT EXISTS t_pin_inbox (\n"
            + "  `uid` VARCHAR(36) primary key ,\n" + "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `title` VARCHAR(256) NULL,\n" + "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
            + "  `content` TEXT NULL DEFAULT NULL ,\n" + "  `create_dt` INTEGER NULL DEFAULT 0,\n"
            + "  `send_dt` INTEGER NULL DEFAULT 0 ,\n" + "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
            + "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
            + "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
            + "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
            + "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n" + "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
            + "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
            + "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n" + "  );";

    /**
     * Same columns as the other two pin tables; a uid present in the inbox may also appear here,
     * since the tables do not share a key.
     */
    public static final String TABLE_NAME_PIN_OUTBOX = "t_pin_outbox";
    // 子码消息 发件箱
    private static final String TABLE_PIN_OUTBOX = "" + "CREATE TABLE IF NOT EXISTS t_pin_outbox (\n"
            + "  `uid` VARCHAR(36) primary key ,\n" + "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `title` VARCHAR(256) NULL ,\n" + "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
            + "  `content` TEXT NULL DEFAULT NULL ,\n" + "  `create_dt` INTEGER NULL DEFAULT 0,\n"
            + "  `send_dt` INTEGER NULL DEFAULT 0 ,\n" + "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
            + "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
            + "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
            + "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
            + "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n" + "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
            + "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
            + "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n" + "  );";
    /**
     * Links users to pin messages; unique(user_id, pin_uid) allows one receiver row per user per
     * message. user_id itself may be NULL.
     */
    public static final String TABLE_NAME_PIN_RECEIVER = "t_pin_receiver";
    // 子码消息接收人
    private static final String TABLE_PIN_RECEIVER = "" + "CREATE TABLE IF NOT EXISTS t_pin_receiver (\n"
            + "  `user_id` VARCHAR(36) ,\n" + "  `pin_uid` VARCHAR(36) NOT NULL,\n"
            + "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n" + "  `confirm_dt` INTEGER NULL DEFAULT 0 ,\n"
            + "   unique(user_id, pin_uid) " + "  );";

    /**
     * Comments are keyed by uid and point at their message through pin_uid. A reply refers to its
     * parent comment through parent_comment_id, which is NULL for top-level comments.
     */
    public static final String TABLE_NAME_PIN_COMMENT = "t_pin_comment";
    // 子码消息评论
    private static final String TABLE_PIN_COMMENT = "" + "CREATE TABLE IF NOT EXISTS t_pin_comment (\n"
            + "  `uid` VARCHAR(36) primary key ,\n" + "  `user_id` VARCHAR(36) NOT NULL ,\n"
            + "  `pin_uid` VARCHAR(36) NOT NULL ,\n" + "  `parent_comment_id` VARCHAR(36) DEFAULT NULL ,\n"
            + "  `content` TEXT NULL DEFAULT NULL ,\n" + "  `create_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

    /**
     * Attachments are keyed by uid and grouped by pin_uid. The name, saved_name and url columns
     * allow up to 1000 characters.
     */
    public static final String TABLE_NAME_PIN_ATTACHMENT = "t_pin_attachment";
    // 子码消息附件
    private static final String TABLE_PIN_ATTACHMENT = "" + "CREATE TABLE IF NOT EXISTS t_pin_attachment (\n"
            + "  `uid` VARCHAR(36) primary key ,\n" + "  `pin_uid` VARCHAR(36) NOT NULL ,\n"
            + "  `name` VARCHAR(1000) NULL ,\n" + "  `saved_name` VARCHAR(1000) NULL ,\n"
            + "  `mime_type` VARCHAR(256) NULL ,\n" + "  `size` BIGINT(20) NULL DEFAULT NULL ,\n"
            + "  `url` VARCHAR(1000) NULL ,\n" + "  `create_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

    /**
     * One call log per unique uid. detail_id is a plain INTEGER with no foreign key, so the link
     * to t_call_log_detail is kept only by callers.
     */
    public static final String TABLE_NAME_CALL_LOG = "t_call_log";
    // 音视频通话记录
    private static final String TABLE_CALL_LOG = "" + "CREATE TABLE IF NOT EXISTS t_call_log (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR NOT NULL UNIQUE,\n"
            + "  `initiator` VARCHAR(36) DEFAULT NULL,\n" + "  `participant_ids` VARCHAR DEFAULT NULL,\n"
            + "  `participant_numbers` VARCHAR DEFAULT NULL,\n" + "  `portrait_url` VARCHAR(256) DEFAULT NULL ,\n"
            + "  `detail_id` INTEGER \n" + "  );";

    /**
     * uid is not UNIQUE here, so several detail rows may share one uid. call_type, call_status,
     * start_time and duration default to 0.
     */
    public static final String TABLE_NAME_CALL_LOG_DETAIL = "t_call_log_detail";
    // 音视频通话记录详情
    private static final String TABLE_CALL_LOG_DETAIL = "" + "CREATE TABLE IF NOT EXISTS t_call_log_detail (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR NOT NULL, \n"
            + "  `call_type`  INTEGER NOT NULL DEFAULT 0 ,\n" + "  `call_status`  INTEGER NOT NULL DEFAULT 0 ,\n"
            + "  `start_time` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `duration` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

    // 设置表
    public static final String TABLE_NAME_SETTING = "t_setting";
    /**
     * Key-value settings: setting_type is unique, so each setting has one row, with a value and an
     * optional extra.
     */
    private static final String TABLE_SETTING = "" + "CREATE TABLE IF NOT EXISTS t_setting (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `setting_type` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `value` VARCHAR DEFAULT NULL,\n" + "  `extra` VARCHAR DEFAULT NULL \n" + "  );";

    /**
     * Robot table name.
     */
    public static final String TABLE_NAME_ROBOT = "t_robot";// 机器人相关

    /**
     * Robots are unique by uid; user_type defaults to 0.
     */
    private static final String TABLE_ROBOT = "" + "CREATE TABLE IF NOT EXISTS t_robot (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `name_pinyin_initial` VARCHAR(160) NULL, \n"
            + "  `name_pinyin_full` VARCHAR(256) NULL, \n" + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
            + "  `user_type` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

    /**
     * Search history table name.
     */
    public static final String TABLE_NAME_SEARCH_HISTORY_RECORD = "t_search_record";// 搜索历史记录
    /**
     * Keywords are unique, so recording the same keyword again conflicts with the existing row.
     * create_time defaults to 0.
     */
    private static final String TABLE_SEARCH_HISTORY_RECORD = "" + "CREATE TABLE IF NOT EXISTS t_search_record (\n"
            + "  'key_word' VARCHAR(256) UNIQUE,\n" + "  'create_time' INTEGER NOT NULL DEFAULT 0\n" + "  );";

    // 已删除用户
    public static final String TABLE_NAME_DEL_USER = "t_deleted_user";

    /**
     * Keeps the name and portraits of removed users by uid, so they can still be shown after
     * removal from t_staff.
     */
    private static final String TABLE_DEL_USER = "" + "CREATE TABLE IF NOT EXISTS t_deleted_user (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
            + "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL \n" + "  );";

    /**
     * Public service accounts table name.
     */
    public static final String TABLE_NAME_PUBLIC_SERVICE = "t_public_service";
    /**
     * Services are unique by uid; type defaults to 2 and state to 0 when an insert omits them.
     */
    private static final String TABLE_PUBLIC_SERVICE = "" + "CREATE TABLE IF NOT EXISTS t_public_service (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n" + "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
            + "  `description` VARCHAR DEFAULT NULL, \n" + "  `state` INTEGER NOT NULL DEFAULT 0, \n"
            + "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n" + "  `update_dt` INTEGER NOT NULL DEFAULT 0 , \n"
            + "  `type` INTEGER NOT NULL DEFAULT 2, \n" + "  `home_page_url` VARCHAR(256) NULL DEFAULT NULL, \n"
            + "  `name_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
            + "  `name_pinyin_full` VARCHAR(256) DEFAULT NULL \n" + "  );";

    /**
     * Menu table for public services.
     */
    public static final String TABLE_NAME_PUBLIC_SERVICE_MENU = "t_public_service_menu";
    /**
     * One menu row per service uid. menu_enable and input_enable default to 1, so both are on
     * unless a row sets them to 0.
     */
    private static final String TABLE_PUBLIC_SERVICE_MENU = "" + "CREATE TABLE IF NOT EXISTS t_public_service_menu (\n"
            + "  `_id` INTEGER primary key autoincrement ,\n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `menu` VARCHAR DEFAULT NULL, \n" + "  `menu_enable` TINYINT(2) NOT NULL DEFAULT 1, \n"
            + "  `input_enable` TINYINT(2) NOT NULL DEFAULT 1, \n"
            + "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

    /**
     * Favorites table name.
     */
    public static final String TABLE_NAME_FAVORITES = "t_favorites";
    /**
     * Favorites are unique by uid. publish_id, target_id, content_id and source_type are NOT NULL,
     * so inserts must supply all four.
     */
    private static final String TABLE_FAVORITES = "" + "CREATE TABLE IF NOT EXISTS t_favorites (\n"
            + "  `_id` INTEGER primary key autoincrement , \n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
            + "  `publish_id` VARCHAR(36) NOT NULL, \n" + "  `target_id` VARCHAR(36) NOT NULL, \n"
            + "  `content_id` VARCHAR(36) NOT NULL, \n" + "  `content` TEXT NULL DEFAULT NULL, \n"
            + "  `search_content` TEXT NULL DEFAULT NULL, \n" + "  `scope` VARCHAR(36), \n"
            + "  `type` VARCHAR(36) NULL DEFAULT NULL, \n" + "  `source_type` INTEGER NOT NULL, \n"
            + "  `create_dt` INTEGER NULL DEFAULT 0, \n" + "  `update_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

    /**
     * Emotion favorites table name.
     */
    public static final String TABLE_NAME_FAVORITES_EMOTION = "t_favorites_emotion";
    /**
     * Same columns as t_favorites plus emotion_id. onUpgrade keeps its own copy of this statement,
     * so a change here must be made there too, or upgraded and new databases will differ.
     */
    private static final String TABLE_FAVORITES_EMOTION = "" + "CREATE TABLE IF NOT EXISTS t_favorites_emotion (\n"
            + "  `_id` INTEGER primary key autoincrement , \n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
            + "  `publish_id` VARCHAR(36) NOT NULL, \n" + "  `target_id` VARCHAR(36) NOT NULL, \n"
            + "  `content_id` VARCHAR(36) NOT NULL, \n" + "  `content` TEXT NULL DEFAULT NULL, \n"
            + "  `search_content` TEXT NULL DEFAULT NULL, \n" + "  `scope` VARCHAR(36), \n"
            + "  `type` VARCHAR(36) NULL DEFAULT NULL, \n" + "  `source_type` INTEGER NOT NULL, \n"
            + "  `create_dt` INTEGER NULL DEFAULT 0, \n" + "  `update_dt` INTEGER NULL DEFAULT 0, \n"
            + "  `emotion_id` LONG NULL DEFAULT 0 \n" + "  );";

    /**
     * Notification status table name.
     */
    public static final String TABLE_NAME_APP_NOTIFICATION_STATUS = "t_app_notification_status";
    /**
     * Rows are unique by unique_id. status defaults to 2 and sent_time to 0. uid, app_sign,
     * app_name and version are NOT NULL.
     */
    private static final String TABLE_APP_NOTIFICATION_STATUS = "" + "CREATE TABLE IF NOT EXISTS t_app_notification_status (\n"
            + "  `_id` INTEGER primary key autoincrement,\n" + "  `unique_id` VARCHAR(36) NOT NULL UNIQUE,\n"
            + "  `uid` VARCHAR(36) NOT NULL,\n" + "  `app_sign` VARCHAR(36) NOT NULL,\n"
            + "  `app_name` VARCHAR(36) NOT NULL, \n" + "  `status` INTEGER NOT NULL DEFAULT 2, \n"
            + "  `version` VARCHAR(36) NOT NULL,\n" + "  `sent_time` LONG NOT NULL DEFAULT 0\n" + "  );";

    /**
     * User id passed to the constructor, returned by getCurrentDbUserId.
     */
    private String dbUserId;
    /**
     * Optional hooks for extra create and upgrade work and for the cipher password; every use
     * checks it for null.
     */
    private DbHelperCallback dbHelperCallback;

    /**
     * Builds the helper for one user's database file and, in encrypted builds, migrates that file
     * to the cipher format.
     */
    public DbHelper(Context context, String uid, DbHelperCallback dbHelperCallback) {
        // The file name comes from getDatabaseName; for uid "u1" it is "u1_rce_db". A null uid
        // yields "null_rce_db" by string concatenation.
        super(context, getDatabaseName(uid), DB_VERSION);
        // The callback is assigned before getCipherPassword is called below, so the migration uses
        // the callback's password rather than the fallback.
        this.dbHelperCallback = dbHelperCallback;
        this.dbUserId = uid;
        // Migration is attempted only when the SQLCipher class can be loaded.
        if (!useAndroidSqLite()) {
            try {
                // getDatabaseName is called again here, producing the same name that was passed to
                // the base constructor.
                migrationToCipher(context, getDatabaseName(uid), getCipherPassword());
            } catch (IOException e) {
                // An IOException is only logged, so construction still completes and the helper
                // goes on with the file as it stands.
                RceLog.e("SQLiteOpenHelper", e.toString());
            }
        }
    }

    /**
     * Runs on a new database and builds the whole current schema in one transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        RceLog.d(DB_NAME, "onCreate : " + DB_VERSION);
        // Wrapping all statements in one transaction lets them commit together.
        db.beginTransaction();
        db.execSQL(TABLE_COMPANY);
        db.execSQL(TABLE_DEPARTMENT);
        db.execSQL(TABLE_ORGANIZATION_MEMBER);
        // The index must follow its table's creation, since it refers to t_organization_member.
        db.execSQL(INDEX_ORGANIZATION_MEMBER);
        db.execSQL(TABLE_GROUP);
        db.execSQL(TABLE_STAFF);
        db.execSQL(TABLE_GROUP_MEMBER);
        db.execSQL(TABLE_FAV_GROUP);
        db.execSQL(TABLE_FAV_CONTACT);
        db.execSQL(TABLE_VERSION);
        db.execSQL(TABLE_CONVERSATION);
        db.execSQL(TABLE_PIN_MESSAGE);
        db.execSQL(TABLE_PIN_INBOX);
        db.execSQL(TABLE_PIN_OUTBOX);
        db.execSQL(TABLE_PIN_RECEIVER);
        db.execSQL(TABLE_PIN_COMMENT);
        db.execSQL(TABLE_PIN_ATTACHMENT);
        db.execSQL(TABLE_FRIEND_REQUEST);
        db.execSQL(TABLE_FRIENDS);
        db.execSQL(TABLE_CALL_LOG);
        db.execSQL(TABLE_CALL_LOG_DETAIL);
        db.execSQL(TABLE_SETTING);
        db.execSQL(TABLE_ROBOT);
        db.execSQL(TABLE_SEARCH_HISTORY_RECORD);
        db.execSQL(TABLE_DEL_USER);
        db.execSQL(TABLE_PUBLIC_SERVICE);
        db.execSQL(TABLE_PUBLIC_SERVICE_MENU);
        db.execSQL(TABLE_FAVORITES);
        db.execSQL(TABLE_FAVORITES_EMOTION);
        db.execSQL(TABLE_ORGANIZATION_VISIBILITY);
        db.execSQL(TABLE_APP_NOTIFICATION_STATUS);
        // The callback runs inside the same transaction, so its tables commit together with the
        // ones above.
        if (dbHelperCallback != null) {
            dbHelperCallback.onCreate(db);
        }
        // Marked successful only after every statement above has run; endTransaction then commits.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Brings an existing database to the new version inside one transaction. Steps run in this
     * order: migration manager, then callback, then this class's own table additions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RceLog.d(DB_NAME, "onUpgrade : " + oldVersion + " -> " + newVersion);

        db.beginTransaction();

        // Working copy of the old version, used by the branch tests below.
        int dbVersion = oldVersion;
        // The migration manager receives the full old and new versions and runs only in encrypted
        // builds.
        if (!useAndroidSqLite()) { // 仅当使用 sqlcipher 库对数据库加密才需要升级
            DbMigrationManager.onUpgrade(db, oldVersion, newVersion);
        }
        // The callback also sees the full version range and runs before this class's own steps.
        if (dbHelperCallback != null) {
            dbHelperCallback.onUpgrade(db, oldVersion, newVersion);
        }
        // The pre-increment makes the test check oldVersion + 1. From 32, dbVersion becomes 33 and
        // both new tables are created. From 33 it becomes 34, and only the notification table is
        // added. For any other old version, neither branch runs here.
        if (++dbVersion == 33) { //版本33 新增表 t_favorites_emotion
            // Local copy of the field's statement with the same text. CREATE TABLE IF NOT EXISTS
            // leaves an existing table untouched.
            final String TABLE_FAVORITES_EMOTION = "CREATE TABLE IF NOT EXISTS t_favorites_emotion (\n"
                    + "  `_id` INTEGER primary key autoincrement , \n" + "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
                    + "  `publish_id` VARCHAR(36) NOT NULL, \n" + "  `target_id` VARCHAR(36) NOT NULL, \n"
                    + "  `content_id` VARCHAR(36) NOT NULL, \n" + "  `content` TEXT NULL DEFAULT NULL, \n"
                    + "  `search_content` TEXT NULL DEFAULT NULL, \n" + "  `scope` VARCHAR(36), \n"
                    + "  `type` VARCHAR(36) NULL DEFAULT NULL, \n" + "  `source_type` INTEGER NOT NULL, \n"
                    + "  `create_dt` INTEGER NULL DEFAULT 0, \n" + "  `update_dt` INTEGER NULL DEFAULT 0, \n"
                    + "  `emotion_id` LONG NULL DEFAULT 0 \n" + "  );";
            db.execSQL(TABLE_FAVORITES_EMOTION);
            // An upgrade from 32 passes through 34 as well, so this branch also creates the
            // version 34 table.
            db.execSQL(TABLE_APP_NOTIFICATION_STATUS);
        } else if (dbVersion == 34) { // 版本34 新增表 t_app_notification_status
            // An upgrade from 33 needs only the table introduced at 34.
            db.execSQL(TABLE_APP_NOTIFICATION_STATUS);
        }

        // Commits every upgrade step together when endTransaction runs.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Supplies the key for the encrypted database, used by the constructor's migration and,
     * through the base class, when opening.
     */
    @Override
    protected String getCipherPassword() {
        // Asks the callback first; with no callback the value starts as null.
        String password = dbHelperCallback != null ? dbHelperCallback.onQueryPassword() : null;
        // Only null triggers the fixed fallback; any non-null string from the callback is used as
        // it is.
        if (password == null) { // callback 为 null 或者获得的密码为 null 时，使用普通密码
            password = "12315";
        }
        return password;
    }

    /**
     * Returns true for plain Android SQLite and false when the SQLCipher library is present.
     */
    @Override
    protected boolean useAndroidSqLite() {
        try {
            // Loading the SQLCipher helper class by name tests whether the library is bundled
            // without linking to it at compile time. The check repeats on every call.
            Class.forName("net.sqlcipher.database.SQLiteOpenHelper"); // 检查 SQLCipherLibrary类 是否加载到项目中
        } catch (ClassNotFoundException e) {
            // A missing class means the app runs on plain SQLite.
            return true;
        }
        return false;
    }

    /**
     * Opens the database through the base class once and then always returns the cached instance.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // After the first successful open the field is non-null, so super is not called again.
        if (sqLiteDatabase == null) {
            sqLiteDatabase = super.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    /**
     * Reads share the writable connection, so readers and writers use the same instance.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * Escapes a keyword for use inside a quoted SQL string and a LIKE pattern that uses '/' as its
     * escape character. For "it's 50%_x" the result is "it''s 50/%/_x". A null keyword throws
     * NullPointerException on the first replace.
     */
    public static String sqliteEscape(String keyWord) {
        // Doubling a single quote keeps it literal inside a quoted SQL string.
        keyWord = keyWord.replace("'", "''");
        // The slash must be doubled before the steps below add their own slashes; otherwise "%"
        // would become "/%" and then "//%".
        keyWord = keyWord.replace("/", "//");
        // The brackets, percent sign and underscore below each get a '/' prefix, so a LIKE with
        // ESCAPE '/' matches them literally.
        keyWord = keyWord.replace("[", "/[");
        keyWord = keyWord.replace("]", "/]");
        keyWord = keyWord.replace("%", "/%");
        keyWord = keyWord.replace("_", "/_");
        return keyWord;
    }

    /**
     * Returns the uid given to the constructor, which may differ from the user now signed in.
     */
    public String getCurrentDbUserId(){
        return dbUserId;
    }

    /**
     * Prefixes the user id, so "abc" gives "abc_rce_db" and each user gets a separate file.
     */
    public static String getDatabaseName(String uid) {
        return uid + "_" + DB_NAME;
    }
}
