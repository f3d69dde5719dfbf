package app.cache;

import android.app.ActivityManager;
import android.content.Context;

import b.t.g_2;
import b.t.j;
import b.v.a.c_2;
import b.v.a.f.d_2;

import com.privevex.room.Cache_Room;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class CacheDatabase {

	public static Cache_Room database = null;

	// Lazily builds the "cache" database by loading and initialising the generated Cache_Room implementation.
	public static Cache_Room getDatabase(Context context) {
		// The instance is built once and then kept in the static field, so later calls ignore the
		// context they pass.
		if (database == null) {
			g_2.c_2 migrations = new g_2.c_2();
			g_2.b_2 writeAheadLogging = g_2.b_2.WRITE_AHEAD_LOGGING;
			if (context == null) {
				// The context is checked before any reflection or configuration work starts.
				throw new IllegalArgumentException("Cannot provide null context for the database.");
			}
			Executor executor = b.c.a.a.a_2.d;
			d_2 openHelperFactory = new d_2();
			// write-ahead logging unless the device reports low RAM
			ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
			// A null ActivityManager also falls back to TRUNCATE.
			g_2.b_2 journalMode = activityManager != null && !activityManager.isLowRamDevice()
					? writeAheadLogging : g_2.b_2.TRUNCATE;
			b.t.a_2 configuration = new b.t.a_2(context, "cache", openHelperFactory, migrations, null, true,
					journalMode, executor, executor, false, true, false, null, null, null);
			String packageName = Cache_Room.class.getPackage().getName();
			String canonicalName = Cache_Room.class.getCanonicalName();
			// The implementation name is the class name without its package, with dots replaced by
			// underscores and "_Impl" added. For example, com.privevex.room.Cache_Room gives
			// Cache_Room_Impl, and a nested Outer.Inner would give Outer_Inner_Impl.
			String implName = (!packageName.isEmpty()
					? canonicalName.substring(packageName.length() + 1) : canonicalName).replace('.', '_') + "_Impl";
			Object instance;
			try {
				// The package prefix is added back for the lookup. A missing or inaccessible class
				// ends in a RuntimeException, not a null database.
				instance = Class.forName(packageName.isEmpty() ? implName : packageName + "." + implName).newInstance();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("cannot find implementation for " + Cache_Room.class.getCanonicalName()
						+ ". " + implName + " does not exist");
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Cannot access the constructor" + Cache_Room.class.getCanonicalName());
			} catch (InstantiationException e) {
				throw new RuntimeException("Failed to create an instance of " + Cache_Room.class.getCanonicalName());
			}
			g_2 roomDatabase = (g_2) instance;
			c_2 openHelper = roomDatabase.e(configuration);
			roomDatabase.c = openHelper;
			if (openHelper instanceof j) {
				((j) openHelper).f = configuration;
			}
			boolean walEnabled = configuration.f == writeAheadLogging;
			openHelper.a(walEnabled);
			roomDatabase.g = null;
			roomDatabase.b_4 = configuration.g;
			new ArrayDeque<>();
			roomDatabase.e = configuration.e;
			roomDatabase.f = walEnabled;
			database = (Cache_Room) roomDatabase;
		}
		return database;
	}
}
