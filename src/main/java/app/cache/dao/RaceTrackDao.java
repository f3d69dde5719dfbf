package app.cache.dao;

import app.model.records.BinaryRecord;

/**
 * Access to the RaceTrack table; RaceTrackDaoImpl carries the SQL.
 */
public interface RaceTrackDao {
    void insert(BinaryRecord raceTrack);

    BinaryRecord findByRaceId(int race_id);

    void deleteBefore(long time);
}
