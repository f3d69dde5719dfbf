package com.privevex.room;

import b.t.g_2;

import app.cache.dao.RaceLoginDao;
import app.cache.dao.RaceTrackDao;
import app.cache.dao.TrackDao;

/**
 * Each accessor returns the DAO for one table of this database.
 */
public abstract class Cache_Room extends g_2 {

    public abstract RaceLoginDao loginDao();

    public abstract RaceTrackDao trackDao();

    /**
     * This returns the Track table's DAO, while trackDao serves RaceTrack.
     */
    public abstract TrackDao raceDao();

}
