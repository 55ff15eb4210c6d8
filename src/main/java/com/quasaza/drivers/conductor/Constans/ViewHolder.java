/*
 * Row holder for the trip history. Taps and long presses on the whole row go, with the adapter
 * position, to a listener the adapter sets with setOnClickListener. setDetails fills the six text
 * fields from one trip's values.
 */
package com.quasaza.drivers.conductor.Constans;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasaza.drivers.R;

/**
 * Row of the trip history (R.layout.row).
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    View mView;
    /**
     * Null until setOnClickListener is called; until then taps are ignored.
     */
    private ClickListener mClickListener;

    public ViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, so the listener should check it.
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onItemLongClick(view, getAdapterPosition());
                }
                // Returning true consumes the long press even without a listener, so no ordinary
                // click follows it.
                return true;
            }
        });
    }

    public void setDetails(Context ctx, String horainicio, String pasajero, String inicio, String fin, String precio, String comision) {
        // Views are looked up on each call rather than cached in the holder.
        TextView mHorainicio = mView.findViewById(R.id.rHorainicio);
        TextView mPasajero = mView.findViewById(R.id.rPasajero);
        TextView mInicio = mView.findViewById(R.id.rInicio);
        TextView mFin = mView.findViewById(R.id.rFin);
        TextView mPrecio = mView.findViewById(R.id.rPrecio);
        TextView mComision = mView.findViewById(R.id.rComision);
        mHorainicio.setText(horainicio);
        mPasajero.setText(pasajero);
        mInicio.setText(inicio);
        mFin.setText(fin);
        mPrecio.setText(precio);
        mComision.setText(comision);
    }

    public void setOnClickListener(ViewHolder.ClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Implemented by the screen that owns the list to react to taps and long presses on a row.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
