/*
 * Maps Message to the MESSAGE table for greenDAO. createTable and dropTable give DaoMaster the
 * table DDL, and bindValues copies an entity's fields into a compiled statement for insert and
 * update. readEntity builds a new entity from a cursor or refreshes an existing one. The column
 * order is shared by Properties, the CREATE TABLE text, the bind indexes (ordinal + 1) and the
 * cursor offsets; all four must change together.
 */
package com.lanveria.customer.service.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

// DAO of the greenDAO schema of the chat's local store, laid out as greenDAO's generator writes it.

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Table name that greenDAO uses in the SQL it builds.
     */
    public static final String TABLENAME = "MESSAGE";

    /** The columns, for queries. */
    public static class Properties {
        /**
         * The ordinal is the column's position: it is the cursor offset in readEntity and one less
         * than the bind index in bindValues. The primary key column is "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The column name FROM is an SQL keyword, which is one reason each column name is quoted
         * in the DDL.
         */
        public final static Property From = new Property(1, String.class, "from", false, "FROM");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Direct = new Property(3, Integer.class, "direct", false, "DIRECT");
        public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
        public final static Property MsgTime = new Property(5, Long.class, "msgTime", false, "MSG_TIME");
        public final static Property PullmsgTime = new Property(6, Long.class, "pullmsgTime", false, "PULLMSG_TIME");
        public final static Property Content = new Property(7, String.class, "content", false, "CONTENT");
        public final static Property SourceUri = new Property(8, String.class, "sourceUri", false, "SOURCE_URI");
        public final static Property UploadUrl = new Property(9, String.class, "uploadUrl", false, "UPLOAD_URL");
        public final static Property VoiceLength = new Property(10, Integer.class, "voiceLength", false, "VOICE_LENGTH");
    };


    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out increasing row ids that are never reused, even after
        // rows are deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FROM\" TEXT," + // 1: from
                "\"TYPE\" INTEGER," + // 2: type
                "\"DIRECT\" INTEGER," + // 3: direct
                "\"STATUS\" INTEGER," + // 4: status
                "\"MSG_TIME\" INTEGER," + // 5: msgTime
                "\"PULLMSG_TIME\" INTEGER," + // 6: pullmsgTime
                "\"CONTENT\" TEXT," + // 7: content
                "\"SOURCE_URI\" TEXT," + // 8: sourceUri
                "\"UPLOAD_URL\" TEXT," + // 9: uploadUrl
                "\"VOICE_LENGTH\" INTEGER);"); // 10: voiceLength
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // The statement is reused across entities. Clearing first makes every field skipped below
        // bind as NULL, instead of keeping the previous entity's value.
        stmt.clearBindings();

        // A null id leaves column 1 NULL, so SQLite assigns a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indexes start at 1: id, property 0, binds at index 1.
            stmt.bindLong(1, id);
        }

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }

        Integer type = entity.getType();
        if (type != null) {
            // Integer fields bind with bindLong because SQLite stores all integers as 64-bit.
            stmt.bindLong(3, type);
        }

        Integer direct = entity.getDirect();
        if (direct != null) {
            stmt.bindLong(4, direct);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }

        Long msgTime = entity.getMsgTime();
        if (msgTime != null) {
            stmt.bindLong(6, msgTime);
        }

        Long pullmsgTime = entity.getPullmsgTime();
        if (pullmsgTime != null) {
            stmt.bindLong(7, pullmsgTime);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(8, content);
        }

        String sourceUri = entity.getSourceUri();
        if (sourceUri != null) {
            stmt.bindString(9, sourceUri);
        }

        String uploadUrl = entity.getUploadUrl();
        if (uploadUrl != null) {
            stmt.bindString(10, uploadUrl);
        }

        Integer voiceLength = entity.getVoiceLength();
        if (voiceLength != null) {
            stmt.bindLong(11, voiceLength);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code works when
        // they sit after other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Builds a new entity with each NULL column mapped to null, in the constructor's column
        // order.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // from
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // direct
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // msgTime
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // pullmsgTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // content
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // sourceUri
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // uploadUrl
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // voiceLength
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites every field of an existing entity, including setting null ones, so a refresh
        // leaves no stale values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDirect(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMsgTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setPullmsgTime(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setContent(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSourceUri(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUploadUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setVoiceLength(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }

    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Writes the row id SQLite generated back into the entity, so it carries its key right
        // after insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows update and refresh on stored entities.
        return true;
    }

}
