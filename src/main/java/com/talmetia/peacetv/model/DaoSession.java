/*
 * Builds a greenDAO session for a single entity. It copies TestDao's config, gives the copy an
 * identity scope of the requested type, and registers a TestDao built on it under Test.class.
 */
package com.talmetia.peacetv.model;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * greenDAO session holding TestDao (reach it with getDao(Test.class)).
 */
public class DaoSession extends AbstractDaoSession {

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone keeps this session's identity scope from changing the DaoConfig stored in the
        // shared map.
        DaoConfig testDaoConfig = daoConfigMap.get(TestDao.class).clone();
        testDaoConfig.initIdentityScope(type);
        registerDao(Test.class, new TestDao(testDaoConfig, this));
    }
}
