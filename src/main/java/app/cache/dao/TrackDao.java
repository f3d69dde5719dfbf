package app.cache.dao;

import app.model.records.TimedBlob;

/**
 * Access to the Track table; TrackDaoImpl carries the SQL.
 */
public interface TrackDao {
    void insert(TimedBlob trackSegment);

    TimedBlob findById(long id);

    void deleteBefore(long time);

    void update(TimedBlob one);
}
