/*
 * Builds a greenDAO stack by hand on a Robolectric SQLite database and checks it stores and reads
 * Test rows. The stack is an open helper with empty create and upgrade steps, TestDao.createTable,
 * a DaoConfig map and a DaoSession without an identity scope. The order matters: the table has to
 * exist before rows go in. Two rows are inserted, createTable runs a second time, and the rows are
 * read back both ordered and by key.
 */
package com.talmetia.peacetv;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talmetia.peacetv.model.DaoSession;
import com.talmetia.peacetv.model.Test;
import com.talmetia.peacetv.model.TestDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The greenDAO DAO creates its table, stores and reads Test rows. */
public class TestDaoJobTest extends AppTestSupport {

    @org.junit.Test
    public void createsItsTableStoresAndReadsRows() {
        // The helper's callbacks do nothing, so the schema comes only from TestDao.createTable
        // below.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(App.get(), "test.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Database db = new StandardDatabase(helper.getWritableDatabase());
        TestDao.createTable(db, false);
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<>();
        configs.put(TestDao.class, new DaoConfig(db, TestDao.class));
        // IdentityScopeType.None means each load builds a new entity object instead of reusing a
        // cached one.
        TestDao dao = (TestDao) new DaoSession(db, IdentityScopeType.None, configs).getDao(Test.class);
        dao.insert(new Test(7));
        dao.insert(new Test(3));
        TestDao.createTable(db, true); // there already: kept as it is

        // Ids 7 and then 3 were inserted, so ascending order on Id puts 3 first; a count of 2
        // shows the second createTable left the rows in place.
        List<Test> rows = dao.queryBuilder().orderAsc(TestDao.Properties.Id).list();
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(0).getId());
        assertEquals(7, dao.load(7L).getId());
        // Closing the helper releases test.db for the next test.
        helper.close();
    }
}
