/*
 * Runs database schema upgrades one version at a time by appending each target version to the
 * MigrationTo_V class name, loading that class by reflection and calling its onUpgrade. onUpgrade
 * visits every version after oldVersion up to newVersion in ascending order, so each step sees the
 * schema the previous step left.
 */
package io.rong.imkit.rcelib.db.migration;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;

public class DbMigrationManager {
    private static final String TAG = DbMigrationManager.class.getSimpleName();
    private static final String MIGRATION_CLASS_BASE_NAME = "io.rong.imkit.rcelib.db.migration.MigrationTo_V";
    /**
     * (see overview)
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Example: oldVersion 14 and newVersion 17 run versions 15, 16 and 17; if newVersion is
        // not above oldVersion, nothing runs.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            doUpgrade(database, i);
        }
    }

    // Looks up the migration class for the given version by name and runs it
    private static void doUpgrade(SQLiteDatabase database, int newVersion) {
        // For version 12 this yields io.rong.imkit.rcelib.db.migration.MigrationTo_V12.
        String migrationClassPath = MIGRATION_CLASS_BASE_NAME + newVersion;

        try {
            Class<?> clazz = Class.forName(migrationClassPath);
            MigrationHelper helper = (MigrationHelper) clazz.newInstance();
            helper.onUpgrade(database);
            SLog.d("Teams-Log", TAG, "doUpgrade to " + newVersion);
        } catch (Exception e) {
            // Any exception, including a missing class for a version or an SQL error, is logged
            // and swallowed, so the loop continues with the next version.
            SLog.e("Teams-Log", TAG, e.getMessage());
        }
    }
}
