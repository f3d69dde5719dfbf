package app.cache.dao;

/**
 * Declares no methods, so callers use TrackDaoImpl directly.
 */
public interface TrackDao {
}
