/*
 * Implements the Room database declared by Cache_Room over three tables: RaceTrack, RaceLogin and
 * Track. createOpenHelper wraps a schema-version-1 delegate that creates, drops and validates
 * those tables, and hands it to the configured SQLite helper factory. Room calls the delegate's
 * hooks when the file is created or opened. The invalidation tracker watches the same three table
 * names, so observers of them are told about writes. Each DAO accessor lazily builds one
 * implementation bound to this database, and clearAllTables empties every table in one transaction
 * before reclaiming space.
 */
package com.privevex.room;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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

    // Cached DAO instances are volatile so that the unlocked null check in each accessor sees an
    // object that another thread fully wrote under the lock.
    public volatile RaceTrackDao trackDao;
    public volatile RaceLoginDao loginDao;
    public volatile TrackDao raceDao;

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so both maps are empty. Only the table names in
        // the varargs list are tracked, so a table left out of it would not notify observers.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables,
                "RaceTrack", "RaceLogin", "Track");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 given to Delegate is the schema version. RoomOpenHelper compares it with the
        // version stored in the file and, when they differ, runs migrations or drops and recreates
        // the tables through dropAllTables and createAllTables, as configured.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // These definitions must match, column for column, the TableInfo expectations in
                // onValidateSchema; otherwise every later open fails validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RaceTrack` (`raceId` INTEGER NOT NULL, `track` BLOB NOT NULL, `lastAccessed` INTEGER NOT NULL, PRIMARY KEY(`raceId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RaceLogin` (`raceId` INTEGER NOT NULL, `athleteNumber` TEXT NOT NULL, `athleteCode` TEXT NOT NULL, `addedOn` INTEGER NOT NULL, PRIMARY KEY(`raceId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Track` (`id` INTEGER NOT NULL, `track` BLOB NOT NULL, `lastAccessed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // room_master_table holds a single row, id 42, that records the identity hash.
                // Room reads it on open to detect a schema that differs from this code.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This literal is identical to the first string passed to RoomOpenHelper below; the two
                // should change together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5869a2cf90bf6d1e072a29d99b5e8385')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the three entity tables are dropped. room_master_table stays, and
                // createAllTables rewrites its row with INSERT OR REPLACE.
                _db.execSQL("DROP TABLE IF EXISTS `RaceTrack`");
                _db.execSQL("DROP TABLE IF EXISTS `RaceLogin`");
                _db.execSQL("DROP TABLE IF EXISTS `Track`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Runs the callbacks registered on the database builder, right after
                // createAllTables has built a new file.
                if (mCallbacks != null) {
                    for (int _i = 0; _i < mCallbacks.size(); _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open database is handed to Room, which the DAOs and the invalidation
                // tracker go through from here on.
                mDatabase = _db;
                // Sets up the tracking that carries writes on the three tables to observers. It
                // needs the connection just assigned, and it runs before the user onOpen
                // callbacks.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0; _i < mCallbacks.size(); _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsRaceTrack = new HashMap<>(3);
                _columnsRaceTrack.put("raceId", new TableInfo.Column("raceId", "INTEGER", true, 1, null, 1));
                _columnsRaceTrack.put("track", new TableInfo.Column("track", "BLOB", true, 0, null, 1));
                _columnsRaceTrack.put("lastAccessed", new TableInfo.Column("lastAccessed", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRaceTrack = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesRaceTrack = new HashSet<>(0);
                final TableInfo _infoRaceTrack = new TableInfo("RaceTrack", _columnsRaceTrack, _foreignKeysRaceTrack, _indicesRaceTrack);
                final TableInfo _existingRaceTrack = TableInfo.read(_db, "RaceTrack");
                if (!_infoRaceTrack.equals(_existingRaceTrack)) {
                    return new RoomOpenHelper.ValidationResult(false, "RaceTrack(com.privevex.room.entity.RaceTrack).\n"
                            + " Expected:\n" + _infoRaceTrack + "\n"
                            + " Found:\n" + _existingRaceTrack);
                }
                final HashMap<String, TableInfo.Column> _columnsRaceLogin = new HashMap<>(4);
                _columnsRaceLogin.put("raceId", new TableInfo.Column("raceId", "INTEGER", true, 1, null, 1));
                _columnsRaceLogin.put("athleteNumber", new TableInfo.Column("athleteNumber", "TEXT", true, 0, null, 1));
                _columnsRaceLogin.put("athleteCode", new TableInfo.Column("athleteCode", "TEXT", true, 0, null, 1));
                _columnsRaceLogin.put("addedOn", new TableInfo.Column("addedOn", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRaceLogin = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesRaceLogin = new HashSet<>(0);
                final TableInfo _infoRaceLogin = new TableInfo("RaceLogin", _columnsRaceLogin, _foreignKeysRaceLogin, _indicesRaceLogin);
                final TableInfo _existingRaceLogin = TableInfo.read(_db, "RaceLogin");
                if (!_infoRaceLogin.equals(_existingRaceLogin)) {
                    return new RoomOpenHelper.ValidationResult(false, "RaceLogin(com.privevex.room.entity.RaceLogin).\n"
                            + " Expected:\n" + _infoRaceLogin + "\n"
                            + " Found:\n" + _existingRaceLogin);
                }
                final HashMap<String, TableInfo.Column> _columnsTrack = new HashMap<>(3);
                _columnsTrack.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTrack.put("track", new TableInfo.Column("track", "BLOB", true, 0, null, 1));
                _columnsTrack.put("lastAccessed", new TableInfo.Column("lastAccessed", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTrack = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesTrack = new HashSet<>(0);
                final TableInfo _infoTrack = new TableInfo("Track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
                final TableInfo _existingTrack = TableInfo.read(_db, "Track");
                if (!_infoTrack.equals(_existingTrack)) {
                    return new RoomOpenHelper.ValidationResult(false, "Track(com.privevex.room.entity.Track).\n"
                            + " Expected:\n" + _infoTrack + "\n"
                            + " Found:\n" + _existingTrack);
                }
                // Reached only when all three tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5869a2cf90bf6d1e072a29d99b5e8385", "5d276e4d2aa3dfbf7caa5d9cb03cdfa6");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // Checked before the helper configuration is built, since that configuration is built from
        // this context.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context)
                .name(_name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration picks the SQLite helper implementation. The callback
        // built above is how that helper reaches the create, open and validate hooks.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the deletes, the checkpoint and VACUUM
        // all block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes commit together or not at all: a failure skips
            // setTransactionSuccessful, and endTransaction in finally then rolls them back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `RaceTrack`");
            _db.execSQL("DELETE FROM `RaceLogin`");
            _db.execSQL("DELETE FROM `Track`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Outside the transaction the freed pages can be given back to the file system.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection, for example when clearAllTables is
            // called inside another transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public RaceLoginDao loginDao() {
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
