/*
 * A screen that lists the receipts stored in the local database, shows the lines of whichever
 * receipt is tapped, and shows an overall total. onCreate fills data_oper through create_list and
 * binds it with OperAdapter. Each tap clears data_oper_detail, refills it for the tapped nrec with
 * create_list_detail and sets a new OperAdapter_d on the lower list. The SQL comes from
 * query.query_local, and each loader opens its own DbHelper and copies every cursor row into a map
 * of strings.
 */
package ua.in.softcenter.muscleshop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class opergurn extends AppCompatActivity {

    private static final String LOG_DB = "DB";
    OperAdapter oper;
    OperAdapter_d oper_detail;

    DbHelper dbHelper;

    /**
     * Backing lists shared between the loaders and the adapters; the loaders only append to them.
     */
    List<Map<String, String>> data_oper = null;
    List<Map<String, String>> data_oper_detail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opergurn_activity);
        // Both lists must exist before create_list runs, because it appends to data_oper.
        data_oper = new ArrayList<Map<String, String>>();
        data_oper_detail = new ArrayList<Map<String, String>>();
        create_list();

        ListView basket = (ListView) findViewById(R.id.header);
        registerForContextMenu(basket);

        final ListView basket_d = (ListView) findViewById(R.id.detail);
        registerForContextMenu(basket_d);

        // The empty from/to arrays are enough, since OperAdapter binds each row itself.
        oper = new OperAdapter(this, data_oper, R.layout.view_oper,
                new String[] {},
                new int[] {});
        basket.setAdapter(oper);

        // по выбору чека показываем его строки
        basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {

                Map<String, Object> actor = (Map<String, Object>) oper.getItem(position);
                // Receipt number of the tapped row, taken from the map built by create_list.
                String kod_t = (String) actor.get("nrec");

                // Cleared first because create_list_detail appends; without this, the lines of
                // earlier receipts would pile up.
                data_oper_detail.clear();
                create_list_detail(kod_t);

                // A new adapter over the refilled list is set on each tap.
                oper_detail = new OperAdapter_d(
                        opergurn.this, data_oper_detail, R.layout.view_oper_detail,
                        new String[] {},
                        new int[] {});
                basket_d.setAdapter(oper_detail);
            }
        });
        TextView total = (TextView) findViewById(R.id.total);
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query.query_local.getOpergurn_total(), null);
        cursor.moveToFirst();
        // Reads ss from the first row only. The query must return a row with a numeric, non-null
        // ss, or parseFloat throws. String.format uses the default locale, so 1234.5 may appear as
        // 1234.50 or 1234,50.
        Float ss2 = Float.parseFloat(cursor.getString(cursor.getColumnIndex("ss")));
        total.setText(getString(R.string.total_sum_nrec) +" "+ String.format("%.2f", ss2));
        cursor.close();
        db.close();
    }

    // заполняет список чеков
    public void create_list(){
        dbHelper     = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each row yields dataop, nrec, dt_close and ss, the keys OperAdapter and the click
        // handler read.
        Cursor cursor = db.rawQuery(query.query_local.getOpergurnNrec(), null);
        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());
        // Starting from moveToFirst, each row is visited once; an empty result adds nothing to
        // data_oper.
        for(int q=0; q<cursor.getCount(); q++){
            Map<String, String> datanum = new HashMap<String, String>();

            datanum.put("dataop", cursor.getString(cursor.getColumnIndex("dataop")));
            datanum.put("nrec", cursor.getString(cursor.getColumnIndex("nrec")));

            datanum.put("dt_close",   cursor.getString(cursor.getColumnIndex("dt_close"   )));
            datanum.put("ss",   cursor.getString(cursor.getColumnIndex("ss"   )));

            data_oper.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }



    // заполняет строки выбранного чека
    public void create_list_detail(String kod){
        dbHelper     = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // kod is handed to getOpergurn_detail, which builds the query for that receipt number.
        Cursor cursor = db.rawQuery(query.query_local.getOpergurn_detail(kod), null);

        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());
        // Each row yields nrec, tname, cena, kolvo and ss, the keys OperAdapter_d reads.
        for(int q=0; q<cursor.getCount(); q++){
            Map<String, String> datanum = new HashMap<String, String>();

            datanum.put("nrec", cursor.getString(cursor.getColumnIndex("nrec")));
            datanum.put("tname",   cursor.getString(cursor.getColumnIndex("tname"   )));//tname tovar
            datanum.put("cena",   cursor.getString(cursor.getColumnIndex("cena"   )));//cena
            datanum.put("kolvo",   cursor.getString(cursor.getColumnIndex("kolvo"   )));//kolvo
            datanum.put("ss",   cursor.getString(cursor.getColumnIndex("ss"   )));//ss
            data_oper_detail.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();

    }

}
