package app.cache.dao;

import app.model.records.LabeledRecord;

/**
 * Access to the RaceLogin table; RaceLoginDaoImpl carries the SQL.
 */
public interface RaceLoginDao {
    void add(LabeledRecord entry);

    void update(LabeledRecord entry);

    LabeledRecord findLatestByRaceId(int id);

    void deleteBefore(long time);
}
