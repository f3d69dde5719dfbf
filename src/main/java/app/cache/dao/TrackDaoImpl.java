package app.cache.dao;

import android.database.Cursor;

import app.model.records.TimedBlob;

import b.t.g_2;
import b.t.i_2;
import b.t.k;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public final class TrackDaoImpl implements TrackDao {
    public final g_2 __db;

    public final b.t.c_2<TimedBlob> __insertionAdapterOfTimedBlob;

    public final b.t.b_2<TimedBlob> __updateAdapterOfTimedBlob;

    public final k __preparedStmtOfDeleteBefore;

    public TrackDaoImpl(g_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfTimedBlob = new b.t.c_2<TimedBlob>(__db) {
            @Override
            public String c() {
                // With INSERT OR REPLACE, a row that clashes with a uniqueness constraint is
                // replaced. The bindings are sequence to id, payload to track and timeMillis to
                // lastAccessed.
                return "INSERT OR REPLACE INTO `Track` (`id`,`track`,`lastAccessed`) VALUES (?,?,?)";
            }

            @Override
            public void e(b.v.a.f.f_2 stmt, TimedBlob value) {
                stmt.b.bindLong(1, value.sequence);
                // A null payload is stored as SQL NULL instead of an empty blob.
                if (value.payload == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindBlob(2, value.payload);
                }
                stmt.b.bindLong(3, value.timeMillis);
            }
        };
        new AtomicBoolean(false);
        this.__updateAdapterOfTimedBlob = new b.t.b_2<TimedBlob>(__db) {
            @Override
            public String c() {
                return "UPDATE OR ABORT `Track` SET `id` = ?,`track` = ?,`lastAccessed` = ? WHERE `id` = ?";
            }

            @Override
            public void e(b.v.a.f.f_2 stmt, TimedBlob value) {
                stmt.b.bindLong(1, value.sequence);
                if (value.payload == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindBlob(2, value.payload);
                }
                stmt.b.bindLong(3, value.timeMillis);
                // Parameter 4 repeats sequence, so the row is found by its own id and the id
                // itself never changes.
                stmt.b.bindLong(4, value.sequence);
            }
        };
        this.__preparedStmtOfDeleteBefore = new k(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM Track WHERE lastAccessed<?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    public void insert(TimedBlob trackSegment) {
        this.__db.b();
        this.__db.c();
        try {
            this.__insertionAdapterOfTimedBlob.f(trackSegment);
            this.__db.j();
        } finally {
            this.__db.f();
        }
    }

    /**
     * The id is a long both here and in the cursor read, so the full 64-bit range of sequence
     * round-trips. When no row matches, the result is null.
     */
    public TimedBlob findById(long id) {
        final String _sql = "SELECT * FROM Track WHERE id=? LIMIT 1";
        final i_2 _statement = i_2.c(_sql, 1);
        int _argIndex = 1;
        _statement.d(_argIndex, id);
        this.__db.b();
        final Cursor _cursor = b.t.m.b_2.a(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = b.h.b.f_2.A(_cursor, "id");
            final int _cursorIndexOfTrack = b.h.b.f_2.A(_cursor, "track");
            final int _cursorIndexOfLastAccessed = b.h.b.f_2.A(_cursor, "lastAccessed");
            final TimedBlob _result;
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
            _statement.e();
        }
    }

    public void deleteBefore(long time) {
        this.__db.b();
        final b.v.a.f.f_2 _stmt = this.__preparedStmtOfDeleteBefore.a();
        int _argIndex = 1;
        // Only rows whose lastAccessed is strictly less than time are removed. A row stamped
        // exactly at time is kept.
        _stmt.b.bindLong(_argIndex, time);
        this.__db.c();
        try {
            _stmt.a();
            this.__db.j();
        } finally {
            this.__db.f();
            // hand the shared statement back so it can be reused
            final k _shared = this.__preparedStmtOfDeleteBefore;
            if (_stmt == _shared.c) {
                _shared.a.set(false);
            }
        }
    }

    /**
     * If no row has this id, the UPDATE matches nothing and no row is added. Use insert to create
     * a row.
     */
    public void update(TimedBlob one) {
        this.__db.b();
        this.__db.c();
        try {
            // The update sits between c() and j(). f() runs in the finally block even when the
            // update throws.
            this.__updateAdapterOfTimedBlob.f(one);
            this.__db.j();
        } finally {
            this.__db.f();
        }
    }
}
