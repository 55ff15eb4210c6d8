/*
 * Lists the signed-in user's records under "Historial" for a time range picked in a calendar
 * dialog. onCreate sets the row order from the "Sort" preference, points mRef at the user's node
 * and opens the dialog. The dialog callback turns the picked dates into start and end seconds in
 * inicio and fin and calls firebaseSearch. firebaseSearch binds a FirebaseRecyclerAdapter to the
 * records whose timestamp falls in that range, and each new pick replaces the adapter. The
 * callback relies on mRef, which onCreate sets before the user can pick.
 */
package com.quasaza.drivers.conductor.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Constans.ViewHolder;
import com.quasaza.drivers.conductor.Model.Historial;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.slybeaver.slycalendarview.SlyCalendarDialog;

public class PostsListActivity extends AppCompatActivity {
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference mRef;
    RecyclerView mRecyclerView;
    SharedPreferences mSharedPref;
    LinearLayoutManager mLayoutManager;
    TextView txt_fecha,txt_fecha2;
    Dialog dialog;

    /**
     * Both bounds are seconds since the epoch, compared against each record's timestamp child.
     */
    int inicio,fin;
    ImageView backImg;

    SlyCalendarDialog.Callback callback = new SlyCalendarDialog.Callback() {

        @Override
        public void onCancelled() {
        }


        @Override
        public void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes) {
            // A null first date means nothing was picked, so the list is left alone.
            if (firstDate != null) {
                // With no second date, the pick is a single day, and the dialog's hours and
                // minutes set its start time.
                if (secondDate == null) {
                    firstDate.set(Calendar.HOUR_OF_DAY, hours);
                    firstDate.set(Calendar.MINUTE, minutes);
                    // Milliseconds become seconds by integer division, e.g. 1,700,000,000,500 ms
                    // gives 1,700,000,000.
                    inicio=(int)(firstDate.getTimeInMillis()/1000);
                    // A single day needs no end label.
                    txt_fecha2.setVisibility(View.GONE);
                    txt_fecha.setText(new SimpleDateFormat(getString(R.string.timeFormat), Locale.getDefault()).format(firstDate.getTime()));
                    // The list runs from the picked time to the last second of that day.
                    firstDate.set(Calendar.HOUR_OF_DAY, 23);
                    firstDate.set(Calendar.MINUTE, 59);
                    firstDate.set(Calendar.SECOND, 59);
                    // The milliseconds field is left as it was, but the division by 1000 drops it,
                    // so fin lands on the 23:59:59 second.
                    fin=(int)(firstDate.getTimeInMillis()/1000);
                } else {
                    inicio=(int)firstDate.getTimeInMillis();
                    txt_fecha.setText(new SimpleDateFormat(getString(R.string.timeFormat), Locale.getDefault()).format(firstDate.getTime()));
                    txt_fecha2.setText(new SimpleDateFormat(getString(R.string.timeFormat), Locale.getDefault()).format(secondDate.getTime()));

                    // Both dates are formatted and parsed back with the same pattern, so
                    // milliseconds are dropped and both bounds fall on whole seconds. In this
                    // branch the dialog's hours and minutes are not applied.
                    String dateString1 = new SimpleDateFormat("dd-M-yyyy HH:mm:ss", Locale.getDefault()).format(firstDate.getTime());
                    String dateString2 = new SimpleDateFormat("dd-M-yyyy HH:mm:ss", Locale.getDefault()).format(secondDate.getTime());
                    //convertimos la fecha en string en un objeto date con formato dia mes año
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
                        Date mDate2 = sdf.parse(dateString2);

                        // For example, 12:00:00.750 parses back as 12:00:00.000 and becomes a
                        // whole number of seconds.
                        fin = (int) (mDate2.getTime()/1000);
                        Log.d("mario2", String.valueOf(fin));

                        Date mDate = sdf.parse(dateString1);

                        inicio = (int) (mDate.getTime()/1000);
                        Log.d("mario1", String.valueOf(inicio));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for both the single-day and the range case.
                firebaseSearch(inicio,fin);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts_list);
        txt_fecha=findViewById(R.id.txt_fecha);
        txt_fecha2=findViewById(R.id.txt_fecha_fin);
        backImg = findViewById(R.id.backArrow);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts ChoferHome as a new activity without finishing this one, so this screen
                // stays in the back stack.
                startActivity(new Intent(PostsListActivity.this, ChoferHome.class));
            }
        });

        // The date picker appears as soon as the screen opens, so results show only after a pick.
        openDialog();

        mSharedPref = getSharedPreferences("SortSettings",MODE_PRIVATE);
        // Falls back to "newest" when no sort has been saved.
        String mSorting = mSharedPref.getString("Sort","newest"); //where if no setting is selected newest will be default

        // The query returns records in ascending timestamp order, so the reversed layout puts the
        // latest record at the top.
        if (mSorting.equals("newest")){
            mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setReverseLayout(true);
            mLayoutManager.setStackFromEnd(true);
        }
        else if(mSorting.equals("oldest")){
            mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setReverseLayout(false);
            mLayoutManager.setStackFromEnd(false);
        }

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Requires a signed-in user, because getCurrentUser returns null otherwise.
        mRef = mFirebaseDatabase.getReference("Historial").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }


    /**
     * startAt and endAt are both inclusive, so records stamped exactly at either bound are listed.
     * The adapter keeps listening, so matching records added later also appear.
     */
    private void firebaseSearch(final long inicio, final long fin) {
        Log.d("inicio", String.valueOf(inicio));
        Log.d("fin", String.valueOf(fin));
        //queris
        Query firebaseSearchQuery = mRef.orderByChild("timestamp").startAt(inicio).endAt(fin);

        FirebaseRecyclerAdapter<Historial, ViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Historial, ViewHolder>(

                Historial.class,
                R.layout.row,
                ViewHolder.class,
                firebaseSearchQuery
        ) {
            @Override
            protected void populateViewHolder(ViewHolder viewHolder, Historial historial, int position) {
                // Copies the record's start time, passenger, start, end, price and commission into
                // the row.
                viewHolder.setDetails(getApplicationContext(), historial.getHorainicio(), historial.getPasajero(), historial.getInicio(),historial.getFin(), historial.getPrecio(), historial.getComision());
            }


            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
                viewHolder.setOnClickListener(new ViewHolder.ClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });
                return viewHolder;
            }
        };
        mRecyclerView.setAdapter(firebaseRecyclerAdapter);
    }

    public void openDialog(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sly_calendar_view_layout);


        // setSingle(false) allows a range to be picked, and the result arrives in
        // callback.onDataSelected.
        new SlyCalendarDialog()
                .setSingle(false)
                .setCallback(callback)
                .show(getSupportFragmentManager(), "TAG_SLYCALENDAR");
    }
}
