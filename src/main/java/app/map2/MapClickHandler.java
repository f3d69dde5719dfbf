package app.map2;

import android.graphics.PointF;
import android.graphics.Rect;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;

/**
 * Gestione del click sulla mappa: popup, marker singoli o gruppi di marker
 */
public final class MapClickHandler implements MapboxMap.OnMapClickListener {
    public final MapOverlayController map;
    public final MapboxMap mapView; // la mappa
    public MapClickHandler(MapOverlayController _map,MapboxMap _mapView)
    {
        map=_map;
        mapView=_mapView;
    }

    /**
     * The order is popup, then single markers, then clusters, then a plain map click. The method
     * always returns true, so every click counts as handled.
     */
    @Override
    public boolean onMapClick(LatLng point) {
        //calcola il click dell'utente rispetto ai marker selezionabili
        final PointF _po = mapView.getProjection().toScreenLocation(point);
        //click sul popup ?
        if(map.popupRect!=null && map.popupLocation!=null)
        {
            //posizione del popup sullo schermo
            PointF _pi = mapView.getProjection().toScreenLocation(map.popupLocation);
            // The popup and marker rects are relative to the projected anchor point and are offset
            // to screen coordinates for each test.
            Rect _r = new Rect(map.popupRect);
            _r.offset((int) _pi.x, (int) _pi.y);
            if (_r.contains((int) _po.x, (int) _po.y)) {
                map.cameraListener.onMapLoaded();
                //passo l'evento come gestito
                return true;
            }
        }
        //retangolo del marker euristica per capire in quale marker si è cliccato
        if(map.markerRect!=null) {
            int i = 0;
            //cerco se è stato cliccato un singolo marker
            for (LatLng _p : map.markerPoints) {
                // A removed marker's slot is empty.
                if (_p == null) { ++i; continue; }
                final PointF _pi = mapView.getProjection().toScreenLocation(_p);
                final Rect _r = new Rect(map.markerRect);
                _r.offset((int) _pi.x, (int) _pi.y);
                if (_r.contains((int) _po.x, (int) _po.y)) {
                    map.cameraListener.onStateChanged(i);
                    return true;
                }
                ++i;
            }
            // trovo il gruppo di marker, che sono visualizzati su posizioni ravvicinate, cliccati
            //lista degli indici cliccati
            ArrayList<Integer> indexes=new ArrayList<>();
            // trovo il rettangolo che contiene i marker cliccati
            double minLat = 90.0, minLng = 180.0;
            double maxLat = -90.0, maxLng = -180.0;
            i=0;
            for (LatLng _p : map.clusterPoints) {
                final PointF _pi = mapView.getProjection().toScreenLocation(_p);
                final Rect _r = new Rect(map.markerRect);
                _r.offset((int) _pi.x, (int) _pi.y);
                if (_r.contains((int) _po.x, (int) _po.y)) {
                    indexes.add(i);
                    if (_p.getLatitude() < minLat) {
                        minLat = _p.getLatitude();
                    }
                    if (_p.getLatitude() > maxLat) {
                        maxLat = _p.getLatitude();
                    }
                    if (_p.getLongitude() < minLng) {
                        minLng = _p.getLongitude();
                    }
                    if (_p.getLongitude() > maxLng) {
                        maxLng = _p.getLongitude();
                    }
                }
                ++i;
            }
            //solo un marker è stato selezionato
            if(indexes.size()==1)
            {
                // This index counts into clusterPoints, not markerPoints.
                map.cameraListener.onStateChanged(indexes.get(0));
                return true;
            }
            else {
                //un gruppo di marker e quindi zoom sul gruppo, ovvero inquadrare il gruppo nella view
                if (indexes.size()>1)
                {
                    //inquadro i marker
                    map.fitBoundsWithPadding(LatLngBounds.from(maxLat, maxLng, minLat, minLng), 0.25F);
                    return true;
                }
            }
        }
        // A click that hits nothing reports the raw coordinates.
        map.cameraListener.onCenterChanged(point.getLatitude(), point.getLongitude());
        return true;
    }

}
