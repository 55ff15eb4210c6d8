// Stand-in for Google Maps' SupportMapFragment: an androidx Fragment (usable from a <fragment>
// tag) whose view is a plain grey view (the renderer is not rebuilt). getMapAsync hands its GoogleMap,
// posted on the main looper, once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(requireContext().getApplicationContext());
        map.view = new View(requireContext());
        map.view.setBackgroundColor(0xFFE8EAED);
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.view = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback must not be null.");
        pending.add(callback);
        if (getView() != null) deliver();
    }

    private void deliver() {
        if (pending.isEmpty()) return;
        final List<OnMapReadyCallback> ready = new ArrayList<>(pending);
        pending.clear();
        main.post(() -> { for (OnMapReadyCallback cb : ready) cb.onMapReady(map); });
    }
}
