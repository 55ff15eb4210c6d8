/*
 * SQLite store of received announcements with a single table. The helper creates it on first open,
 * rebuilds it on a version change, and adds one row per addNotificacion. listNotificaciones reads
 * every row back in insertion order as PushNotification objects.
 */
package com.quasaza.drivers.conductor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quasaza.drivers.conductor.Model.PushNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the received announcements (PushNotification).
 */
public class SqliteDatabase extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops the table and every announcement stored in it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "notificaciones";
    private static final String TABLE_NOTIFICACIONES = "notificaciones";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_FECHA = "fecha";
    private static final String COLUMN_IMAGE = "image";

    public SqliteDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id grows with each insert, so ordering by it gives arrival order.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICACIONES + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TITLE + " TEXT, " + COLUMN_DESCRIPTION + " TEXT, " + COLUMN_FECHA + " TEXT, " + COLUMN_IMAGE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: an upgrade empties the store and recreates the table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICACIONES);
        onCreate(db);
    }

    /**
     * Oldest first: the notifications screen lays the list out reversed, newest on top.
     */
    public List<PushNotification> listNotificaciones() {
        List<PushNotification> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // A null column list returns every column in declared order, so indexes 0 to 4 are _id,
        // title, description, fecha and image. Reordering the CREATE statement would shuffle the
        // fields read below.
        Cursor cursor = db.query(TABLE_NOTIFICACIONES, null, null, null, null, null, COLUMN_ID + " ASC");
        while (cursor.moveToNext()) {
            // An empty table leaves the loop at once and returns an empty list.
            lista.add(new PushNotification(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        return lista;
    }

    public void addNotificacion(PushNotification notificacion) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, notificacion.getTitle());
        values.put(COLUMN_DESCRIPTION, notificacion.getDescription());
        values.put(COLUMN_FECHA, notificacion.getFecha());
        values.put(COLUMN_IMAGE, notificacion.getImage());
        SQLiteDatabase db = this.getWritableDatabase();
        // _id is not put, so the database assigns the next one.
        db.insert(TABLE_NOTIFICACIONES, null, values);
    }
}
