package app.map2;

import android.graphics.PointF;
import android.graphics.Rect;

import c.f.d.p.x;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.NativeMapView;

import java.util.ArrayList;

/**
 * Gestione del click sulla mappa: popup, marker singoli o gruppi di marker
 */
public final class MapClickHandler implements x.k {
    public final MapOverlayController map;
    public final x mapView; // la mappa
    public MapClickHandler(MapOverlayController _map,x _mapView)
    {
        map=_map;
        mapView=_mapView;
    }

    /**
     * The order is popup, then single markers, then clusters, then a plain map click. The method
     * always returns true, so every click counts as handled.
     */
    @Override
    public boolean a(LatLng point) {
        //calcola il click dell'utente rispetto ai marker selezionabili
        final PointF _po = ((NativeMapView) mapView.c_4.a).B(point);
        //click sul popup ?
        if(map.popupRect!=null && map.popupLocation!=null)
        {
            //posizione del popup sullo schermo
            PointF _pi = mapView.c_4.c(map.popupLocation);
            // The popup and marker rects are relative to the projected anchor point and are offset
            // to screen coordinates for each test.
            Rect _r = new Rect(map.popupRect);
            _r.offset((int) _pi.x, (int) _pi.y);
            if (_r.contains((int) _po.x, (int) _po.y)) {
                map.cameraListener.d();
                //passo l'evento come gestito
                return true;
            }
        }
        //retangolo del marker euristica per capire in quale marker si è cliccato
        if(map.markerRect!=null) {
            int i = 0;
            //cerco se è stato cliccato un singolo marker
            for (LatLng _p : map.markerPoints) {
                final PointF _pi = mapView.c_4.c(_p);
                final Rect _r = new Rect(map.markerRect);
                _r.offset((int) _pi.x, (int) _pi.y);
                if (_r.contains((int) _po.x, (int) _po.y)) {
                    map.cameraListener.b(i);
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
                final PointF _pi = mapView.c_4.c(_p);
                final Rect _r = new Rect(map.markerRect);
                _r.offset((int) _pi.x, (int) _pi.y);
                if (_r.contains((int) _po.x, (int) _po.y)) {
                    indexes.add(i);
                    if (_p.a() < minLat) {
                        minLat = _p.a();
                    }
                    if (_p.a() > maxLat) {
                        maxLat = _p.a();
                    }
                    if (_p.b() < minLng) {
                        minLng = _p.b();
                    }
                    if (_p.b() > maxLng) {
                        maxLng = _p.b();
                    }
                }
                ++i;
            }
            //solo un marker è stato selezionato
            if(indexes.size()==1)
            {
                // This index counts into clusterPoints, not markerPoints.
                map.cameraListener.b(indexes.get(0));
                return true;
            }
            else {
                //un gruppo di marker e quindi zoom sul gruppo, ovvero inquadrare il gruppo nella view
                if (indexes.size()>1)
                {
                    //inquadro i marker
                    map.fitBoundsWithPadding(LatLngBounds.c(maxLat, maxLng, minLat, minLng), 0.25F);
                    return true;
                }
            }
        }
        // A click that hits nothing reports the raw coordinates.
        map.cameraListener.h(point.a(), point.b());
        return true;
    }

}
