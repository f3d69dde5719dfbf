package app.map2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.R;

import java.util.ArrayList;

/**
 *  L'overlay posiziona le diverse icone sulla mappa quando i marker sono fuori vista calcolando l'angolo e posizionando l'icona sull'intorno mappa
 */
public class MarkerOverlay implements View.OnLayoutChangeListener {
    /**
     * Marker views are added to this layout and are positioned in its coordinates, and its layout
     * changes drive recomputation.
     */
    public RelativeLayout container; //contiene la vista map
    public ArrayList<LinearLayout> markerViews = new ArrayList<>(); // gli elementi da rendere sulla mappa e che indicano la posizione di un amico
    public MarkerClickListener listener; // il listener cui riferire il click su di un amico

    public class Marker
    {
        public int id;
        public boolean hidden;
        public double lat, lng;
        public Marker(int id,double lat,double lng)
        {
            // hidden starts false because a new view is visible until updateMarker decides
            // otherwise.
            this.id=id;this.lat=lat;this.lng=lng;this.hidden=false;
        }
    }
    public double markerSize, halfMarkerSize;//dimensioni dell'icona amico
    public ArrayList<Marker> markers=new ArrayList<>();
    public double centerLat=0.0,centerLng=0.0; // il centro della mappa
    public double centerX,centerY; // il centro della vista della mappa
    public double bearing=0.0; // l'angolo di rotazione della mappa
    public double minLat=0.0,minLng=0.0,maxLat=0.0,maxLng=0.0;
    /**
     * This is the distance from the view centre at which off-screen markers are placed.
     */
    public double orbitRadius; // quando i vicini sono lontani dalla vista questo è il bordo della mappa
    public interface MarkerClickListener{}

    /**
     * Inizializzo l'overlay.
     *
     * @param context  il contesto in cui gli amici vengono aggiunti
     * @param _container View contenilore in cui saranno presenti gli amici
     * @param _listener  callback sal click di un amico singolo o di un gruppo di amici
     */
    public MarkerOverlay(Context context, RelativeLayout _container, MarkerClickListener _listener) {
        container = _container;
        _container.addOnLayoutChangeListener(this);
        //calcolo la dimensione degli elementi in base alle dimensioni dello schermo
        DisplayMetrics metrics = new DisplayMetrics();
        // context must be an AppCompatActivity, otherwise the cast throws ClassCastException.
        WindowManager wm = ((AppCompatActivity) context).getWindowManager();
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        // This is 80dp converted to pixels, so a density of 3 gives 240px and halfMarkerSize 120.
        markerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, metrics);
        halfMarkerSize= markerSize / 2.0;
        listener = _listener;
    }

    /**
     * Aggiunge un amico sulla mappa
     *
     * @param context  il contesto in cui gli amici vengono aggiunti
     * @param friendUserId l'id dell'amico
     * @param initialLat  la latitudine iniziale
     * @param initialLng  la longitudine iniziale
     * @param number  il colore dell'icona
     * @param friendName  il nome visualizzato sotto l'icona
     */
    public void addMarker(Context context, int friendUserId, double initialLat, double initialLng, int number,String friendName) {
        //creo un marker
        Marker friend=new Marker(friendUserId,initialLat,initialLng);
        markers.add(friend);
        //creo una nuova UI
        //creo l'icona
        int width=(int)markerSize;
        Drawable vectorDrawable = context.getResources().getDrawable(R.drawable.ic_marker_arrow);
        // The arrow is scaled to markerSize width while keeping its aspect ratio.
        float scale = width/(float) vectorDrawable.getIntrinsicWidth();
        // resize
        int height= (int)(vectorDrawable.getIntrinsicHeight()*scale);
        Bitmap bitmap = Bitmap.createBitmap((int)width,(int)height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        // colorfilter
        Paint paint = new Paint();
        // SRC_IN repaints the drawn arrow's pixels in the color number and keeps their alpha, so
        // transparent areas stay transparent.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(number, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(porterDuffColorFilter);
        // bitmap colorata sopra se stessa
        Canvas canvas2 = new Canvas(bitmap);
        canvas2.drawBitmap(bitmap, 0, 0, paint);
        //view icona+scritta, gestisco il click che sarà la scritta:
        ImageView icon = new ImageView(context);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams((int)(halfMarkerSize), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(layoutParams);
        icon.setAdjustViewBounds(true);
        icon.setImageBitmap(bitmap);
        //scritta
        TextView text=new TextView(context);
        text.setLayoutParams(new LinearLayout.LayoutParams((int)markerSize, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        text.setText(friendName);
        text.setLines(1);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout markerView =new LinearLayout(context);
        // The view id is the friend id, and updateMarker uses it to find the view, so ids must be
        // unique.
        markerView.setId(friendUserId);
        markerView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        markerView.setOrientation(LinearLayout.VERTICAL);
        markerView.addView(icon);
        markerView.addView(text);
        if(listener!=null) {//se presente un listener gestisco il click sull'amico
            markerView.setOnClickListener(new FriendClickListener(this,friendUserId));
        }
        markerViews.add(markerView);
        container.addView(markerView);
        // The new marker is positioned right away using the current bounds and centre.
        updateMarker(friend);
    }


    //aggiorna un singolo amico sulla mappa
    public final void updateMarker(Marker marker) {
        // Markers inside the strict visible bounds are hidden, and markers outside are drawn on
        // the orbit. While the bounds are all 0, no marker counts as inside.
        for (LinearLayout markerView : markerViews) {
            if (markerView.getId() != marker.id) continue;
            if (marker.lat > minLat && marker.lat < maxLat && marker.lng > minLng && marker.lng < maxLng) {
                // The hidden flag avoids calling setVisibility again when the state has not
                // changed.
                if (!marker.hidden) {
                    markerView.setVisibility(View.GONE);
                    marker.hidden = true;
                }
            } else {
                final double clat = centerLat;
                final double clng = centerLng;
                final double rlat = marker.lat;
                final double rlng = marker.lng;
                final double a = clat * Math.PI / 180.0;
                final double b = rlat * Math.PI / 180.0;
                // This is the Mercator y difference, ln(tan(φ/2+π/4)), between the marker and the
                // centre, so north/south is scaled the way the map draws it.
                final double deltaY = Math.log(Math.tan(b / 2.0 + Math.PI / 4.0) / Math.tan(a / 2.0 + Math.PI / 4.0));
                double deltaX = (rlng - clng) * Math.PI / 180;
                // This wraps the longitude difference into [-π, π]. For example, a centre at 170°
                // and a marker at -170° give -340°, which becomes +20°, the short way across the
                // antimeridian.
                if (Math.abs(deltaX) > Math.PI) {
                    deltaX = deltaX > 0.0 ? -(2.0 * Math.PI - deltaX) : (2.0 * Math.PI + deltaX);
                }
                //calcolo l'angolo
                final double angle = Math.atan2(deltaX, deltaY) - bearing;
                //applico l'angolo
                markerView.setX((float) (centerX + Math.sin(angle) * orbitRadius - halfMarkerSize));
                markerView.setY((float) (centerY - Math.cos(angle) * orbitRadius - halfMarkerSize));
                markerView.setRotation((float) Math.toDegrees(angle));

                if (marker.hidden) {
                    markerView.setVisibility(View.VISIBLE);
                    marker.hidden = false;
                }
            }
            break;
        }
    }


    //aggiorna tutti i contatti sulla mappa
    public final void updateAllMarkers() {
        for (Marker marker : markers) {
            updateMarker(marker);
        }
    }

    public void moveMarker(int friendId, double lat, double lng) {
        // Move marker.
        for (Marker marker : markers) {
            if (marker.id == friendId) {
                marker.lat = lat;
                marker.lng = lng;
                updateMarker(marker);
                break;
            }
        }
    }

    //nel caso in cui il layout che contiene gli elementi amico cambi, aggiorno tutti i compagni di viaggio nella nuova posizione
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int previousLeft, int previousTop, int previousRight, int previousBottom) {
        // Only a change of the bounds triggers recomputation.
        if (left == previousLeft && top == previousTop && right == previousRight && bottom == previousBottom) return;
        int width = right - left;
        int height = bottom - top;
        // width/2 is integer division, so a view 1081px wide gives a centre of 540.
        centerX = width / 2;
        centerY = height / 2;
        // In portrait the orbit fits the width, and in landscape it fits the height minus 1.5
        // marker sizes. For example, width 1080 with markerSize 240 gives a radius of 500.
        if (width < height) {
            orbitRadius = centerX - markerSize / 6.0;
        } else {
            orbitRadius = centerY - halfMarkerSize * 3.0;
        }
        updateAllMarkers();
    }
}
