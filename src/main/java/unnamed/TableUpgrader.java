/*
 * Base class for a module that owns database tables. Subclasses list their tables in getTableNames
 * and build them in onCreate. On any upgrade or downgrade, every listed table is dropped and
 * rebuilt, so stored rows are lost whatever the version numbers are. onCreate and onStrategyUpdate
 * do nothing unless overridden.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;

/**
 * 模块抽象类
 */
public abstract class TableUpgrader {

    public int schemaVersion;
    public String tableName;                                     // 表名字
    public String createSql;                                      // 创建时的sql

    /**
     * 取得模块使用的表名
     */
    public abstract String[] getTableNames();

    public abstract void initialize(Context context, boolean isUpgrade, RequestConfig config);

    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * 数据库升级时删除并重建模块的表
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // A null list skips both dropping and recreating.
            if (getTableNames() == null) {
                return;
            }

            for (String tableName : getTableNames()) {
                // Table names go straight into the SQL text. IF EXISTS keeps a missing table from
                // raising an error.
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            onCreate(db);
        } catch (Throwable e) {
            // Errors are not rethrown. The stack trace prints only when SdkLog.error returns
            // false.
            if (!SdkLog.error(e)) {
                e.printStackTrace();
            }
        }
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (getTableNames() == null) {
                return;
            }

            for (String tableName : getTableNames()) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            onCreate(db);
        } catch (Throwable e) {
            if (!SdkLog.error(e)) {
                e.printStackTrace();
            }
        }
    }

    public void onStrategyUpdate(StrategyBean strategyBean) {
    }
}
