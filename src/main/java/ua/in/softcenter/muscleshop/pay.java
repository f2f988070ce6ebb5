/*
 * Checkout screen: it shows the order total passed in the launching intent and works out change
 * live as the cashier types the amount received. On payment it writes each line of the shared
 * Main.data cart into the local opergurn table as one receipt. The pay button calls saveOrder,
 * which reserves a receipt number from the stored "nrec" counter and calls saveOpergurn once per
 * cart line. Both methods also drive the receipt printer through citizen when an "addr_print"
 * setting is present. After saving, the cart is cleared and its adapter refreshed, so the calling
 * screen shows an empty order.
 */
package ua.in.softcenter.muscleshop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class pay extends AppCompatActivity {

/**
 * Cashier code from the intent extra "kodkassir"; saveOpergurn stores it in the kassir column, and
 * an empty code is written as "0".
 */
String kassir;

    ConnectionClass connectionClass= new ConnectionClass();

    public void onCreate(final Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_layout);

        // Both extras are read as strings. The total is shown as given and is parsed only after
        // its comma is turned into a dot, so "120,50" and "120.50" both work.
        String totalSum     = this.getIntent().getExtras().getString("totalsum");
               kassir       = this.getIntent().getExtras().getString("kodkassir");

        Main.showKeyboard(this);

        final TextView total        = (TextView) findViewById(R.id.tv_totalsum);
        total.setText(totalSum);

        final EditText getSum       = (EditText) findViewById(R.id.et_getSum);
        final TextView Sdacha       = (TextView) findViewById(R.id.sdacha);
        getSum.selectAll();
        getSum.requestFocus();

        final CheckBox vozv         = (CheckBox) findViewById(R.id.chVozvrat);

        final Button oplata         = (Button) findViewById(R.id.btn_oplata);

        oplata.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty cart saves and prints nothing, but the cart is still cleared and the
                // screen closed below.
                if(Main.data.size()>0){

                    // When the return box is ticked, the lines are saved with negated quantities
                    // and operation type "2" instead of "1".
                    saveOrder(vozv.isChecked());

                }
                Main.hideSoftKeyboard(pay.this);

                // Clearing must come after saveOrder, which reads Main.data line by line; the
                // notify call lets the list bound to ADAhere drop its rows.
                Main.data.clear();
                Main.ADAhere.notifyDataSetChanged();

                finish();

            }
        });


        getSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field itself rather than s; both hold the same text here.
                if(!getSum.getText().toString().equals("")) {

                    Float sdacha_float = 0.0f;

                    // Change is the amount received minus the total, e.g. 200 - 120.50 = 79.50.
                    // Text that does not parse as a number yet, such as a lone "-", leaves the
                    // change as it was.
                    try {
                        sdacha_float = (Float.parseFloat(getSum.getText().toString().replace(",", ".")) - Float.parseFloat(total.getText().toString().replace(",", ".")));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    Sdacha.setText(String.format("%.2f", sdacha_float));

                }else{

                    // With the field empty, the change shows minus the total, e.g. a total of
                    // 120.50 gives -120.50.
                    Sdacha.setText(String.format("%.2f", -Float.parseFloat(total.getText().toString().replace(",", "."))));

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Writes the cart as one receipt: all lines share the receipt number and close time computed
     * here, which is what getOpergurnNrec groups on to rebuild one row per receipt. Printing opens
     * before the lines and closes after them, so each saveOpergurn call prints its own line
     * between the two.
     */
    public void saveOrder(Boolean flvozv){

        if(!Main.getValpar("addr_print", this).equals("")) {

            citizen.printStart(this, Main.getValpar("print_gorod", this), Main.getValpar("print_firm", this));

        }

        // the stored counter is advanced, the current value is used for this order
        int nrec=Integer.valueOf(Main.getValpar("nrec", this));
        int new_nrec = nrec + 1;
        Main.setValpar("nrec", String.valueOf(new_nrec), this);

        // Computed once, outside the loop, so every line of the receipt gets the same dt_close
        // even if saving runs past a second boundary.
        SimpleDateFormat dateFormat	= new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
        String time_close = 		dateFormat.format(new Date());

        for(int i=0; i< Main.data.size(); i++){

            String kt=Main.data.get(i).get("kod");
            String cena=Main.data.get(i).get("cena");
            String kol=Main.data.get(i).get("kol");
            String tname = Main.data.get(i).get("name");

            // A return saves "-" + kol, so with kol "2" and cena "45,50" the line's sumpr becomes
            // -91.00 and subtracts from the totals.
            if(flvozv) {
                saveOpergurn(nrec, kt, cena, "-" + kol, "2", "0", "0", kassir, tname, time_close);
            }else{
                saveOpergurn(nrec, kt, cena, kol, "1", "0", "0", kassir, tname, time_close);
            }
        }

        if(!Main.getValpar("addr_print", this).equals("")) {

            // The printed total is the intent's string, not a sum of the saved lines.
            citizen.printFinish(this, "Итого = " + this.getIntent().getExtras().getString("totalsum") + "грн.", Main.getValpar("print_footer", this), "T");

        }

    }

    /**
     * Inserts one opergurn row for a cart line and prints it, opening and closing its own database
     * connection on each call. The tax group grnlg is looked up in tovar by kt, so kt is expected
     * to match a tovar row when the cursor is read.
     */
    public void saveOpergurn (int nrec, String kt, String cena, String kol, String typoper, String skid, String kart, String kod_kassir, String tname, String time_close){

        DbHelper dbHelper = new DbHelper(pay.this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();

        float newkol=Float.parseFloat(kol.replace(",", "."));
        float newcena=Float.parseFloat(cena.replace(",", "."));

        Calendar Current_Calendar = Calendar.getInstance();
        Date CurrentTime = Current_Calendar.getTime();

        SimpleDateFormat dateFormat	= new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
        SimpleDateFormat dateFormat2= new SimpleDateFormat("yyyy.MM.dd ");

        // dataop gets only the date, so rows from one day share it; timeop gets the full time of
        // this row's insert.
        String todaystr		= 		dateFormat.format(new Date());
        String todaystr2	= 		dateFormat2.format(new Date());

        Cursor rs=db.rawQuery(query.query_local.getgrnalog(kt), null);
        rs.moveToFirst();

        String grnalog=rs.getString(rs.getColumnIndex("grnlg"));
        rs.close();

        String query_new="insert into opergurn(nrec, kodtov, cena, kolvo, sumpr, dataop, kassa, otdel, " +
                "grnalog, typoper, timeop, skid, kart, kassir, prov, opl, tcc, add_sum, vipl_sum, dt_close) " +
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement stmt_new=db.compileStatement(query_new);

        stmt_new.bindString(1, String.valueOf(nrec));
        stmt_new.bindString(2, kt);
        stmt_new.bindString(3, cena);
        stmt_new.bindString(4, kol);
        // Formatted with a dot whatever the locale, so that sums over sumpr read it whole, e.g.
        // kol "2" and cena "45,50" give 91.00.
        stmt_new.bindString(5, String.format(Locale.US, "%.2f", (newkol*newcena)));
        stmt_new.bindString(6, todaystr2);
        stmt_new.bindString(7, Main.getValpar("num_kassa", this));
        stmt_new.bindString(8, Main.getValpar("IDmag", this));
        stmt_new.bindString(9, grnalog);
        stmt_new.bindString(10, typoper);
        stmt_new.bindString(11, todaystr);
        stmt_new.bindString(12, skid);
        stmt_new.bindString(13, kart);
        if(kod_kassir.equals("")){kod_kassir="0";}
        stmt_new.bindString(14, kod_kassir);
        // prov "F" is the value every opergurn query in query.query_local filters on, so new rows
        // show up in the pending lists and totals.
        stmt_new.bindString(15, "F");
        stmt_new.bindString(16, "P");
        stmt_new.bindString(17, "0");
        stmt_new.bindString(18, "0");
        stmt_new.bindString(19, "0");
        stmt_new.bindString(20, time_close);

        stmt_new.execute();
        stmt_new.close();
        db.close();

        if(!Main.getValpar("addr_print", this).equals("")) {

            // The amount here is formatted with the device locale, unlike the locale-fixed sumpr
            // value stored above.
            citizen.printStr(this, tname+"  ", kol+" X "+cena+" = "+String.format("%.2f", (newkol*newcena)));

        }

    }


}
