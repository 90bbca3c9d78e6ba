/*
 * Defines the tables of one user's local database and creates or upgrades them. Each table's
 * CREATE statement is held as a constant. For a new file, onCreate runs all of them in one
 * transaction. For an older file, onUpgrade, also in one transaction, first lets the cipher
 * migration manager and the optional callback act, then falls through a switch from the step after
 * the stored version to the newest. The file name comes from the user id, and the cipher key comes
 * from the app key plus that user id; the key is computed once and kept. One writable handle is
 * cached and shared by every caller.
 */
package io.rong.imkit.rcelib.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.MD5;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteOpenHelper;
import io.rong.imkit.rcelib.db.migration.DbMigrationManager;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.io.IOException;

/**
 * Database helper for the per-user database.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Used only as a log tag here; the actual file name is built per user by getDatabaseName, so
	 * one install can hold a separate database for each user id.
	 */
	private static final String DB_NAME = "rce_db";
	/**
	 * The highest case in onUpgrade is 55, equal to this value. If this number is raised for a
	 * schema change, onUpgrade needs a matching case that applies the change to databases already
	 * on disk; the CREATE constants only reach new files.
	 */
	private static final int DB_VERSION = 55;

	// //////////////////////////////////////////////////////// table name
	public static final String TABLE_NAME_DEPARTMENT = "t_depart";
	/**
	 * These name constants must match the literal names inside the CREATE strings below, most of
	 * which spell the table name out instead of using the constant. Renaming one without the other
	 * leaves upgrade steps altering a table the CREATE statements never made.
	 */
	public static final String TABLE_NAME_COMPANY = "t_company";
	public static final String TABLE_NAME_VERSION = "t_version";
	public static final String TABLE_NAME_ORGANIZATION_MEMBER = "t_organization_member";
	public static final String TABLE_NAME_GROUP = "t_group";
	public static final String TABLE_NAME_STAFF = "t_staff";
	public static final String TABLE_NAME_FAV_GROUP = "t_fav_group";
	public static final String TABLE_NAME_FAV_CONTACT = "t_fav_contact";
	public static final String TABLE_NAME_CONVERSATION = "t_conversation";
	public static final String TABLE_NAME_GROUP_MEMBER = "t_group_member";
	public static final String TABLE_NAME_PIN_INBOX = "t_pin_inbox";
	public static final String TABLE_NAME_PIN_OUTBOX = "t_pin_outbox";
	public static final String TABLE_NAME_PIN_RECEIVER = "t_pin_receiver";
	public static final String TABLE_NAME_PIN_ATTACHMENT = "t_pin_attachment";
	public static final String TABLE_NAME_PIN_COMMENT = "t_pin_comment";
	public static final String TABLE_NAME_FRIENDS = "t_friends";
	public static final String TABLE_NAME_FRIEND_REQUEST = "t_friend_request";
	public static final String TABLE_NAME_CALL_LOG = "t_call_log";
	public static final String TABLE_NAME_CALL_LOG_DETAIL = "t_call_log_detail";
	public static final String TABLE_NAME_SETTING = "t_setting";
	public static final String TABLE_NAME_PIN_MESSAGE = "t_pin_message";
	public static final String TABLE_NAME_SEARCH_HISTORY_RECORD = "t_search_record";
	public static final String TABLE_NAME_ROBOT = "t_robot";
	public static final String TABLE_NAME_PUBLIC_SERVICE = "t_public_service";
	public static final String TABLE_NAME_PUBLIC_SERVICE_MENU = "t_public_service_menu";
	public static final String TABLE_NAME_DEL_USER = "t_deleted_user";
	public static final String TABLE_NAME_FAVORITES = "t_favorites";
	public static final String TABLE_NAME_FAVORITES_EMOTION = "t_favorites_emotion";
	public static final String TABLE_NAME_ORGANIZATION_VISIBILITY = "t_organization_visibility";
	public static final String TABLE_NAME_APP_NOTIFICATION_STATUS = "t_app_notification_status";
	public static final String TABLE_NAME_APP_NOTIFICATION_BUTTON_INFO_STATUS = "t_app_notification_button_info_status";
	public static final String TABLE_NAME_EMOTION_THEME = "t_emotion_theme";
	public static final String TABLE_NAME_EMOTION = "t_emotion";
	public static final String TABLE_NAME_LATER_DEAL_WITH = "t_later_deal_with";
	public static final String TABLE_NAME_DAILY_TASK = "t_daily_task";
	public static final String TABLE_NAME_PERSONAL_STATUS = "t_personal_status";
	public static final String TABLE_NAME_APP_RECEIPT_STATUS = "t_app_receipt_status";
	public static final String TABLE_NAME_CONVERSATION_STATUS = "t_conversation_status";
	public static final String TABLE_NAME_SPEECH_TO_TEXT = "t_speech_to_text";
	public static final String TABLE_NAME_INTELLIGENCE_ASSISTANT_AUTO_REPLY = "t_intelligence_assistant_auto_reply_evaluate";
	public static final String TABLE_NAME_REDPACKET_INFO = "t_red_packet_info";
	public static final String TABLE_NAME_PUBLIC_SERVICE_MESSAGE = "t_public_service_message";
	public static final String TABLE_NAME_PUBLIC_SERVICE_ARTICLE = "t_public_service_article";
	public static final String TABLE_NAME_PUBLIC_SERVICE_APP = "t_public_service_app";
	public static final String TABLE_NAME_PUBLIC_SERVICE_OWNER = "t_public_service_owner";
	public static final String TABLE_APP_ACTIVE_TIME = "t_app_active_time";
	public static final String TABLE_APP_USE_TOTAL_TIME = "t_app_use_total_time";
	public static final String TABLE_APP_USE_TIME = "t_app_use_time";
	public static final String TABLE_NAME_STAFF_PENDANT = "t_staff_pendant";

	// /////////////////////////////////////////////////////////////// table create
	private static final String TABLE_COMPANY = "CREATE TABLE IF NOT EXISTS "
			+ " t_company (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `name` VARCHAR(64) NULL DEFAULT NULL ,\n"
			+ "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
			+ "  `address` VARCHAR(128) NULL DEFAULT NULL ,\n"
			+ "  `version` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
			+ "  `email` VARCHAR(64) NULL DEFAULT NULL,\n"
			+ "  `phone` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n"
			+ "  `parent_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `group_manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `level` INTEGER NULL DEFAULT NULL, \n"
			+ "  `hidden` INTEGER NULL DEFAULT NULL, \n"
			+ "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
			+ "  `type` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `name_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
			+ "  `name_pinyin_full` VARCHAR(256) DEFAULT NULL \n" + "  );";

	/**
	 * parent_id is NOT NULL with a default of 0, so an insert that leaves it out still succeeds
	 * and stores 0 instead of failing.
	 */
	private static final String TABLE_DEPARTMENT = "CREATE TABLE IF NOT EXISTS "
			+ "t_depart (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n"
			+ "  `name` VARCHAR(16) NOT NULL ,\n"
			+ "  `parent_id` VARCHAR(36) NOT NULL DEFAULT 0,\n"
			+ "  `manager_id` VARCHAR(36) DEFAULT NULL ,\n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
			+ "  `depart_path` VARCHAR(128) NULL DEFAULT NULL ,\n"
			+ "  `full_name` VARCHAR(64) NULL DEFAULT NULL ,\n"
			+ "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `member_count` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `version` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `int_p1` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `int_p2` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
			+ "  `name_pinyin_initial` VARCHAR(160) NULL DEFAULT NULL, \n"
			+ "  `name_pinyin_full` VARCHAR(256) NULL DEFAULT NULL \n"
			+ "  );";

	/**
	 * unique(parent_id, member_id) lets one member appear under several parents, but only once
	 * under each. Inserting the same pair again breaks the constraint unless the insert uses a
	 * conflict clause.
	 */
	private static final String TABLE_ORGANIZATION_MEMBER = "CREATE TABLE IF NOT EXISTS "
			+ "t_organization_member (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `parent_id` VARCHAR(36) NOT NULL,\n"
			+ "  `parent_type` TINYINT(4) NOT NULL DEFAULT 0,\n"
			+ "  `type` TINYINT(4) NOT NULL DEFAULT 0,\n"
			+ "  `member_id` VARCHAR(36) NULL DEFAULT NULL,\n"
			+ "  `dorder` INTEGER NULL DEFAULT 0,\n"
			+ "  `path`  VARCHAR(128) NULL DEFAULT NULL ,\n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0, \n"
			+ "   `relation_type` INTEGER NOT NULL DEFAULT 0, \n"
			+ "    unique(parent_id, member_id)" + "   );";

	/**
	 * Indexes member_id because lookups go by member, while the unique constraint on the line
	 * above leads with parent_id and so cannot serve those lookups.
	 */
	private static final String INDEX_ORGANIZATION_MEMBER = "CREATE INDEX IF NOT EXISTS `index_organization_member_id` ON t_organization_member(`member_id`);";

	/**
	 * Upgrade steps 39 and 40 drop t_group and rebuild it from this string, so any column added
	 * here also reaches those databases, while rows in the old table are lost.
	 */
	private static final String TABLE_GROUP = "CREATE TABLE IF NOT EXISTS "
			+ "t_group (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE ,\n"
			+ "  `name` VARCHAR(32) NULL DEFAULT NULL ,\n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
			+ "  `type` TINYINT(4) NULL DEFAULT NULL ,\n"
			+ "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `manager_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `creator_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `notice` TEXT NULL DEFAULT NULL ,\n"
			+ "  `notice_update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `member_count` INTEGER  NOT NULL DEFAULT 0,\n"
			+ "  `max_count` INTEGER NOT NULL DEFAULT 10000,\n"
			+ "  `company_id` VARCHAR(36) NULL ,\n"
			+ "  `pinyin_initial` VARCHAR(160) NULL, \n"
			+ "  `pinyin_full` VARCHAR(256) NULL, \n"
			+ "  `version` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `is_mute` TINYINT(2) NOT NULL DEFAULT 0, \n"
			+ "  `is_verify` TINYINT(2) NOT NULL DEFAULT 0, \n"
			+ "  `group_status` TINYINT(2) NOT NULL DEFAULT 0, \n"
			+ "  `permission_invite_member` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `permission_publish_notice` INTEGER NOT NULL DEFAULT 0 \n"
			+ "  );";

	/**
	 * Step 39 of onUpgrade rebuilds t_staff from this string. Because it already holds the job_tag
	 * columns, steps 41 and 42 add them only for databases that skipped that rebuild.
	 */
	private static final String TABLE_STAFF = "CREATE TABLE IF NOT EXISTS "
			+ "t_staff (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `email` VARCHAR(64) NULL DEFAULT NULL,\n"
			+ "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `mobile` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `tel` VARCHAR(16) NULL ,\n"
			+ "  `alias` VARCHAR(16) NULL ,\n"
			+ "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
			+ "  `depart_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `company_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `duty` VARCHAR(16) NULL ,\n"
			+ "  `version` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `name_pinyin_initial` VARCHAR(160) NULL, \n"
			+ "  `name_pinyin_full` VARCHAR(256) NULL, \n"
			+ "  `alias_pinyin_initial` VARCHAR(160) NULL, \n"
			+ "  `alias_pinyin_full` VARCHAR(256) NULL ,\n"
			+ "  `supervisor_id` VARCHAR(36) NULL ,\n"
			+ "  `user_type` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `supervisor_name` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `state` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `executive_level` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `int_p1` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `int_p2` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `vchar_p3` VARCHAR(36) NULL DEFAULT NULL, \n"
			+ "  `duty_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
			+ "  `duty_pinyin_full` VARCHAR(256) DEFAULT NULL, \n"
			+ "  `extra` TEXT NULL DEFAULT NULL, \n"
			+ "  `staff_no` VARCHAR(36) DEFAULT NULL, \n"
			+ "  `job_tag` VARCHAR(200) DEFAULT NULL,\n"
			+ "  `job_tag_pinyin_initial` VARCHAR(160) NULL,\n"
			+ "  `job_tag_pinyin_full` VARCHAR(256) NULL \n" + "  );";

	/**
	 * Unlike the organization-member index, this statement has no IF NOT EXISTS, so running it a
	 * second time on the same file raises an error.
	 */
	private static final String INDEX_STAFF = "CREATE INDEX `index_staff_uid` ON t_staff(`uid`);";

	/**
	 * serviceType is UNIQUE, so the table holds at most one version number for each service type.
	 */
	private static final String TABLE_VERSION = "CREATE TABLE IF NOT EXISTS t_version (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `serviceType` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `version` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

	/**
	 * group_id is UNIQUE, so marking the same group twice cannot add a second row.
	 */
	private static final String TABLE_FAV_GROUP = "CREATE TABLE IF NOT EXISTS t_fav_group (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `group_id` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 " + "  );";

	/**
	 * contact_id is UNIQUE, so each contact appears at most once.
	 */
	private static final String TABLE_FAV_CONTACT = "CREATE TABLE IF NOT EXISTS t_fav_contact (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `contact_id` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" + "   );";

	/**
	 * A conversation is keyed by the pair (cid, type), so the same cid may hold separate rows for
	 * different types.
	 */
	private static final String TABLE_CONVERSATION = "CREATE TABLE IF NOT EXISTS t_conversation (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `cid` VARCHAR(36) NOT NULL, \n"
			+ "  `type` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `top` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `dnd` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `bg` VARCHAR(256) NULL, \n" + "   unique(cid, type) " + "  );";

	/**
	 * onUpgrade never rebuilds this table, so user_type, which is present here for new files, is
	 * added to older ones by the ALTER in step 43.
	 */
	private static final String TABLE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS t_group_member (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `group_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `staff_id` VARCHAR(36) NULL DEFAULT NULL ,\n"
			+ "  `gorder` INTEGER NULL DEFAULT 0 ,\n"
			+ "  `galias` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `status` TINYINT(4) NULL DEFAULT NULL, \n"
			+ "  `mute_status` TINYINT(2) NOT NULL DEFAULT 0, \n"
			+ "   `user_type` VARCHAR(20) NULL,\n"
			+ "   unique(group_id, staff_id) " + "  );";

	/**
	 * The pin message, inbox and outbox tables use the same column set and are keyed by the text
	 * uid instead of an autoincrement id. A column change usually has to be made in all three
	 * strings.
	 */
	private static final String TABLE_PIN_MESSAGE = "CREATE TABLE IF NOT EXISTS t_pin_message (\n"
			+ "  `uid` VARCHAR(36) primary key ,\n"
			+ "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `title` VARCHAR(256) NULL ,\n"
			+ "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
			+ "  `content` TEXT NULL DEFAULT NULL ,\n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0,\n"
			+ "  `send_dt` INTEGER NULL DEFAULT 0 ,\n"
			+ "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
			+ "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n"
			+ "  );";

	/**
	 * Same column set as t_pin_message; keep the three pin CREATE strings in step when changing
	 * columns.
	 */
	private static final String TABLE_PIN_INBOX = "CREATE TABLE IF NOT EXISTS t_pin_inbox (\n"
			+ "  `uid` VARCHAR(36) primary key ,\n"
			+ "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `title` VARCHAR(256) NULL,\n"
			+ "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
			+ "  `content` TEXT NULL DEFAULT NULL ,\n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0,\n"
			+ "  `send_dt` INTEGER NULL DEFAULT 0 ,\n"
			+ "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
			+ "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n"
			+ "  );";

	/**
	 * Same column set as t_pin_message and t_pin_inbox.
	 */
	private static final String TABLE_PIN_OUTBOX = "CREATE TABLE IF NOT EXISTS t_pin_outbox (\n"
			+ "  `uid` VARCHAR(36) primary key ,\n"
			+ "  `creator_uid` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `title` VARCHAR(256) NULL ,\n"
			+ "  `type` TINYINT(2) NULL DEFAULT 0 ,\n"
			+ "  `content` TEXT NULL DEFAULT NULL ,\n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0,\n"
			+ "  `send_dt` INTEGER NULL DEFAULT 0 ,\n"
			+ "  `confirm_dt` INTEGER NULL DEFAULT 0,\n"
			+ "  `delayed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `delayed_send_dt` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `delayed_sending_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `send_sms` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `un_read_comment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `comment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `attachment_count` INTEGER NULL DEFAULT NULL ,\n"
			+ "  `un_confirm_count` INTEGER NULL DEFAULT NULL \n"
			+ "  );";

	/**
	 * The unique pair (user_id, pin_uid) allows one receiver row per user for each pin. user_id
	 * may be null, and SQLite does not treat two nulls as equal under UNIQUE.
	 */
	private static final String TABLE_PIN_RECEIVER = "CREATE TABLE IF NOT EXISTS t_pin_receiver (\n"
			+ "  `user_id` VARCHAR(36) ,\n"
			+ "  `pin_uid` VARCHAR(36) NOT NULL,\n"
			+ "  `confirmed` TINYINT(2) NOT NULL DEFAULT NULL ,\n"
			+ "  `confirm_dt` INTEGER NULL DEFAULT 0 ,\n"
			+ "   unique(user_id, pin_uid) " + "  );";

	/**
	 * parent_comment_id is nullable; a null value marks a comment that is not a reply to another.
	 */
	private static final String TABLE_PIN_COMMENT = "CREATE TABLE IF NOT EXISTS t_pin_comment (\n"
			+ "  `uid` VARCHAR(36) primary key ,\n"
			+ "  `user_id` VARCHAR(36) NOT NULL ,\n"
			+ "  `pin_uid` VARCHAR(36) NOT NULL ,\n"
			+ "  `parent_comment_id` VARCHAR(36) DEFAULT NULL ,\n"
			+ "  `content` TEXT NULL DEFAULT NULL ,\n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

	// pin attachments
	private static final String TABLE_PIN_ATTACHMENT = "CREATE TABLE IF NOT EXISTS t_pin_attachment (\n"
			+ "  `uid` VARCHAR(36) primary key ,\n"
			+ "  `pin_uid` VARCHAR(36) NOT NULL ,\n"
			+ "  `name` VARCHAR(1000) NULL ,\n"
			+ "  `saved_name` VARCHAR(1000) NULL ,\n"
			+ "  `mime_type` VARCHAR(256) NULL ,\n"
			+ "  `size` BIGINT(20) NULL DEFAULT NULL ,\n"
			+ "  `url` VARCHAR(1000) NULL ,\n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

	/**
	 * uid is UNIQUE, so a second request row with the same uid breaks the constraint.
	 */
	private static final String TABLE_FRIEND_REQUEST = "CREATE TABLE IF NOT EXISTS t_friend_request(\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
			+ "  `requestId` VARCHAR(36) NULL DEFAULT NULL,\n"
			+ "  `content` VARCHAR(128) NULL DEFAULT NULL,\n"
			+ "  `state` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `read_state` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" + "   );";

	/**
	 * uid is UNIQUE, so each friend has at most one row.
	 */
	private static final String TABLE_FRIENDS = "CREATE TABLE IF NOT EXISTS t_friends(\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "   `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `forder` INTEGER NULL DEFAULT 0 ,\n"
			+ "  `is_both_friend` INTEGER NOT NULL DEFAULT 0 " + "   );";

	/**
	 * uid is UNIQUE here. The detail table below has no such constraint, so one call log uid can
	 * have many detail rows.
	 */
	private static final String TABLE_CALL_LOG = "CREATE TABLE IF NOT EXISTS t_call_log (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR NOT NULL UNIQUE,\n"
			+ "  `initiator` VARCHAR(36) DEFAULT NULL,\n"
			+ "  `participant_ids` VARCHAR DEFAULT NULL,\n"
			+ "  `participant_numbers` VARCHAR DEFAULT NULL,\n"
			+ "  `portrait_url` VARCHAR(256) DEFAULT NULL ,\n"
			+ "  `detail_id` INTEGER \n" + "  );";

	/**
	 * uid is NOT NULL but not unique, so several detail entries can share one uid.
	 */
	private static final String TABLE_CALL_LOG_DETAIL = "CREATE TABLE IF NOT EXISTS t_call_log_detail (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR NOT NULL, \n"
			+ "  `call_type`  INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `call_status`  INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `start_time` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `duration` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

	/**
	 * setting_type is UNIQUE, so each setting type maps to a single value and extra pair.
	 */
	private static final String TABLE_SETTING = "CREATE TABLE IF NOT EXISTS t_setting (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `setting_type` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `value` VARCHAR DEFAULT NULL,\n"
			+ "  `extra` VARCHAR DEFAULT NULL \n" + "  );";

	/**
	 * key_word is UNIQUE, so repeating a search does not add a second row. The column names are in
	 * single quotes, which SQLite accepts as identifiers in a column definition.
	 */
	private static final String TABLE_SEARCH_HISTORY_RECORD = "CREATE TABLE IF NOT EXISTS t_search_record (\n"
			+ "  'key_word' VARCHAR(256) UNIQUE,\n"
			+ "  'create_time' INTEGER NOT NULL DEFAULT 0\n" + "  );";

	/**
	 * uid is UNIQUE; each robot has a single row.
	 */
	private static final String TABLE_ROBOT = "CREATE TABLE IF NOT EXISTS t_robot (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `name_pinyin_initial` VARCHAR(160) NULL, \n"
			+ "  `name_pinyin_full` VARCHAR(256) NULL, \n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL ,\n"
			+ "  `user_type` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

	/**
	 * uid is UNIQUE, so each deleted user is stored once.
	 */
	private static final String TABLE_DEL_USER = "CREATE TABLE IF NOT EXISTS t_deleted_user (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
			+ "  `portrait_big_url` VARCHAR(256) NULL DEFAULT NULL \n" + "  );";

	/**
	 * type defaults to 2, so an insert that omits it stores 2 rather than 0.
	 */
	private static final String TABLE_PUBLIC_SERVICE = "CREATE TABLE IF NOT EXISTS t_public_service (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `name` VARCHAR(16) NULL DEFAULT NULL ,\n"
			+ "  `portrait_url` VARCHAR(256) NULL DEFAULT NULL, \n"
			+ "  `description` VARCHAR DEFAULT NULL, \n"
			+ "  `state` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `create_dt` INTEGER NOT NULL DEFAULT 0 ,\n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 , \n"
			+ "  `type` INTEGER NOT NULL DEFAULT 2, \n"
			+ "  `home_page_url` VARCHAR(256) NULL DEFAULT NULL, \n"
			+ "  `name_pinyin_initial` VARCHAR(160) DEFAULT NULL, \n"
			+ "  `name_pinyin_full` VARCHAR(256) DEFAULT NULL \n"
			+ "  );";

	/**
	 * menu_enable and input_enable default to 1, so a row inserted without them has both set on.
	 */
	private static final String TABLE_PUBLIC_SERVICE_MENU = "CREATE TABLE IF NOT EXISTS t_public_service_menu (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `menu` VARCHAR DEFAULT NULL, \n"
			+ "  `menu_enable` TINYINT(2) NOT NULL DEFAULT 1, \n"
			+ "  `input_enable` TINYINT(2) NOT NULL DEFAULT 1, \n"
			+ "  `update_dt` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

	/**
	 * The favorites, favorites-emotion and later-deal-with tables share this column set. The
	 * emotion table adds emotion_id and the later-deal-with table adds message_sent_dt.
	 */
	private static final String TABLE_FAVORITES = "CREATE TABLE IF NOT EXISTS t_favorites (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
			+ "  `publish_id` VARCHAR(36) NOT NULL, \n"
			+ "  `target_id` VARCHAR(36) NOT NULL, \n"
			+ "  `content_id` VARCHAR(36) NOT NULL, \n"
			+ "  `content` TEXT NULL DEFAULT NULL, \n"
			+ "  `search_content` TEXT NULL DEFAULT NULL, \n"
			+ "  `scope` VARCHAR(36), \n" + "  `type` VARCHAR(36) NULL DEFAULT NULL, \n"
			+ "  `source_type` INTEGER NOT NULL, \n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0, \n"
			+ "  `update_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

	/**
	 * Same columns as t_favorites plus emotion_id, declared LONG. SQLite gives that name numeric
	 * affinity, so values are stored as integers.
	 */
	private static final String TABLE_FAVORITES_EMOTION = "CREATE TABLE IF NOT EXISTS t_favorites_emotion (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
			+ "  `publish_id` VARCHAR(36) NOT NULL, \n"
			+ "  `target_id` VARCHAR(36) NOT NULL, \n"
			+ "  `content_id` VARCHAR(36) NOT NULL, \n"
			+ "  `content` TEXT NULL DEFAULT NULL, \n"
			+ "  `search_content` TEXT NULL DEFAULT NULL, \n"
			+ "  `scope` VARCHAR(36), \n" + "  `type` VARCHAR(36) NULL DEFAULT NULL, \n"
			+ "  `source_type` INTEGER NOT NULL, \n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0, \n"
			+ "  `update_dt` INTEGER NULL DEFAULT 0, \n"
			+ "  `emotion_id` LONG NULL DEFAULT 0 \n" + "  );";

	/**
	 * No unique constraint, so the same (id, parent_id) pair can be stored more than once.
	 */
	private static final String TABLE_ORGANIZATION_VISIBILITY = "CREATE TABLE IF NOT EXISTS t_organization_visibility (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `id` VARCHAR(36) NOT NULL,\n"
			+ "  `type` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `parent_id` VARCHAR(36) NOT NULL,\n"
			+ "  `parent_type` INTEGER NOT NULL DEFAULT 0, \n"
			+ "  `member_count` INTEGER NOT NULL DEFAULT 0 \n" + "  );";

	/**
	 * unique_id is the UNIQUE key; uid, app_sign and version are plain required columns and may
	 * repeat across rows.
	 */
	private static final String TABLE_APP_NOTIFICATION_STATUS = "CREATE TABLE IF NOT EXISTS t_app_notification_status (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `unique_id` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `uid` VARCHAR(36) NOT NULL,\n"
			+ "  `app_sign` VARCHAR(36) NOT NULL,\n"
			+ "  `app_name` VARCHAR(36) NOT NULL, \n"
			+ "  `status` INTEGER NOT NULL DEFAULT 1, \n"
			+ "  `version` VARCHAR(36) NOT NULL,\n"
			+ "  `sent_time` LONG NOT NULL DEFAULT 0\n" + "  );";

	/**
	 * Keyed by the same kind of unique_id as the notification status table, with one button_info
	 * text per id.
	 */
	private static final String TABLE_APP_NOTIFICATION_BUTTON_INFO_STATUS = "CREATE TABLE IF NOT EXISTS t_app_notification_button_info_status (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `unique_id` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `button_info` VARCHAR(500) NULL DEFAULT NULL\n"
			+ "  );";

	/**
	 * theme_id is UNIQUE, so each theme appears once.
	 */
	private static final String TABLE_EMOTION_THEME = "CREATE TABLE IF NOT EXISTS t_emotion_theme (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `theme_id` INTEGER NOT NULL UNIQUE DEFAULT 0,\n"
			+ "  `theme_name` VARCHAR(50) NULL DEFAULT NULL,\n"
			+ "  `theme_icon_url` VARCHAR(500) NULL DEFAULT NULL,\n"
			+ "  `theme_type` INTEGER NOT NULL DEFAULT 0,\n"
			+ "  `theme_version` INTEGER NOT NULL DEFAULT 0" + "  );";

	/**
	 * emotion_id is UNIQUE; theme_id is not, so many emotions can share one theme.
	 */
	private static final String TABLE_EMOTION = "CREATE TABLE IF NOT EXISTS t_emotion (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `emotion_id` INTEGER NOT NULL UNIQUE DEFAULT 0,\n"
			+ "  `theme_id` INTEGER NOT NULL DEFAULT 0,\n"
			+ "  `emotion_name` VARCHAR(50) NULL DEFAULT NULL,\n"
			+ "  `emotion_icon_url` VARCHAR(500) NULL DEFAULT NULL,\n"
			+ "  `emotion_icon_width` INTEGER NOT NULL DEFAULT 0,\n"
			+ "  `emotion_icon_height` INTEGER NOT NULL DEFAULT 0,\n"
			+ "  `emotion_file_type` VARCHAR(20) NULL DEFAULT NULL,\n"
			+ "  `emotion_keywords` VARCHAR(255) NULL DEFAULT NULL\n"
			+ "  );";

	/**
	 * Same columns as t_favorites plus message_sent_dt.
	 */
	private static final String TABLE_LATER_DEAL_WITH = "CREATE TABLE IF NOT EXISTS t_later_deal_with (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE, \n"
			+ "  `publish_id` VARCHAR(36) NOT NULL, \n"
			+ "  `target_id` VARCHAR(36) NOT NULL, \n"
			+ "  `content_id` VARCHAR(36) NOT NULL, \n"
			+ "  `content` TEXT NULL DEFAULT NULL, \n"
			+ "  `search_content` TEXT NULL DEFAULT NULL, \n"
			+ "  `scope` VARCHAR(36), \n" + "  `type` VARCHAR(36) NULL DEFAULT NULL, \n"
			+ "  `source_type` INTEGER NOT NULL, \n"
			+ "  `create_dt` INTEGER NULL DEFAULT 0, \n"
			+ "  `update_dt` INTEGER NULL DEFAULT 0, \n"
			+ "  `message_sent_dt` INTEGER NULL DEFAULT 0 \n" + "  );";

	/**
	 * task_detail_id is UNIQUE while task_id is not, so one task can have several detail rows.
	 * remind_frequency defaults to 1.
	 */
	private static final String TABLE_DAILY_TASK = "CREATE TABLE IF NOT EXISTS t_daily_task (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `task_detail_id` LONG(36) NOT NULL UNIQUE, \n"
			+ "  `task_id` LONG(36) NOT NULL, \n"
			+ "  `start_time` LONG NULL DEFAULT 0, \n"
			+ "  `end_time` LONG NULL DEFAULT 0, \n"
			+ "  `status` INTEGER NULL DEFAULT 0, \n"
			+ "  `priority` INTEGER NULL DEFAULT 0,\n"
			+ "  `show_form` INTEGER NULL DEFAULT 0,\n"
			+ "  `remind_frequency` INTEGER NULL DEFAULT 1, \n"
			+ "  `need_jump` INTEGER NULL DEFAULT 0, \n"
			+ "  `jump_link` VARCHAR(500) NULL DEFAULT NULL, \n"
			+ "  `file_address` VARCHAR(500) NULL DEFAULT NULL\n" + "  );";

	/**
	 * template_id is part of this string, so step 48 of onUpgrade adds it only when step 36, which
	 * creates this table, did not run.
	 */
	private static final String TABLE_PERSONAL_STATUS = "CREATE TABLE IF NOT EXISTS t_personal_status (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` LONG NOT NULL UNIQUE, \n"
			+ "  `record_id` INTEGER DEFAULT 0, \n"
			+ "  `status_text` TEXT(20) NULL DEFAULT NULL, \n"
			+ "  `icon_text` TEXT(20) NULL DEFAULT NULL, \n"
			+ "  `icon_url` TEXT(500) NULL DEFAULT NULL, \n"
			+ "  `type` INTEGER NULL DEFAULT 0, \n"
			+ "  `over_duration` INTEGER NULL DEFAULT 0, \n"
			+ "  `update_time` INTEGER NULL DEFAULT 0, \n"
			+ "  `template_id` INTEGER DEFAULT 0\n" + "  );";

	// intelligent assistant user articles pushed and chatted with intelligent assistants table
	private static final String TABLE_APP_RECEIPT_STATUS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_APP_RECEIPT_STATUS
			+ " (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `unique_id` TEXT(36) NOT NULL UNIQUE,\n"
			+ "  `robot_uid` TEXT(36) NOT NULL,\n"
			+ "  `message_uid` TEXT(36) NOT NULL,\n"
			+ "  `content` TEXT(500) NULL DEFAULT NULL,\n"
			+ "  `target_id` TEXT(36) NULL DEFAULT NULL,\n"
			+ "  `action_show_direction` INTEGER(36) NOT NULL DEFAULT 0, \n"
			+ "  `action` TEXT(500) NULL DEFAULT NULL\n" + "  );";

	/**
	 * Intelligent assistant message unread table
	 */
	private static final String TABLE_APP_CONVERSATION_STATUS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_CONVERSATION_STATUS
			+ " (\n"
			+ "  `_id` INTEGER primary key autoincrement,\n"
			+ "  `target_id` TEXT(500) NOT NULL UNIQUE,\n"
			+ "  `conversation_type` INTEGER(1) NOT NULL,\n"
			+ "  `unread_status` INTEGER(1) NOT NULL DEFAULT 0\n" + "  );";


	/**
	 * message_uid is not unique, so one message may have several rows here.
	 */
	private static final String TABLE_APP_SPEECH_TO_TEXT = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_SPEECH_TO_TEXT
			+ " (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `message_uid` TEXT(36) NOT NULL,\n"
			+ "  `message_status` INTEGER NULL DEFAULT 0, \n"
			+ "  `message_hide` INTEGER NULL DEFAULT 0, \n"
			+ "  `message_text` TEXT NULL DEFAULT NULL\n"
			+ "  );";

	/**
	 * message_uid is not unique, so one message may have several rows here.
	 */
	private static final String TABLE_APP_INTELLIGENCE_REPLAY_EVALUATE =
			"CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_INTELLIGENCE_ASSISTANT_AUTO_REPLY
			+ " (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `message_uid` TEXT(36) NOT NULL,\n"
			+ "  `message_like_roast` TEXT(36) NOT NULL \n"
			+ "  );";

	/**
	 * message_uid is UNIQUE, so each message has a single open_status row.
	 */
	private static final String TABLE_SQL_REDPACKET_INFO =
			"CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_REDPACKET_INFO
			+ " (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `message_uid` TEXT(36) NOT NULL UNIQUE,\n"
			+ "  `open_status` TEXT(36) NOT NULL \n"
			+ "  );";

	/**
	 * messages received in the news push
	 */
	private static final String TABLE_PUBLIC_SERVICE_MESSAGE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_PUBLIC_SERVICE_MESSAGE
			+ " (\n"
			+ "  'id' INTEGER primary key autoincrement,\n"
			+ "  'messageUid' TEXT NOT NULL,\n"
			+ "  'targetId' TEXT NOT NULL,\n"
			+ "  'sendTime' INTEGER NOT NULL DEFAULT 0,\n"
			+ "   unique(messageUid, sendTime)" + "   );";

	/**
	 * news push received messages (articles)
	 */
	private static final String TABLE_PUBLIC_SERVICE_ARTICLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_PUBLIC_SERVICE_ARTICLE
			+ " (\n"
			+ "  'id' INTEGER primary key autoincrement,\n"
			+ "  'articleId' TEXT NOT NULL UNIQUE,\n"
			+ "  'messageUid' TEXT NOT NULL,\n"
			+ "  'itemId' INTEGER NOT NULL DEFAULT 0,\n"
			+ "  'oName' TEXT NOT NULL,\n"
			+ "  'articleUid' TEXT NOT NULL ,\n"
			+ "  'title' TEXT NOT NULL,\n"
			+ "  'digest' TEXT NOT NULL,\n"
			+ "  'imageURL' TEXT NOT NULL,\n" + "  'url' TEXT NOT NULL\n"
			+ "  );";

	/**
	 * publish-subscribe information table
	 */
	private static final String TABLE_PUBLIC_SERVICE_APP = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_PUBLIC_SERVICE_APP
			+ " (\n"
			+ "id TEXT , uid TEXT UNIQUE, name TEXT, icon TEXT, description TEXT, category_id INTEGER, category_name TEXT, creator_name TEXT, creator TEXT, status INTEGER, article_count INTEGER,"
			+ "menu_enabled TEXT, input_enabled TEXT," + "sort INTEGER, "
			+ "name_pinyin_initial TEXT, name_pinyin_full TEXT "
            + ");";

	/**
	 * Publish-subscribe information administrator table
	 */
	private static final String TABLE_PUBLIC_SERVICE_OWNER = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_PUBLIC_SERVICE_OWNER
			+ " (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `owner_uid` VARCHAR(36) NOT NULL,\n"
			+ "  `id` VARCHAR(36) NOT NULL,\n"
			+ "  `name` VARCHAR(100) NOT NULL,\n"
			+ "  `type` INTEGER NOT NULL,\n"
			+ "  `mdm_code` VARCHAR(50),\n"
			+ "  `sex` VARCHAR(10),\n"
			+ "  `avatar` VARCHAR(256),\n"
			+ "  UNIQUE(owner_uid, id),\n"
			+ "  FOREIGN KEY(owner_uid) REFERENCES t_public_service_app(uid)\n"
			+ "  );";

	/**
	 * start_time and end_time are part of this string, so step 49 adds them only to tables created
	 * before step 47 built this version of the table.
	 */
	private static final String TABLE_APP_ACTIVE_TIME_TAB = "CREATE TABLE IF NOT EXISTS " + TABLE_APP_ACTIVE_TIME + " (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` VARCHAR(36) NOT NULL ,\n"
			+ "  `time_day` TEXT(36) NOT NULL ,\n"
			+ "  `time_hour_of_day` TEXT(36) NOT NULL ,\n"
			+ "  `active_time_hour_of_day`INTEGER(36) NOT NULL DEFAULT 0 ,\n"
			+"  `start_time`INTEGER(36) NOT NULL DEFAULT 0 ,\n"
            +"  `end_time`INTEGER(36) NOT NULL DEFAULT 0 ,\n"
			+ "  `upload_status` INTEGER(1) NOT NULL DEFAULT 0  \n"
			+ "  );";

	/**
	 * use_time is declared TEXT, so values are stored and compared as text unless the caller
	 * converts them.
	 */
	private static final String TABLE_APP_USE_TOTAL_TAB = "CREATE TABLE IF NOT EXISTS " + TABLE_APP_USE_TOTAL_TIME + " (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` VARCHAR(36) NOT NULL ,\n"
			+ "  `time_day` TEXT(36) NOT NULL ,\n"
			+ "  `use_time` TEXT(36) NOT NULL ,\n"
			+ "  `upload_status` INTEGER(1) NOT NULL DEFAULT 0  \n"
			+ "  );";

	/**
	 * Same column set as t_app_active_time, but it is created in its own upgrade step, 51.
	 */
	private static final String TABLE_APP_USE_TIME_TAB = "CREATE TABLE IF NOT EXISTS " + TABLE_APP_USE_TIME + " (\n"
			+ "  `_id` INTEGER primary key autoincrement , \n"
			+ "  `uid` VARCHAR(36) NOT NULL ,\n"
			+ "  `time_day` TEXT(36) NOT NULL ,\n"
			+ "  `time_hour_of_day` TEXT(36) NOT NULL ,\n"
			+ "  `active_time_hour_of_day`INTEGER(36) NOT NULL DEFAULT 0 ,\n"
			+"  `start_time`INTEGER(36) NOT NULL DEFAULT 0 ,\n"
			+"  `end_time`INTEGER(36) NOT NULL DEFAULT 0 ,\n"
			+ "  `upload_status` INTEGER(1) NOT NULL DEFAULT 0  \n"
			+ "  );";

	/**
	 * uid is UNIQUE, so each staff member has at most one pendant URL.
	 */
	private static final String TABLE_STAFF_PENDANT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_STAFF_PENDANT + " (\n"
			+ "  `_id` INTEGER primary key autoincrement ,\n"
			+ "  `uid` VARCHAR(36) NOT NULL UNIQUE,\n"
			+ "  `pendant_url` VARCHAR(256) NULL DEFAULT NULL\n"
			+ "  );";

	/**
	 * Cache for the value returned by getCipherPassword. It stays null until the first call and is
	 * recomputed only while it is empty.
	 */
	private String dbPassword;
	/**
	 * volatile so that the double-checked locking in getWritableDatabase publishes the fully
	 * opened handle to other threads.
	 */
	private volatile SQLiteDatabase sqLiteDatabase;
	/**
	 * Optional; every use is null-checked, so passing null leaves out only the extra schema work
	 * and the open-failure notice.
	 */
	private DbHelperCallback dbHelperCallback;
	/**
	 * Fixed at construction. It feeds both the file name and the cipher key, so each user gets a
	 * separate file with its own key.
	 */
	private String dbUserId;

	public DbHelper(Context context, String userId, DbHelperCallback dbHelperCallback) {
		// The file name is derived from userId before the superclass sees it. DB_VERSION is the
		// target that opening the file compares with the stored version.
		super(context, getDatabaseName(userId), DB_VERSION);
		this.dbHelperCallback = dbHelperCallback;
		this.dbUserId = userId;
	}

	/**
	 * Check whether the connection of the database is available.
	 */
	public RceErrorCode checkDatabaseAvalible() {
        // With SQLCipher present, migrate an existing database to the encrypted format first.
        if (!useAndroidSqLite()) {
            // migrationToCipher returning false, or throwing IOException (which is logged), both
            // fall through to the plain availability check below.
            try {
                if(migrationToCipher(BaseApplication.application, getDatabaseName(this.dbUserId), getCipherPassword())){
                    return RceErrorCode.SUCCESS;
                }
            } catch (IOException e) {
                SLog.e("Teams-Log", net.sqlcipher.database.SQLiteOpenHelper.class.getSimpleName(),e.toString());
            }
        }

        // Reached when Android's own SQLite is in use, or when the cipher migration did not report
        // success.
        return this.isDatabaseAvalible();
	}

	@Override
	public void onCreate(io.rong.imkit.rcelib.db.adapter.SQLiteDatabase db) {
		// Runs only for a file with no stored version; existing files go through onUpgrade
		// instead.
		SLog.d("Teams-Log", DB_NAME, "onCreate : " + DB_VERSION);
		// All tables are created in one transaction, so a failure leaves no partial schema
		// committed.
		db.beginTransaction();
		db.execSQL(TABLE_COMPANY);
		db.execSQL(TABLE_DEPARTMENT);
		db.execSQL(TABLE_ORGANIZATION_MEMBER);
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
		db.execSQL(TABLE_APP_NOTIFICATION_BUTTON_INFO_STATUS);
		db.execSQL(TABLE_EMOTION_THEME);
		db.execSQL(TABLE_EMOTION);
		db.execSQL(TABLE_LATER_DEAL_WITH);
		db.execSQL(TABLE_DAILY_TASK);
		db.execSQL(TABLE_PERSONAL_STATUS);
		// added for intelligent assistants
		db.execSQL(TABLE_APP_RECEIPT_STATUS);
		db.execSQL(TABLE_APP_CONVERSATION_STATUS);

		db.execSQL(TABLE_APP_SPEECH_TO_TEXT);
		db.execSQL(TABLE_APP_INTELLIGENCE_REPLAY_EVALUATE);
		db.execSQL(TABLE_SQL_REDPACKET_INFO);
		db.execSQL(TABLE_PUBLIC_SERVICE_ARTICLE);
		db.execSQL(TABLE_PUBLIC_SERVICE_MESSAGE);
		db.execSQL(TABLE_APP_ACTIVE_TIME_TAB);
		// The owner table's foreign key references t_public_service_app(uid), which is created on
		// this line, just before it.
		db.execSQL(TABLE_PUBLIC_SERVICE_APP);
		db.execSQL(TABLE_PUBLIC_SERVICE_OWNER);
        db.execSQL(TABLE_APP_USE_TOTAL_TAB);
        db.execSQL(TABLE_APP_USE_TIME_TAB);
        db.execSQL(TABLE_STAFF_PENDANT);

        // The callback runs inside the same transaction, after every table here exists, so its own
        // schema work commits or rolls back together with these tables.
        if(dbHelperCallback != null){
			dbHelperCallback.onCreate(db);
		}
		// Without this mark, endTransaction on the next line would roll back everything created
		// above.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onUpgrade(io.rong.imkit.rcelib.db.adapter.SQLiteDatabase db, int oldVersion, int newVersion) {
		// Logs the versions before any schema work, so a failed upgrade can be matched to its
		// starting version in the log.
		SLog.d("Teams-Log", DB_NAME, "onUpgrade : " + oldVersion + " -> " + newVersion);
		// starting at the version after oldVersion, every following step falls through
		db.beginTransaction();

        // not using Android's built-in SQLite: run the cipher database migrations
        if (!useAndroidSqLite()) {
            // The cipher migrations run before the callback and the switch, so both of those
            // already see any changes they make.
            DbMigrationManager.onUpgrade(db,oldVersion,newVersion);
        }

		// The callback runs before the table steps below, so it sees the schema as it stood before
		// this file's upgrade steps.
		if(dbHelperCallback != null){
			dbHelperCallback.onUpgrade(db, oldVersion, newVersion);
		}

		// Starts at the first step the stored file lacks and falls through every later case. For
		// example, oldVersion 50 enters at case 51 and runs 51 through 55. An oldVersion below 32
		// matches no case, so for such a file only the migration manager and the callback act.
		switch ((oldVersion + 1)) {
		case 33:
			// Every step uses CREATE TABLE IF NOT EXISTS, so running a step against a table that
			// already exists does nothing.
			db.execSQL(TABLE_FAVORITES_EMOTION);
		case 34:
			db.execSQL(TABLE_APP_NOTIFICATION_STATUS);
		case 35:
			db.execSQL(TABLE_EMOTION_THEME);
			db.execSQL(TABLE_EMOTION);
			db.execSQL(TABLE_LATER_DEAL_WITH);
			db.execSQL(TABLE_APP_NOTIFICATION_BUTTON_INFO_STATUS);
		case 36:
			db.execSQL(TABLE_DAILY_TASK);
			db.execSQL(TABLE_PERSONAL_STATUS);
		case 37:
			db.execSQL(TABLE_APP_RECEIPT_STATUS);
		case 38:
			db.execSQL(TABLE_APP_CONVERSATION_STATUS);
		case 39:
			// t_group and t_staff are dropped and rebuilt from the current strings, so their rows
			// are lost. Any later ALTER on these tables must skip databases that passed through
			// this step.
			db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", TABLE_NAME_GROUP));
			db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", TABLE_NAME_STAFF));

			db.execSQL(TABLE_STAFF);
			db.execSQL(TABLE_GROUP);
		case 40:
			// For oldVersion 39 this is the first step run, so only t_group is rebuilt. When entry
			// was at case 39, the group table is dropped and recreated a second time.
			db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", TABLE_NAME_GROUP));
			db.execSQL(TABLE_GROUP);
		case 41:
			// add job_tag field in staff table
			if (oldVersion > 38) {
				// With oldVersion 38 or lower, step 39 rebuilt t_staff with job_tag already
				// present, and adding it again would fail on a duplicate column. From oldVersion
				// 39 the table predates that column, so it is added.
				db.execSQL(String.format("ALTER TABLE `%s` ADD `job_tag` VARCHAR(200)", TABLE_NAME_STAFF));
			}
		case 42:
			// Same guard as the previous step, for the same reason: the rebuilt t_staff already
			// holds both pinyin columns.
			if (oldVersion > 38) {
				db.execSQL(String.format("ALTER TABLE `%s` ADD `job_tag_pinyin_initial` VARCHAR(160)", TABLE_NAME_STAFF));
				db.execSQL(String.format("ALTER TABLE `%s` ADD `job_tag_pinyin_full` VARCHAR(256)", TABLE_NAME_STAFF));
			}
		case 43:
			// add user_type in group member table
			db.execSQL(String.format("ALTER TABLE `%s` ADD `user_type` VARCHAR(20)", TABLE_NAME_GROUP_MEMBER));
            // added speech to text feature
        case 44:
			// t_group_member is never rebuilt on upgrade, so the user_type ALTER in the step above
			// has no guard and runs for every starting version it covers.
			db.execSQL(TABLE_APP_SPEECH_TO_TEXT);
        case 45:
			// IF NOT EXISTS keeps this harmless on a file that already has the red packet table.
			db.execSQL(TABLE_SQL_REDPACKET_INFO);
		case 46:
			// IF NOT EXISTS keeps this harmless on a file that already has the evaluation table.
			db.execSQL(TABLE_APP_INTELLIGENCE_REPLAY_EVALUATE);
		case 47:
			// Creates t_app_active_time with start_time and end_time, which is why step 49 skips
			// the ALTER for files that ran this step.
			db.execSQL(TABLE_APP_ACTIVE_TIME_TAB);
		case 48:
			if (oldVersion > 35) {
				// Step 36 creates t_personal_status with template_id, so the ALTER runs only for
				// oldVersion 36 or higher, when that step was skipped. For example, oldVersion 35
				// enters at 36 and skips this ALTER.
				db.execSQL(String.format("ALTER TABLE `%s` ADD `template_id` INTEGER", TABLE_NAME_PERSONAL_STATUS));
			}
		case 49:
			if (oldVersion > 46) {
				// Only a table made before step 47 lacks these columns. oldVersion 46 enters at
				// 47, so the table created there already has them and the ALTER is skipped.
				db.execSQL(String.format("ALTER TABLE `%s` ADD `start_time` INTEGER", TABLE_APP_ACTIVE_TIME));
				db.execSQL(String.format("ALTER TABLE `%s` ADD `end_time` INTEGER", TABLE_APP_ACTIVE_TIME));
			}
		case 50:
			// Creates the daily total-time table; IF NOT EXISTS makes the step harmless if the
			// table already exists.
			db.execSQL(TABLE_APP_USE_TOTAL_TAB);
		case 51:
			// Creates the per-hour use-time table, with the same columns as the active-time table.
			db.execSQL(TABLE_APP_USE_TIME_TAB);
        case 52:
            // news push related
			db.execSQL(TABLE_PUBLIC_SERVICE_ARTICLE);
			// The message table's unique(messageUid, sendTime) lets one message uid appear several
			// times with different send times.
			db.execSQL(TABLE_PUBLIC_SERVICE_MESSAGE);
			// Created with the pinyin columns, so step 54 adds them only when this step was
			// skipped.
			db.execSQL(TABLE_PUBLIC_SERVICE_APP);
			db.execSQL(TABLE_PUBLIC_SERVICE_OWNER);

		case 53:
			// Creates the pendant table; IF NOT EXISTS makes the step harmless if the table
			// already exists.
			db.execSQL(TABLE_STAFF_PENDANT);
		case 54:
			// Adds the pinyin columns to t_public_service_app unless case 52 created the table,
			// then fills them from each row's name.
			if (oldVersion > 51) {
				// Entering at case 53 or later means oldVersion is at least 52, so step 52 was
				// skipped and t_public_service_app lacks the pinyin columns.
				db.execSQL("ALTER TABLE t_public_service_app ADD COLUMN name_pinyin_initial " +
						"VARCHAR(160) DEFAULT NULL");
				db.execSQL("ALTER TABLE t_public_service_app ADD COLUMN name_pinyin_full " +
						"VARCHAR(256) DEFAULT NULL");
			}

			// The backfill runs for every path reaching this step, because rows present before the
			// upgrade have no pinyin values either way. On a table just created by step 52 it
			// simply finds no rows.
			updatePinyinForPublicServiceApp(db);
			case 55:
				// Only tables made by the older schema have extra; the current one never did.
				Cursor groupMember = db.rawQuery("SELECT * FROM `t_group_member` LIMIT 0", null);
				// A LIMIT 0 query returns no rows but still exposes the column names, so
				// getColumnIndex tells whether extra exists without reading any data.
				boolean hasExtra = groupMember.getColumnIndex("extra") != -1;
				groupMember.close();
				if (hasExtra) {
					db.execSQL("ALTER TABLE `t_group_member` DROP COLUMN `extra`");
				}
		
		// Ends the fall-through chain. The default case is reached only for starting steps that
		// match no case.
		break;
			default:
			break;
		}
		// The step statements, the migration manager's work and the callback's changes all commit
		// together here. An exception before this line ends the method without marking the
		// transaction successful.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Double-checked locking: the unlocked check keeps later calls cheap, and the check inside
		// the lock stops two threads from both opening the file. The first caller's open is the
		// one that triggers onCreate or onUpgrade.
		if(sqLiteDatabase == null){
			synchronized (this){
				if(sqLiteDatabase == null){
					sqLiteDatabase = super.getWritableDatabase();
				}
			}
		}
        // Every caller gets the same handle for the life of this helper.
        return sqLiteDatabase;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Not cached, unlike the writable handle; each call goes straight to the superclass.
		return super.getReadableDatabase();
	}

	@Override
	protected String getCipherPassword(){
		/**
		 * Encrypting database
		 * */
		if(TextUtils.isEmpty(this.dbPassword)){
			// The key depends on the app key and this helper's user id, so the same user on the
			// same app always gets the same key, which reopening an existing encrypted file
			// depends on. The result is cached in dbPassword.
			this.dbPassword = (new MD5(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey() + this.getCurrentDbUserId())).encodeWithSalt();
		}
		return this.dbPassword;
	}

	/**
	 * Whether to use Android's built-in SQLite, i.e. SQLCipher is not on the classpath.
	 * */
	@Override
	public boolean useAndroidSqLite() {
		// The check runs and logs on every call; nothing caches the answer.
		boolean isAndroidSql = false;
		try {
			// Only the presence of the SQLCipher helper class on the classpath decides the answer;
			// the class is not used beyond this lookup.
			Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
		} catch (ClassNotFoundException e) {
			// A missing class is the expected case without SQLCipher and is not treated as an
			// error.
			isAndroidSql = true;
		}
		SLog.d("Teams-Log", DbHelper.class.getSimpleName(), "数据库 useAndroidSqLite:" + isAndroidSql);
		return isAndroidSql;
	}

	/**
	*@description Escape illegal character
	*@param keyWord key word
	*/
	public static String sqliteEscape(String keyWord){
		// Quotes are doubled for string literals, '/' is doubled, and LIKE wildcards and brackets
		// are prefixed with '/'. A query using the result with LIKE needs ESCAPE '/' for the prefixed
		// characters to match literally. A null keyWord throws a NullPointerException. For
		// example, 50%_a becomes 50/%/_a.
		keyWord = keyWord.replace("'", "''");
		// '/' must be doubled before the steps below add their '/' prefixes; otherwise those
		// prefixes would be doubled too. For example, a/% becomes a//% here and then a///% after
		// the '%' step, which ESCAPE '/' reads as a literal slash followed by a literal percent
		// sign.
		keyWord = keyWord.replace("/", "//");
		keyWord = keyWord.replace("[", "/[");
		keyWord = keyWord.replace("]", "/]");
		keyWord = keyWord.replace("%", "/%");
		keyWord = keyWord.replace("_", "/_");
		return keyWord;
	}

	public String getCurrentDbUserId() {
		// Used when deriving the cipher key; it returns the id given to the constructor.
		return this.dbUserId;
	}

	public static String getDatabaseName(String userId){
		// String concatenation means a null userId yields the name null_rce_db instead of
		// throwing.
		return userId + "_rce_db";
	}

	@Override
	protected void databaseValid(ErrorCodeResult errorCodeResult) {
		// The superclass's own handling runs before the callback is notified.
		super.databaseValid(errorCodeResult);
		if(errorCodeResult == ErrorCodeResult.DB_VALID){
			if(this.dbHelperCallback != null){
				this.dbHelperCallback.onDatabaseOpenFailed();
			}
		}
	}

	private void updatePinyinForPublicServiceApp(SQLiteDatabase writeDB) {
		// Runs inside the upgrade transaction that calls it, so the updates commit or roll back
		// with the rest of the upgrade.
		Cursor cursor = writeDB.rawQuery("SELECT uid, name FROM " + DbHelper.TABLE_NAME_PUBLIC_SERVICE_APP, null);
		while (cursor.moveToNext()) {
			String uid = cursor.getString(0);
			String name = cursor.getString(1);
			// Both values are derived from the same name, so the stored initial and full forms
			// always describe the same text.
			String initial = SearchUtils.initialSearchableString(name);
			String full = SearchUtils.fullSearchableString(name);
			// Bound parameters keep quotes in names or uids from breaking the statement. uid is
			// UNIQUE in this table, so each update touches at most one row.
			writeDB.execSQL("UPDATE t_public_service_app SET name_pinyin_initial = ?, name_pinyin_full = ? WHERE uid = ?",
					new String[]{initial, full, uid});
		}
		// Closed only after the loop ends; the cursor stays open while the updates run on the same
		// database.
		cursor.close();
	}
}
