/*
 * Stores, updates, reads and prunes rows of the RaceLogin table for LabeledRecord values through
 * Room. The constructor builds two entity adapters and one shared delete statement against the
 * given RoomDatabase, and every later call reuses them. Each write method wraps its single
 * statement in a database transaction. The lookup opens a pooled query, maps at most one cursor
 * row back into a LabeledRecord, and releases the query and cursor before returning.
 */
package app.cache.dao;

import android.database.Cursor;

import app.model.records.LabeledRecord;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public final class RaceLoginDaoImpl implements RaceLoginDao {
    /**
     * The database that every adapter, statement and transaction in this class is bound to; it is
     * supplied by the constructor and never replaced.
     */
    public final RoomDatabase __db;

    /**
     * Writes code, name, tag and timeMillis into raceId, athleteNumber, athleteCode and addedOn,
     * in that order. With OR REPLACE, a row that clashes on a unique key is deleted and replaced
     * instead of making the insert fail.
     */
    public final EntityInsertionAdapter<LabeledRecord> __insertionAdapterOfLabeledRecord;

    public final EntityDeletionOrUpdateAdapter<LabeledRecord> __updateAdapterOfLabeledRecord;

    public final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

    public RaceLoginDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLabeledRecord = new EntityInsertionAdapter<LabeledRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `RaceLogin` (`raceId`,`athleteNumber`,`athleteCode`,`addedOn`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LabeledRecord value) {
                stmt.bindLong(1, value.code);
                // Null fields are bound with bindNull, so the column holds SQL NULL and reads back
                // as null.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.tag == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.tag);
                }
                stmt.bindLong(4, value.timeMillis);
            }
        };
        new AtomicBoolean(false);
        this.__updateAdapterOfLabeledRecord = new EntityDeletionOrUpdateAdapter<LabeledRecord>(__db) {
            @Override
            public String createQuery() {
                // Under OR ABORT, a constraint violation undoes the statement and throws. That
                // skips setTransactionSuccessful in update, so the whole transaction rolls back.
                return "UPDATE OR ABORT `RaceLogin` SET `raceId` = ?,`athleteNumber` = ?,`athleteCode` = ?,`addedOn` = ? WHERE `raceId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LabeledRecord value) {
                stmt.bindLong(1, value.code);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.tag == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.tag);
                }
                stmt.bindLong(4, value.timeMillis);
                // code is bound both as the new raceId (slot 1) and in the WHERE clause (slot 5),
                // so update never moves a row to another race. For code 7 the statement is SET
                // raceId = 7 ... WHERE raceId = 7.
                stmt.bindLong(5, value.code);
            }
        };
        // The DELETE is compiled once and handed out by acquire; deleteBefore must release it
        // after each use.
        this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM RaceLogin WHERE addedOn<?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    public void add(LabeledRecord entry) {
        // Room check that the calling thread is not inside a suspending transaction; it throws
        // otherwise.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfLabeledRecord.insert(entry);
            // The transaction is marked for commit only after insert returns. If insert throws,
            // endTransaction in finally rolls it back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Rewrites the row with the entry's raceId; when there is none, nothing is added.
     */
    public void update(LabeledRecord entry) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__updateAdapterOfLabeledRecord.handle(entry);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns the race's row with the greatest addedOn, or null when the race has none. Rows that
     * tie on addedOn have no defined order among themselves.
     */
    public LabeledRecord findLatestByRaceId(int id) {
        final String _sql = "SELECT * FROM RaceLogin WHERE raceId=? ORDER BY addedOn DESC LIMIT 1";
        // Takes a pooled query with one bind slot. It is released in finally, so the pool gets it
        // back even when mapping throws.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        // The false argument keeps the cursor uncopied, and null means there is no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Each column lookup throws if the table lacks that column, before any row is read.
            final int _cursorIndexOfRaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "raceId");
            final int _cursorIndexOfAthleteNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "athleteNumber");
            final int _cursorIndexOfAthleteCode = CursorUtil.getColumnIndexOrThrow(_cursor, "athleteCode");
            final int _cursorIndexOfAddedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "addedOn");
            final LabeledRecord _result;
            if (_cursor.moveToFirst()) {
                final int _tmpRaceId;
                _tmpRaceId = _cursor.getInt(_cursorIndexOfRaceId);
                final String _tmpAthleteNumber;
                _tmpAthleteNumber = _cursor.getString(_cursorIndexOfAthleteNumber);
                final String _tmpAthleteCode;
                _tmpAthleteCode = _cursor.getString(_cursorIndexOfAthleteCode);
                final long _tmpAddedOn;
                _tmpAddedOn = _cursor.getLong(_cursorIndexOfAddedOn);
                // The constructor arguments follow the column order: raceId, athleteNumber,
                // athleteCode, addedOn.
                _result = new LabeledRecord(_tmpRaceId,_tmpAthleteNumber,_tmpAthleteCode,_tmpAddedOn);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public void deleteBefore(long time) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBefore.acquire();
        int _argIndex = 1;
        // The comparison is strict. With time 1000, a row added at 999 is removed and a row added
        // at 1000 stays.
        _stmt.bindLong(_argIndex, time);
        // The statement is acquired and bound before the transaction opens. It is released only
        // after endTransaction, whether the delete succeeded or failed.
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // hand the shared statement back so it can be reused
            final SharedSQLiteStatement _shared = this.__preparedStmtOfDeleteBefore;
            _shared.release(_stmt);
        }
    }
}
