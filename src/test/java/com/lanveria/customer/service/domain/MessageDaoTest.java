package com.lanveria.customer.service.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {

    /** The store as ChatAdapter uses it: rows by owner ("FROM" is an SQL word), the raw "limit ?,?" query, keys on insert. */
    @Test
    public void storesAndQueriesRowsByOwner() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "lanveria_kefu.db", null);
        MessageDao dao = new DaoMaster(helper.getWritableDatabase()).newSession().getMessageDao();
        long rowId = dao.insert(new Message(null, "123", 1, 0, 2, 10L, 0L, "hi", null, null, 0));
        dao.insert(new Message(null, "456", 1, 1, 2, 20L, 7L, "other", null, null, 0));

        Long key = dao.loadByRowId(rowId).getId();
        List<Message> mine = dao.queryBuilder().where(MessageDao.Properties.From.eq("123")).list();
        assertEquals(1, mine.size());
        assertEquals("hi", mine.get(0).getContent());
        assertEquals(key, dao.getKey(mine.get(0)));
        assertEquals(2, dao.count());
        assertEquals("hi", dao.queryRaw("limit ?,?", "0", "1").get(0).getContent());
    }
}
