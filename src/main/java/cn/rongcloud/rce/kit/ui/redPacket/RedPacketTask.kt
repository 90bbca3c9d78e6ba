/*
 * Stores and reads a red packet's last known status code per message uid in the t_red_packet_info
 * table, using the database helper of the inherited task dispatcher. One shared instance comes
 * from getInstance. Both methods return early when the dispatcher or its helper is not set.
 */
package cn.rongcloud.rce.kit.ui.redPacket

import cn.rongcloud.common.util.log.SLog
import io.rong.imkit.model.redpacket.PayErrorCode
import io.rong.imkit.rcelib.ITask

class RedPacketTask private constructor() : ITask() {

    /**
     * INSERT OR REPLACE overwrites an existing row only when a unique constraint matches. The code
     * is stored as text and read back with toInt. If the insert throws, the error is printed and
     * the transaction ends without a commit.
     */
    fun saveRedPacketDetailInfoToDB(messageUid: String, subCode: Int) {
        if (taskDispatcher == null || taskDispatcher.dbHelper == null) {
            SLog.e("Teams-Log", TAG, "saveAppNotificationInfoToDB db is not init")
            return
        }
        val db = taskDispatcher.dbHelper.writableDatabase ?: return
        db.beginTransaction()
        val statement = db.compileStatement(
            "INSERT OR REPLACE INTO t_red_packet_info(" +
                    "message_uid, open_status) VALUES " +
                    "(?, ?)"
        )
        try {
            statement.bindString(1, messageUid)
            statement.bindString(2, subCode.toString())

            statement.executeInsert()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            statement.close()
            db.endTransaction()
        }
    }


    /**
     * When several rows match, the last row read wins. No matching row, or a stored code unknown
     * to PayErrorCode, gives null.
     */
    fun getRedPacketDetailInfoFromDB(messageUid: String?): PayErrorCode? {
        if (taskDispatcher == null || taskDispatcher.dbHelper == null) {
            SLog.e("Teams-Log", TAG, "getAppNotificationInfoFromDB db is not init")
            return null
        }
        if (messageUid == null) {
            return null
        }
        val db = taskDispatcher.dbHelper.readableDatabase ?: return null
        val sql = "SELECT * FROM t_red_packet_info WHERE message_uid = ?"
        val cursor = db.rawQuery(sql, arrayOf(messageUid))
        var openStatus: PayErrorCode? = null
        while (cursor.moveToNext()) {
            openStatus = PayErrorCode.fromCode(
                cursor.getString(
                    cursor.getColumnIndex("open_status")
                ).toInt()
            )
        }
        cursor.close()
        return openStatus
    }

    companion object {
        // 只能存在一个
        @Volatile
        private var instance: RedPacketTask? = null
        /**
         * Double-checked locking: the volatile field and the synchronized block make concurrent
         * first calls share one instance.
         */
        fun getInstance(): RedPacketTask =
            instance ?: synchronized(this) {
                instance ?: RedPacketTask().also {
                    instance = it
                }
            }
    }

}
