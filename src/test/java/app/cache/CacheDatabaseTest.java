/*
 * Exercises the Room cache returned by CacheDatabase.getDatabase through its three DAOs. Each DAO
 * stores records with a timestamp and prunes them with deleteBefore. The database is a static
 * singleton, so each test closes it and clears the static afterwards, and the next getDatabase
 * builds a new one.
 */
package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.model.records.BinaryRecord;
import app.model.records.LabeledRecord;
import app.model.records.TimedBlob;

import com.privevex.room.Cache_Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

    @After
    public void closeDatabase() {
        // Clearing the static after closing lets the next test's getDatabase create a fresh
        // database instead of reusing this one.
        CacheDatabase.database.close();
        CacheDatabase.database = null;
    }

    @Test
    public void tracksAreStoredReplacedFoundAndDroppedWhenOld() {
        Cache_Room db = CacheDatabase.getDatabase(RuntimeEnvironment.getApplication());
        assertSame(db, CacheDatabase.getDatabase(RuntimeEnvironment.getApplication()));

        db.trackDao().insert(new BinaryRecord(7, new byte[]{1, 2}, 1000));
        // A second insert with key 7 replaces the first: the lookup below returns payload {3} and
        // time 2000.
        db.trackDao().insert(new BinaryRecord(7, new byte[]{3}, 2000));
        db.trackDao().insert(new BinaryRecord(8, new byte[]{4}, 500));
        BinaryRecord race = db.trackDao().findByRaceId(7);
        assertArrayEquals(new byte[]{3}, race.payload);
        assertEquals(2000, race.timeMillis);

        // Deletion is strictly before the cutoff: the record at 500 goes, the one stamped exactly
        // 2000 stays.
        db.trackDao().deleteBefore(2000);
        assertNull(db.trackDao().findByRaceId(8));
        assertEquals(7, db.trackDao().findByRaceId(7).kind);

        // 5000000000 is above Integer.MAX_VALUE, so this checks that the ids are kept as longs.
        long id = 5000000000L;
        db.raceDao().insert(new TimedBlob(id, new byte[]{9}, 100));
        db.raceDao().update(new TimedBlob(id, new byte[]{10}, 3000));
        TimedBlob track = db.raceDao().findById(id);
        assertArrayEquals(new byte[]{10}, track.payload);
        // The cutoff 3001 removes the row, whose time is 3000 after the update rather than the
        // insert's 100.
        db.raceDao().deleteBefore(3001);
        assertNull(db.raceDao().findById(id));
    }

    @Test
    public void latestLoginOfARaceIsFound() {
        Cache_Room db = CacheDatabase.getDatabase(RuntimeEnvironment.getApplication());
        db.loginDao().add(new LabeledRecord(3, "112", "AB12", 1000));
        assertEquals("AB12", db.loginDao().findLatestByRaceId(3).tag);
        db.loginDao().update(new LabeledRecord(3, "112", "AB12", 5000));
        assertEquals(5000, db.loginDao().findLatestByRaceId(3).timeMillis);
        // With the cutoff equal to the stored 5000 the login survives; one millisecond later it is
        // gone.
        db.loginDao().deleteBefore(5000);
        assertEquals("112", db.loginDao().findLatestByRaceId(3).name);
        db.loginDao().deleteBefore(5001);
        assertNull(db.loginDao().findLatestByRaceId(3));
    }
}
