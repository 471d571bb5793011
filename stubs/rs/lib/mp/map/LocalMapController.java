// Stand-in for the map SDK behind MapController (Google Maps), which no registry serves here. The
// "map" is a plain view in its own fragment; the controller keeps the camera and the markers, calls
// the click listeners when a test or the user asks (clickMarker, clickMap), and is ready right
// after loadMapAsync.
package rs.lib.mp.map;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.geo.LatLng;

public final class LocalMapController extends MapController {
    private final Activity activity;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private Function1<? super LatLng, Unit> mapClickListener;
    private Function1<? super Marker, Boolean> markerClickListener;
    private int styleResId;

    private static LocalMapController last;

    public LocalMapController(Activity activity) {
        this.activity = activity;
        last = this;
    }

    /** The controller made last (the map a test looks at). */
    public static LocalMapController getLast() {
        return last;
    }

    /** The map's view: a plain area. */
    public static class MapFragment extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new View(inflater.getContext());
            view.setBackgroundColor(0xffcfe3c8);
            return view;
        }
    }

    @Override
    public void createMapFragment(int containerId) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(containerId, new MapFragment()).commit();
    }

    @Override
    public void loadMapAsync() {
        // Ready on the next main-loop turn, with no map service or network involved.
        new Handler(Looper.getMainLooper()).post(() -> getOnMapReady().dispatch(true));
    }

    @Override
    public boolean isMapServiceAvailable() {
        return true;
    }

    @Override
    public void showErrorDialog() {
    }

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public void moveCamera(LatLng target, float zoom, boolean animate) {
        camera = new CameraPosition(target, zoom);
    }

    @Override
    public void loadStyle(int rawResId) {
        styleResId = rawResId;
    }

    public int getStyleResId() {
        return styleResId;
    }

    @Override
    public void setOnMapClickListener(Function1<? super LatLng, Unit> listener) {
        mapClickListener = listener;
    }

    @Override
    public void setOnMarkerClickListener(Function1<? super Marker, Boolean> listener) {
        markerClickListener = listener;
    }

    @Override
    public Marker addMarkerFromBitmap(MarkerOptions options) {
        return add(options);
    }

    @Override
    public Marker addMarkerFromResource(MarkerOptions options) {
        return add(options);
    }

    private Marker add(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options.getPosition());
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /** A tap on a marker: the listener's answer, or false without one. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.invoke(marker);
    }

    public void clickMap(LatLng point) {
        if (mapClickListener != null) mapClickListener.invoke(point);
    }
}
