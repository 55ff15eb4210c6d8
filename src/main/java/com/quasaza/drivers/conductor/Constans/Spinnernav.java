/*
 * Spinner adapter over two parallel arrays. Row i shows images[i] and nombres[i], and the count
 * comes from nombres.
 */
package com.quasaza.drivers.conductor.Constans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaza.drivers.R;

/**
 * Spinner of navigation apps: an icon and a name per row.
 */
public class Spinnernav extends BaseAdapter {

    private Context context;
    private int[] images;
    private String[] nombres;
    private LayoutInflater inflter;

    public Spinnernav(Context context, int[] images, String[] nombres) {
        this.context = context;
        this.images = images;
        this.nombres = nombres;
        inflter = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Count comes from nombres, so images must hold at least as many entries or getView throws
        // ArrayIndexOutOfBoundsException.
        return nombres.length;
    }

    @Override
    public Object getItem(int i) {
        return nombres[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when the spinner passes one and inflates a new one otherwise.
        if (view == null) {
            view = inflter.inflate(R.layout.row_spinnernav, viewGroup, false);
        }
        ImageView icon = view.findViewById(R.id.imgSpinnernav);
        TextView names = view.findViewById(R.id.txtSpinnernav);
        // Both fields are set on every call because a reused row still shows its previous item.
        icon.setImageResource(images[i]);
        names.setText(nombres[i]);
        return view;
    }
}
