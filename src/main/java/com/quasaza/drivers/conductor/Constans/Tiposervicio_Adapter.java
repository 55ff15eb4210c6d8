/*
 * Spinner adapter over four parallel arrays of service data. Row i binds the name, detail and
 * capacity directly and loads the icon URL with Picasso. The count comes from nombres, so each
 * other array must be at least that long.
 */
package com.quasaza.drivers.conductor.Constans;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaza.drivers.R;
import com.squareup.picasso.Picasso;

/**
 * Spinner of the service types read from "Servicios": icon (a URL), name, detail and capacity.
 */
public class Tiposervicio_Adapter extends BaseAdapter {

    private Context context;
    private String[] iconos;
    private String[] nombres;
    private String[] detalles;
    private String[] capacidades;
    private LayoutInflater inflter;

    public Tiposervicio_Adapter(Context context, String[] iconos, String[] nombres, String[] detalles, String[] capacidades) {
        this.context = context;
        this.iconos = iconos;
        this.nombres = nombres;
        this.detalles = detalles;
        this.capacidades = capacidades;
        inflter = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Positions run over nombres. The other three arrays are indexed by the same position.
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
        // Reuses the recycled row when given one, so every field is rebound below.
        if (view == null) {
            view = inflter.inflate(R.layout.row_tiposervicio, viewGroup, false);
        }
        ImageView icono = view.findViewById(R.id.imgTiposervicio);
        TextView nombre = view.findViewById(R.id.txtNombreTiposervicio);
        TextView detalle = view.findViewById(R.id.txtDetalleTiposervicio);
        TextView capacidad = view.findViewById(R.id.txtCapacidadTiposervicio);
        nombre.setText(nombres[i]);
        detalle.setText(detalles[i]);
        capacidad.setText(capacidades[i]);
        // Picasso rejects an empty path, so null or empty URLs skip loading. The icon is then
        // cleared so a reused row does not keep the previous service's image.
        if (!TextUtils.isEmpty(iconos[i])) {
            Picasso.get().load(iconos[i]).into(icono);
        } else {
            icono.setImageDrawable(null);
        }
        return view;
    }
}
