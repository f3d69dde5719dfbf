package app.map2;

import android.text.TextUtils;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Callback dell'inizializzazione della mappa
 */
public final class MapReadyListener implements OnMapReadyCallback {
    public final MapOverlayController map;
    public MapReadyListener(MapOverlayController map)
    {
        this.map=map;
    }

    @Override
    public void onMapReady(final MapboxMap mapBoxMap) {
        //setta lo stile della mappa
        final MapLoadedListener mapLoadedListener=new MapLoadedListener(map,mapBoxMap);
        // The style is loaded from this URI. The empty JSON style is used only when no URI is set.
        Style.Builder builder = new Style.Builder();
        builder.fromUri("mapbox://styles/mapbox/outdoors-v11");
        mapBoxMap.setStyle(builder, mapLoadedListener);

        //i listener della mappa sono registrati solo se è presente il listener della camera
        if(map.cameraListener!=null) {
            //gesture di click
            mapBoxMap.addOnMapClickListener(new MapClickHandler(map,mapBoxMap));
            mapBoxMap.addOnCameraMoveStartedListener(new CameraStateListener(map));
            mapBoxMap.addOnCameraIdleListener(new CameraIdleListener(map));
            mapBoxMap.addOnCameraMoveCancelListener(new MapStatusListener(map));
            mapBoxMap.addOnRotateListener(new CameraChangeListener(map,mapBoxMap));
        }
    }
}
