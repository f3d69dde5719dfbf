package app.cache;

import androidx.room.Room;
import android.content.Context;

import com.privevex.room.Cache_Room;

public class CacheDatabase {

	public static Cache_Room database = null;

	// Lazily builds the "cache" database by loading and initialising the generated Cache_Room implementation.
	public static Cache_Room getDatabase(Context context) {
		// The instance is built once and then kept in the static field, so later calls ignore the
		// context they pass.
		if (database == null) {
			database = Room.databaseBuilder(context, Cache_Room.class, "cache").allowMainThreadQueries().build();
		}
		return database;
	}
}
