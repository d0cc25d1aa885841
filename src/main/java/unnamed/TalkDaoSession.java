/*
 * Builds the session-side TalkItemBeanDao from the master's config, gives it its own identity
 * scope, and registers it for TranslationRecord so that the session's generic entity calls reach
 * it.
 */
package unnamed;

import com.melvilor.abtrans.greendao.TalkItemBeanDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see AbstractDaoSession
 */
public class TalkDaoSession extends AbstractDaoSession {

    private final DaoConfig talkItemBeanDaoConfig;

    private final TalkItemBeanDao talkItemBeanDao;

    public TalkDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up next private to this session instead of shared
        // through the master's map.
        talkItemBeanDaoConfig = daoConfigMap.get(TalkItemBeanDao.class).clone();
        talkItemBeanDaoConfig.initIdentityScope(type);

        talkItemBeanDao = new TalkItemBeanDao(talkItemBeanDaoConfig, this);

        registerDao(TranslationRecord.class, talkItemBeanDao);
    }

    public TalkItemBeanDao getTalkItemBeanDao() {
        return talkItemBeanDao;
    }

}
