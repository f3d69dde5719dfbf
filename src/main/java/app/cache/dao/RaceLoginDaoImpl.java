package app.cache.dao;

import android.database.Cursor;

import app.model.records.LabeledRecord;

import b.t.g_2;
import b.t.i_2;
import b.t.k;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public final class RaceLoginDaoImpl implements RaceLoginDao {
    public final g_2 __db;

    public final b.t.c_2<LabeledRecord> __insertionAdapterOfLabeledRecord;

    public final b.t.b_2<LabeledRecord> __updateAdapterOfLabeledRecord;

    public final k __preparedStmtOfDeleteBefore;

    public RaceLoginDaoImpl(g_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfLabeledRecord = new b.t.c_2<LabeledRecord>(__db) {
            @Override
            public String c() {
                // With INSERT OR REPLACE, a row that clashes with a uniqueness constraint is
                // deleted and replaced instead of making the insert fail.
                return "INSERT OR REPLACE INTO `RaceLogin` (`raceId`,`athleteNumber`,`athleteCode`,`addedOn`) VALUES (?,?,?,?)";
            }

            @Override
            public void e(b.v.a.f.f_2 stmt, LabeledRecord value) {
                // The bind order must match the column list: code to raceId, name to
                // athleteNumber, tag to athleteCode and timeMillis to addedOn. Null strings are
                // stored as SQL NULL.
                stmt.b.bindLong(1, value.code);
                if (value.name == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindString(2, value.name);
                }
                if (value.tag == null) {
                    stmt.b.bindNull(3);
                } else {
                    stmt.b.bindString(3, value.tag);
                }
                stmt.b.bindLong(4, value.timeMillis);
            }
        };
        new AtomicBoolean(false);
        this.__updateAdapterOfLabeledRecord = new b.t.b_2<LabeledRecord>(__db) {
            @Override
            public String c() {
                // The WHERE clause matches on the raceId passed as parameter 5. With OR ABORT, a
                // constraint violation undoes only this statement.
                return "UPDATE OR ABORT `RaceLogin` SET `raceId` = ?,`athleteNumber` = ?,`athleteCode` = ?,`addedOn` = ? WHERE `raceId` = ?";
            }

            @Override
            public void e(b.v.a.f.f_2 stmt, LabeledRecord value) {
                stmt.b.bindLong(1, value.code);
                if (value.name == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindString(2, value.name);
                }
                if (value.tag == null) {
                    stmt.b.bindNull(3);
                } else {
                    stmt.b.bindString(3, value.tag);
                }
                stmt.b.bindLong(4, value.timeMillis);
                // Parameter 5 repeats code, so the row is found by the raceId it already has.
                stmt.b.bindLong(5, value.code);
            }
        };
        this.__preparedStmtOfDeleteBefore = new k(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM RaceLogin WHERE addedOn<?";
                return _query;
            }
        };
        new AtomicBoolean(false);
    }

    public LabeledRecord findLatestByRaceId(int id) {
        // Only the newest row for the race is returned, the one with the highest addedOn.
        final String _sql = "SELECT * FROM RaceLogin WHERE raceId=? ORDER BY addedOn DESC LIMIT 1";
        final i_2 _statement = i_2.c(_sql, 1);
        int _argIndex = 1;
        _statement.d(_argIndex, id);
        this.__db.b();
        final Cursor _cursor = b.t.m.b_2.a(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfRaceId = b.h.b.f_2.A(_cursor, "raceId");
            final int _cursorIndexOfAthleteNumber = b.h.b.f_2.A(_cursor, "athleteNumber");
            final int _cursorIndexOfAthleteCode = b.h.b.f_2.A(_cursor, "athleteCode");
            final int _cursorIndexOfAddedOn = b.h.b.f_2.A(_cursor, "addedOn");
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
                // The constructor arguments follow the column order, the same order the insert
                // binds code, name, tag and timeMillis.
                _result = new LabeledRecord(_tmpRaceId,_tmpAthleteNumber,_tmpAthleteCode,_tmpAddedOn);
            } else {
                // When no row matches, the result is null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor and the statement are released even when reading a column throws.
            _cursor.close();
            _statement.e();
        }
    }

    public void deleteBefore(long time) {
        this.__db.b();
        final b.v.a.f.f_2 _stmt = this.__preparedStmtOfDeleteBefore.a();
        int _argIndex = 1;
        // Only rows whose addedOn is strictly less than time are removed. A row stamped exactly at
        // time is kept.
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
