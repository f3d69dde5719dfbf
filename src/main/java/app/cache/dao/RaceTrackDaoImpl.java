package app.cache.dao;

import android.database.Cursor;

import app.model.records.BinaryRecord;

import b.t.g_2;
import b.t.i_2;
import b.t.k;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public final class RaceTrackDaoImpl implements RaceTrackDao {
    public final g_2 __db;

    public final b.t.c_2<BinaryRecord> __insertionAdapterOfBinaryRecord;

    public final k __preparedStmtOfDeleteBefore;

    public RaceTrackDaoImpl(g_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfBinaryRecord = new b.t.c_2<BinaryRecord>(__db) {
            @Override
            public String c() {
                // With INSERT OR REPLACE, a row that clashes with a uniqueness constraint is
                // replaced. The bindings are kind to raceId, payload to track and timeMillis to
                // lastAccessed.
                return "INSERT OR REPLACE INTO `RaceTrack` (`raceId`,`track`,`lastAccessed`) VALUES (?,?,?)";
            }

            @Override
            public void e(b.v.a.f.f_2 stmt, BinaryRecord value) {
                stmt.b.bindLong(1, value.kind);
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
        new AtomicBoolean(false);
        this.__preparedStmtOfDeleteBefore = new k(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM RaceTrack WHERE lastAccessed<?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    public void insert(BinaryRecord raceTrack) {
        this.__db.b();
        this.__db.c();
        try {
            // The write sits between c() and j(). f() runs in the finally block even when the
            // write throws.
            this.__insertionAdapterOfBinaryRecord.f(raceTrack);
            this.__db.j();
        } finally {
            this.__db.f();
        }
    }

    public BinaryRecord findByRaceId(int race_id) {
        // There is no ORDER BY, so if several rows share a raceId, which one is returned is not
        // defined.
        final String _sql = "SELECT * FROM RaceTrack WHERE raceId=? LIMIT 1";
        final i_2 _statement = i_2.c(_sql, 1);
        int _argIndex = 1;
        _statement.d(_argIndex, race_id);
        this.__db.b();
        final Cursor _cursor = b.t.m.b_2.a(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfRaceId = b.h.b.f_2.A(_cursor, "raceId");
            final int _cursorIndexOfTrack = b.h.b.f_2.A(_cursor, "track");
            final int _cursorIndexOfLastAccessed = b.h.b.f_2.A(_cursor, "lastAccessed");
            final BinaryRecord _result;
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfRaceId);
                final byte[] _tmpTrack;
                _tmpTrack = _cursor.getBlob(_cursorIndexOfTrack);
                final long _tmpLastAccessed;
                _tmpLastAccessed = _cursor.getLong(_cursorIndexOfLastAccessed);
                _result = new BinaryRecord(_tmpId,_tmpTrack,_tmpLastAccessed);
            } else {
                // When no row matches, the result is null.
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
}
