package app.cache.dao;

/**
 * Declares no methods, so callers use RaceTrackDaoImpl directly.
 */
public interface RaceTrackDao {
}
