/*
 * Binds the given list of PushNotification to rows by position: text fields always, image only
 * when there is a URL. The adapter keeps the caller's list itself, so changes to that list need
 * the matching notify call before RecyclerView sees them.
 */
package com.quasaza.drivers.conductor.Constans;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Model.PushNotification;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the stored notifications: title, text, date and, when the message had one, its image.
 */
public class NotificacionesAdapter extends RecyclerView.Adapter<NotificacionesAdapter.NotificacionHolder> {

    private Context context;
    private List<PushNotification> lista;

    public NotificacionesAdapter(Context context, List<PushNotification> lista) {
        this.context = context;
        this.lista = lista;
    }

    @NonNull
    @Override
    public NotificacionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_notificacion, parent, false);
        return new NotificacionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificacionHolder holder, int position) {
        PushNotification notificacion = lista.get(position);
        holder.titulo.setText(notificacion.getTitle());
        holder.descripcion.setText(notificacion.getDescription());
        holder.fecha.setText(notificacion.getFecha());
        // Visibility is set in both branches because holders are recycled. A row without an image
        // would otherwise keep the previous row's image visible.
        if (!TextUtils.isEmpty(notificacion.getImage())) {
            holder.imagen.setVisibility(View.VISIBLE);
            Picasso.get().load(notificacion.getImage()).into(holder.imagen);
        } else {
            holder.imagen.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the list's current size.
        return lista.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, rather than on every bind.
     */
    static class NotificacionHolder extends RecyclerView.ViewHolder {
        TextView titulo, descripcion, fecha;
        ImageView imagen;

        NotificacionHolder(View itemView) {
            super(itemView);
            titulo = itemView.findViewById(R.id.txtTituloNotificacion);
            descripcion = itemView.findViewById(R.id.txtDescripcionNotificacion);
            fecha = itemView.findViewById(R.id.txtFechaNotificacion);
            imagen = itemView.findViewById(R.id.imgNotificacion);
        }
    }
}
