/*
 * Declares the Room database as three abstract accessors, one for each DAO type, which the
 * generated subclass implements.
 */
package com.privevex.room;

import androidx.room.RoomDatabase;

import app.cache.dao.RaceLoginDao;
import app.cache.dao.RaceTrackDao;
import app.cache.dao.TrackDao;

public abstract class Cache_Room extends RoomDatabase {

    public abstract RaceLoginDao loginDao();

    public abstract RaceTrackDao trackDao();

    public abstract TrackDao raceDao();

}
