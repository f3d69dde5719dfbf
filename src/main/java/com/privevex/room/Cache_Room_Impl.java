package com.privevex.room;

import android.content.Context;

import b.t.f_2;
import b.t.h_2;

import app.cache.dao.RaceLoginDao;
import app.cache.dao.RaceLoginDaoImpl;
import app.cache.dao.RaceTrackDao;
import app.cache.dao.RaceTrackDaoImpl;
import app.cache.dao.TrackDao;
import app.cache.dao.TrackDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Cache_Room_Impl extends Cache_Room {

    // Volatile so the unlocked first read in each accessor sees a fully built DAO.
    public volatile RaceTrackDao trackDao;
    public volatile RaceLoginDao loginDao;
    public volatile TrackDao raceDao;

    @Override
    public f_2 d() {
        // The three table names passed below match the three tables created in the open callback.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new f_2(this, _shadowTablesMap, _viewTables,
                "RaceTrack", "RaceLogin", "Track");
    }

    @Override
    public b.v.a.c_2 e(b.t.a_2 configuration) {
        final h_2 _openCallback = new h_2(configuration, new h_2.a_2(1) {

            @Override
            public void a(b.v.a.b_2 _db) {
                final b.v.a.f.a_2 _db_1 = (b.v.a.f.a_2) _db;
                // Each table has one INTEGER primary key, so there is at most one row per raceId
                // or id, and every column is NOT NULL.
                _db_1.b.execSQL("CREATE TABLE IF NOT EXISTS `RaceTrack` (`raceId` INTEGER NOT NULL, `track` BLOB NOT NULL, `lastAccessed` INTEGER NOT NULL, PRIMARY KEY(`raceId`))");
                final b.v.a.f.a_2 _db_2 = (b.v.a.f.a_2) _db;
                _db_2.b.execSQL("CREATE TABLE IF NOT EXISTS `RaceLogin` (`raceId` INTEGER NOT NULL, `athleteNumber` TEXT NOT NULL, `athleteCode` TEXT NOT NULL, `addedOn` INTEGER NOT NULL, PRIMARY KEY(`raceId`))");
                final b.v.a.f.a_2 _db_3 = (b.v.a.f.a_2) _db;
                _db_3.b.execSQL("CREATE TABLE IF NOT EXISTS `Track` (`id` INTEGER NOT NULL, `track` BLOB NOT NULL, `lastAccessed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                final b.v.a.f.a_2 _db_4 = (b.v.a.f.a_2) _db;
                // The fixed id 42 with INSERT OR REPLACE keeps a single row that is overwritten
                // rather than duplicated.
                _db_4.b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                final b.v.a.f.a_2 _db_5 = (b.v.a.f.a_2) _db;
                // This literal is identical to the first string passed to h_2 below; the two
                // should change together.
                _db_5.b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5869a2cf90bf6d1e072a29d99b5e8385')");
            }

            @Override
            public h_2.b_2 b(b.v.a.b_2 _db) {
                final HashMap<String, b.t.m.c_2.a_2> _columnsRaceTrack = new HashMap<>(3);
                // The type strings and the true flags mirror the types and NOT NULL in the CREATE
                // statements above. The fourth argument is 1 only on the PRIMARY KEY column. Edit
                // both places together.
                _columnsRaceTrack.put("raceId", new b.t.m.c_2.a_2("raceId", "INTEGER", true, 1, null, 1));
                _columnsRaceTrack.put("track", new b.t.m.c_2.a_2("track", "BLOB", true, 0, null, 1));
                _columnsRaceTrack.put("lastAccessed", new b.t.m.c_2.a_2("lastAccessed", "INTEGER", true, 0, null, 1));
                // Empty because the CREATE statements declare no foreign keys or indices.
                final HashSet<b.t.m.c_2.b_2> _foreignKeysRaceTrack = new HashSet<>(0);
                final HashSet<b.t.m.c_2.d_2> _indicesRaceTrack = new HashSet<>(0);
                final b.t.m.c_2 _infoRaceTrack = new b.t.m.c_2("RaceTrack", _columnsRaceTrack, _foreignKeysRaceTrack, _indicesRaceTrack);
                final b.t.m.c_2 _existingRaceTrack = b.t.m.c_2.a(_db, "RaceTrack");
                if (!_infoRaceTrack.equals(_existingRaceTrack)) {
                    return new h_2.b_2(false, "RaceTrack(com.privevex.room.entity.RaceTrack).\n"
                            + " Expected:\n" + _infoRaceTrack + "\n"
                            + " Found:\n" + _existingRaceTrack);
                }
                final HashMap<String, b.t.m.c_2.a_2> _columnsRaceLogin = new HashMap<>(4);
                _columnsRaceLogin.put("raceId", new b.t.m.c_2.a_2("raceId", "INTEGER", true, 1, null, 1));
                _columnsRaceLogin.put("athleteNumber", new b.t.m.c_2.a_2("athleteNumber", "TEXT", true, 0, null, 1));
                _columnsRaceLogin.put("athleteCode", new b.t.m.c_2.a_2("athleteCode", "TEXT", true, 0, null, 1));
                _columnsRaceLogin.put("addedOn", new b.t.m.c_2.a_2("addedOn", "INTEGER", true, 0, null, 1));
                final HashSet<b.t.m.c_2.b_2> _foreignKeysRaceLogin = new HashSet<>(0);
                final HashSet<b.t.m.c_2.d_2> _indicesRaceLogin = new HashSet<>(0);
                final b.t.m.c_2 _infoRaceLogin = new b.t.m.c_2("RaceLogin", _columnsRaceLogin, _foreignKeysRaceLogin, _indicesRaceLogin);
                final b.t.m.c_2 _existingRaceLogin = b.t.m.c_2.a(_db, "RaceLogin");
                if (!_infoRaceLogin.equals(_existingRaceLogin)) {
                    return new h_2.b_2(false, "RaceLogin(com.privevex.room.entity.RaceLogin).\n"
                            + " Expected:\n" + _infoRaceLogin + "\n"
                            + " Found:\n" + _existingRaceLogin);
                }
                final HashMap<String, b.t.m.c_2.a_2> _columnsTrack = new HashMap<>(3);
                _columnsTrack.put("id", new b.t.m.c_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsTrack.put("track", new b.t.m.c_2.a_2("track", "BLOB", true, 0, null, 1));
                _columnsTrack.put("lastAccessed", new b.t.m.c_2.a_2("lastAccessed", "INTEGER", true, 0, null, 1));
                final HashSet<b.t.m.c_2.b_2> _foreignKeysTrack = new HashSet<>(0);
                final HashSet<b.t.m.c_2.d_2> _indicesTrack = new HashSet<>(0);
                final b.t.m.c_2 _infoTrack = new b.t.m.c_2("Track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
                final b.t.m.c_2 _existingTrack = b.t.m.c_2.a(_db, "Track");
                if (!_infoTrack.equals(_existingTrack)) {
                    return new h_2.b_2(false, "Track(com.privevex.room.entity.Track).\n"
                            + " Expected:\n" + _infoTrack + "\n"
                            + " Found:\n" + _existingTrack);
                }
                // Reached only when all three tables match.
                return new h_2.b_2(true, null);
            }
        }, "5869a2cf90bf6d1e072a29d99b5e8385", "5d276e4d2aa3dfbf7caa5d9cb03cdfa6");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // Fails before any helper is built when the configuration has no context.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final b.v.a.c_2.b_2 _sqliteConfig = new b.v.a.c_2.b_2(_context, _name, _openCallback);
        final b.v.a.c_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public RaceLoginDao loginDao() {
        // Double-checked lazy creation gives one DAO per database instance. All three accessors
        // lock on this object.
        if (loginDao != null) {
            return loginDao;
        } else {
            synchronized (this) {
                if (loginDao == null) {
                    loginDao = new RaceLoginDaoImpl(this);
                }
                return loginDao;
            }
        }
    }

    @Override
    public RaceTrackDao trackDao() {
        if (trackDao != null) {
            return trackDao;
        } else {
            synchronized (this) {
                if (trackDao == null) {
                    trackDao = new RaceTrackDaoImpl(this);
                }
                return trackDao;
            }
        }
    }

    @Override
    public TrackDao raceDao() {
        if (raceDao != null) {
            return raceDao;
        } else {
            synchronized (this) {
                if (raceDao == null) {
                    raceDao = new TrackDaoImpl(this);
                }
                return raceDao;
            }
        }
    }
}
