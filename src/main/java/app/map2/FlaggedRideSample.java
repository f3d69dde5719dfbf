package app.map2;

import app.ride.RideSample;

/**
 * Uno {@link RideSample} sulla mappa che può essere selezionato (flagged) con etichetta opzionale.
 */
public class FlaggedRideSample extends RideSample {
    public int rank, score, level;
    public String label;
    public long id;
    public boolean flagged; // indicato dal bit 31 dell'id

    public FlaggedRideSample(long _id,float latitude, float longitude) {
        super();
        // Bit 31 sets the flag. An id of 0x80000005 is flagged and 5 is not. The full id,
        // including the bit, is kept.
        flagged=(_id&0x80000000L)==0x80000000L;
        id=_id;
        point.latitude=latitude;
        point.longitude=longitude;
        label = null; // etichetta opzionale
        rank=0;
        score =0;
        level=0;
    }
}
