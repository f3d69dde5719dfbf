package app.cache.dao;

/**
 * Declares no methods, so callers use RaceLoginDaoImpl directly.
 */
public interface RaceLoginDao {
}
