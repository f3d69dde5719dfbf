/*
 * Caches one binary track per race in the RaceTrack table through Room, with an insert, a lookup
 * by race and a prune by access time. The constructor builds the insertion adapter and the shared
 * delete statement, and later calls reuse them. insert and deleteBefore each run one statement
 * inside a transaction. findByRaceId maps at most one row back into a BinaryRecord.
 */
package app.cache.dao;

import android.database.Cursor;

import app.model.records.BinaryRecord;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public final class RaceTrackDaoImpl implements RaceTrackDao {
    public final RoomDatabase __db;

    /**
     * Binds kind into raceId, payload into track as a blob (NULL when payload is null) and
     * timeMillis into lastAccessed. OR REPLACE swaps out any row that clashes on a unique key
     * instead of failing.
     */
    public final EntityInsertionAdapter<BinaryRecord> __insertionAdapterOfBinaryRecord;

    /**
     * A single compiled DELETE shared across calls; acquire hands it out and release must return
     * it.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

    public RaceTrackDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBinaryRecord = new EntityInsertionAdapter<BinaryRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `RaceTrack` (`raceId`,`track`,`lastAccessed`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BinaryRecord value) {
                stmt.bindLong(1, value.kind);
                if (value.payload == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.payload);
                }
                stmt.bindLong(3, value.timeMillis);
            }
        };
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM RaceTrack WHERE lastAccessed<?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    public void insert(BinaryRecord raceTrack) {
        // Room check that the caller is not inside a suspending transaction; it throws otherwise.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The write sits between beginTransaction() and setTransactionSuccessful().
            // endTransaction() runs in the finally block even when the write throws.
            this.__insertionAdapterOfBinaryRecord.insert(raceTrack);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this race id. LIMIT 1 without ORDER BY leaves the choice among
     * several matches to SQLite.
     */
    public BinaryRecord findByRaceId(int race_id) {
        final String _sql = "SELECT * FROM RaceTrack WHERE raceId=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, race_id);
        this.__db.assertNotSuspendingTransaction();
        // The false argument means the cursor is not copied, and null means there is no
        // cancellation signal. Both the cursor and the pooled query are released in finally, even
        // when mapping throws.
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfRaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "raceId");
            final int _cursorIndexOfTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "track");
            final int _cursorIndexOfLastAccessed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessed");
            final BinaryRecord _result;
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfRaceId);
                final byte[] _tmpTrack;
                // getBlob returns null for a NULL track, so a payload stored as null comes back as
                // null.
                _tmpTrack = _cursor.getBlob(_cursorIndexOfTrack);
                final long _tmpLastAccessed;
                _tmpLastAccessed = _cursor.getLong(_cursorIndexOfLastAccessed);
                _result = new BinaryRecord(_tmpId,_tmpTrack,_tmpLastAccessed);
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
        // lastAccessed is compared strictly. With time 5000, rows accessed at 4999 are removed and
        // rows at 5000 are kept.
        _stmt.bindLong(_argIndex, time);
        this.__db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of deleted rows, which is not used here.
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
