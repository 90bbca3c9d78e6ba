/*
 * Keeps one shared task instance that, when initialised, moves all SharedPreferences files into
 * MMKV if the cached login flag is set; otherwise it only logs that migration is skipped.
 */
package io.rong.imkit.rcelib

import android.app.Application
import android.util.Log

import cn.rongcloud.cache.SPToMMKVMigrator
import cn.rongcloud.common.cache.CommonCacheUtil

/**
@Description:MMKV数据迁移逻辑
 */
class CacheTransferTask private constructor()  : ITask() {
    companion object {
      fun getInstance(): CacheTransferTask {
          return ViewHolder.instance
      }
    }

    // 单例持有者
    private object ViewHolder {
        /**
         * Created the first time getInstance touches ViewHolder, so every later call returns this
         * same object.
         */
        val instance = CacheTransferTask()

    }

    override fun onInit(application: Application, dispatcher: TaskDispatcher) {
        super.onInit(application, dispatcher)
        if (CommonCacheUtil.getInstance().isLoginSuccess) {
            // 开始全量文件迁移 sp  to mmkv
            SPToMMKVMigrator.allFileMigrate(context)
        } else {
            Log.d(TAG, "环境变量mergeSpToMMKV onInit: 非登录态不迁移数据，走登录流程")
        }
    }
}
