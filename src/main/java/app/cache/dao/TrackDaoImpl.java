/*
 * Keeps Track rows, each a blob keyed by a long id with a last-access time. Through Room it offers
 * insert-or-replace, update, lookup by id and pruning by access time. The constructor builds an
 * insertion adapter, an update adapter and a shared DELETE against the given database. Every write
 * opens a transaction, runs its one statement, marks success only if the statement returned, and
 * ends the transaction in finally, so a thrown write rolls back. findById maps at most one row
 * into a TimedBlob, or returns null.
 */
package app.cache.dao;

import android.database.Cursor;

import app.model.records.TimedBlob;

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
public final class TrackDaoImpl implements TrackDao {
    public final RoomDatabase __db;

    /**
     * Writes sequence into id, payload into track (NULL if payload is null) and timeMillis into
     * lastAccessed. OR REPLACE turns a clash on a unique key into a replacement instead of an
     * error.
     */
    public final EntityInsertionAdapter<TimedBlob> __insertionAdapterOfTimedBlob;

    /**
     * Rewrites track and lastAccessed on the row whose id equals sequence. If no row has that id,
     * nothing changes and nothing is inserted.
     */
    public final EntityDeletionOrUpdateAdapter<TimedBlob> __updateAdapterOfTimedBlob;

    public final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

    public TrackDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTimedBlob = new EntityInsertionAdapter<TimedBlob>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Track` (`id`,`track`,`lastAccessed`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TimedBlob value) {
                stmt.bindLong(1, value.sequence);
                if (value.payload == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.payload);
                }
                stmt.bindLong(3, value.timeMillis);
            }
        };
        new AtomicBoolean(false);
        this.__updateAdapterOfTimedBlob = new EntityDeletionOrUpdateAdapter<TimedBlob>(__db) {
            @Override
            public String createQuery() {
                // Under OR ABORT, a constraint violation undoes the statement and throws. That
                // skips setTransactionSuccessful in update, so the transaction rolls back.
                return "UPDATE OR ABORT `Track` SET `id` = ?,`track` = ?,`lastAccessed` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TimedBlob value) {
                stmt.bindLong(1, value.sequence);
                if (value.payload == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.payload);
                }
                stmt.bindLong(3, value.timeMillis);
                // sequence fills both SET id and WHERE id. For sequence 42 the statement is SET id
                // = 42 ... WHERE id = 42, so update never changes a row's id.
                stmt.bindLong(4, value.sequence);
            }
        };
        this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Track WHERE lastAccessed<?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    public void insert(TimedBlob trackSegment) {
        // Room check that the caller is not inside a suspending transaction; it throws otherwise.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfTimedBlob.insert(trackSegment);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    public TimedBlob findById(long id) {
        final String _sql = "SELECT * FROM Track WHERE id=? LIMIT 1";
        // A pooled query with one bind slot, released in finally together with the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // id is a long and is bound without narrowing, so ids beyond the int range still match.
        _statement.bindLong(_argIndex, id);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "track");
            final int _cursorIndexOfLastAccessed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessed");
            final TimedBlob _result;
            // On an empty result, moveToFirst returns false and the method returns null instead of
            // throwing.
            if (_cursor.moveToFirst()) {
                final long _tmpSequence;
                _tmpSequence = _cursor.getLong(_cursorIndexOfId);
                final byte[] _tmpPayload;
                _tmpPayload = _cursor.getBlob(_cursorIndexOfTrack);
                final long _tmpTimeMillis;
                _tmpTimeMillis = _cursor.getLong(_cursorIndexOfLastAccessed);
                _result = new TimedBlob(_tmpSequence,_tmpPayload,_tmpTimeMillis);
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
        // The comparison is strict. With time 2000, a row accessed at 1999 is deleted and a row at
        // 2000 is kept.
        _stmt.bindLong(_argIndex, time);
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

    public void update(TimedBlob one) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The update sits between beginTransaction() and setTransactionSuccessful().
            // endTransaction() runs in the finally block even when the update throws.
            this.__updateAdapterOfTimedBlob.handle(one);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
