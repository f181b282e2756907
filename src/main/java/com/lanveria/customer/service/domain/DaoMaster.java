/*
 * Sets up the chat's local SQLite store for greenDAO. The open helpers create the MESSAGE table on
 * a new database; on a schema change the development helper drops it and creates it again empty. A
 * DaoMaster wraps an open database and registers MessageDao's config, which every session it opens
 * then builds its DAO from.
 */
package com.lanveria.customer.service.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * The chat's local store on greenDAO (schema version 1): opens sessions on the database and
 * creates or drops the MESSAGE table.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper. Raising it sends existing databases through onUpgrade, which in
     * DevOpenHelper deletes all stored messages.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        MessageDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        MessageDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A brand-new database cannot already hold the table, so the plain CREATE TABLE form
            // is used.
            createAllTables(db, false);
        }
    }

    /** A schema change drops the stored messages and starts an empty table. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF EXISTS lets the upgrade succeed even if the table is already gone.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Puts MessageDao's config into daoConfigMap. DaoSession looks it up and clones it, which
        // would fail on a null without this registration.
        registerDaoClass(MessageDao.class);
    }

    public DaoSession newSession() {
        // The Session identity scope makes one session return the same Message object for the same
        // key.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
