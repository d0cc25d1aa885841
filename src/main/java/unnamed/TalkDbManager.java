/*
 * Gives static access to the talk-db database. The first call to any method builds the single
 * instance, whose constructor opens the database and stores the session in static fields. Each
 * method then uses that session's TalkItemBeanDao to insert rows, delete them all, or load every
 * row and filter in memory.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TalkDbManager {
    private static volatile TalkDbManager instance;
    private static SQLiteDatabase database;
    private static TalkDaoMaster daoMaster;
    private static TalkDaoSession daoSession;

    private TalkDbManager(Context context) {
        TalkDaoMaster.UpgradeOpenHelper upgradeOpenHelper = new TalkDaoMaster.UpgradeOpenHelper(context, "talk-db", null);
        database = upgradeOpenHelper.getWritableDatabase();
        daoMaster = new TalkDaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance; the context
     * matters only on the first call.
     */
    public static TalkDbManager getInstance(Context context) {

        if (instance == null) {
            synchronized (TalkDbManager.class) {
                if (instance == null) {
                    instance = new TalkDbManager(context);
                }
            }
        }
        return instance;
    }

    public static void insert(Context context,TranslationRecord itemBean) {
        try {
            LogTag.log("数据库s", "#############");
            if (itemBean == null) {
                LogTag.log("数据库s", "添加:" + itemBean);
            } else {
                LogTag.log("数据库s", "添加:" + itemBean.toString());
                // Called only so that daoSession is set before use.
                TalkDbManager.getInstance(context);
                long i = daoSession.getTalkItemBeanDao().insert(itemBean);
                LogTag.log("数据库s", "i:" + i);
            }
        } catch (Exception e) {
            LogTag.log("数据库s", e.toString());
            e.printStackTrace();
        }

    }

    public static List<TranslationRecord> getSelected(Context context) {
        List<TranslationRecord> beans = new ArrayList<>();
        TalkDbManager.getInstance(context);
        List<TranslationRecord> itemBeanList = daoSession.getTalkItemBeanDao().loadAll();
        for (int i = 0; i < itemBeanList.size(); i++) {
            if (itemBeanList.get(i).isFirst) {
                beans.add(itemBeanList.get(i));
            }
        }
        return beans;
    }

    /**
     * Scans all rows in load order. The row whose record id matches id is added, and its hisData
     * becomes the group key; only later rows with that hisData are added. Example: rows A(1,5),
     * B(2,5), C(3,7), D(4,5) with id 2 give [B, D], and A is skipped because it comes first. id
     * must be non-null, and a group whose key is -1 gathers no followers.
     */
    public static List<TranslationRecord> getByGroup(Context context, Long id) {
        List<TranslationRecord> beans = new ArrayList<>();
        TalkDbManager.getInstance(context);
        List<TranslationRecord> itemBeanList = daoSession.getTalkItemBeanDao().loadAll();
        long start = -1;
        for (int i = 0; i < itemBeanList.size(); i++) {
            if (start != -1 && start == itemBeanList.get(i).getHisData()) {
                beans.add(itemBeanList.get(i));
            }
            if (TextUtils.equals(itemBeanList.get(i).getRecordId().toString(), id.toString())) {
                start = itemBeanList.get(i).getHisData();
                beans.add(itemBeanList.get(i));
            }
        }
        return beans;
    }

    public static void deleteAll(Context context){
        TalkDbManager.getInstance(context);
        daoSession.getTalkItemBeanDao().deleteAll();
    }
}
