package app.map2;

import android.text.TextUtils;

import c.f.d.p.a0;
import c.f.d.p.b0;
import c.f.d.p.g0;
import c.f.d.p.w;
import c.f.d.p.x;

import com.mapbox.mapboxsdk.maps.NativeMapView;

/**
 * Callback dell'inizializzazione della mappa
 */
public final class MapReadyListener implements b0 {
    public final MapOverlayController map;
    public MapReadyListener(MapOverlayController map)
    {
        this.map=map;
    }

    @Override
    public void a(final x mapBoxMap) {
        //setta lo stile della mappa
        final MapLoadedListener mapLoadedListener=new MapLoadedListener(map,mapBoxMap);
        // The style is loaded from this URI. The empty JSON style is used only when no URI is set.
        g0.b_2 builder = new g0.b_2();
        builder.d = "mapbox://styles/mapbox/outdoors-v11";
        // This listener is assigned before the new style is created and loaded below.
        mapBoxMap.i=mapLoadedListener;
        //rilascio lo stile precedente e creo il nuovo
        g0 previousStyle = mapBoxMap.l;
        if (previousStyle != null) {
            previousStyle.e();
        }
        a0 nativeMap = mapBoxMap.a;
        mapBoxMap.l = new g0(builder, nativeMap, null);
        //carico lo stile per uri, per json o vuoto
        if (!TextUtils.isEmpty(builder.d)) {
            ((NativeMapView) mapBoxMap.a).U(builder.d);
        } else if (!TextUtils.isEmpty(null)) {
            ((NativeMapView) mapBoxMap.a).T(null);
        } else {
            ((NativeMapView) mapBoxMap.a).T("{\"version\": 8,\"sources\": {},\"layers\": []}");
        }

        //i listener della mappa sono registrati solo se è presente il listener della camera
        if(map.cameraListener!=null) {
            //gesture di click
            ((w.c_2) mapBoxMap.f).this$0.q.f.add(new MapClickHandler(map,mapBoxMap));
            mapBoxMap.e.d.add(new CameraStateListener(map));
            mapBoxMap.e.g.add(new CameraIdleListener(map));
            mapBoxMap.e.e.add(new MapStatusListener(map));
            ((w.c_2) mapBoxMap.f).this$0.q.j.add(new CameraChangeListener(map,mapBoxMap));
        }
    }
}
