/*
 * Drives a barcode-based basket screen: a user logs in by password, adds goods by typing or
 * scanning barcodes, edits or removes rows, and passes the shown total to the pay screen. The
 * basket is a static list of string maps with keys kod, name, cena, kol and summ. It is shared
 * with a static adapter so the static addTempTable can change it, and each change is followed by
 * notifyDataSetChanged and ShowSum, which rebuilds the displayed total from the rows. Typed codes
 * ending with ENTER and SCAN_RESULT texts from the ZXing intent both go through Scan, which looks
 * the code up in the local SQLite database. Login checks a local user table or a remote MySQL
 * table over JDBC, with connection settings read from the VARCST table by getValpar.
 */
package ua.in.softcenter.muscleshop;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity {

    /**
     * Reused by no shown method; the edit dialog and LogIn each fetch their own
     * InputMethodManager.
     */
    InputMethodManager imm;
    String LOG_TAG = "TST";
    /**
     * Supplies the JDBC connection for the remote login branch of LogIn.
     */
    ConnectionClass connectionClass = new ConnectionClass();
    /**
     * Logged-in user's name, shown in the Username view and saved across recreation; an empty
     * value on restore forces a fresh login.
     */
    String un = "";
    /**
     * Filled at login from the KOD/kod column and sent to the pay screen as the kodkassir extra.
     */
    String kodkassir = "";
    DbHelper dbHelper;
    /**
     * Static so the static addTempTable can notify it; it wraps the same list object as data, so
     * row edits show after notifyDataSetChanged.
     */
    static MyAdapter ADAhere;
    /**
     * Static basket rows shared by every Main instance and by addTempTable; each value is a
     * formatted string, so numbers are re-parsed on every use.
     */
    static List<Map<String,String>> data = null;
    /**
     * Saved and restored with the instance state; ShowSum keeps its running total in a local
     * variable and leaves this field as it is.
     */
    double totalSum = Float.valueOf(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Restores only when a saved state carries a non-empty user name; otherwise the database
        // is initialised, the login dialog opens and the basket starts empty.
        if (savedInstanceState != null && !savedInstanceState.getString("un").equals(""))
        {
            // The basket comes back from the bundle's serialized form and replaces the static
            // list, which the adapter below is then built on.
            data = (List<Map<String,String>>) savedInstanceState.getSerializable("map");
            un = savedInstanceState.getString("un");
            totalSum = savedInstanceState.getDouble("totalsum");
            ShowSum();
            Showuser(un);
        }
        else {
            DB.initDB(this);
            LogIn();
            data = new ArrayList<Map<String,String>>();
        }

        final EditText edittext = (EditText) findViewById(R.id.editScan);
        edittext.requestFocus();
        edittext.setHint("Введите штрих-код");

        // The soft keyboard stays hidden by default, so input normally comes from key events into
        // the scan field; the quantity dialog forces it open on purpose.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ListView basket = (ListView)findViewById(R.id.LV_korz);

        registerForContextMenu(basket);
        // The adapter is given the data list itself, not a copy, which is why in-place map edits
        // and list removals elsewhere only need notifyDataSetChanged.
        ADAhere = new MyAdapter(this, data, R.layout.mainview2, new String[] {}, new int[] {});
        basket.setAdapter(ADAhere);
        Button add = (Button) findViewById(R.id.butAdd);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNew();
            }
        });
        // Each button, and the list below, hands focus straight back to the scan field, so key
        // input ending with ENTER keeps reaching the barcode handler.
        add.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext.requestFocus();
                }
            }
        });
        Button scan = (Button)findViewById(R.id.scanBt);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the ZXing scanner in product mode with request code 0; its text comes
                // back in onActivityResult as the SCAN_RESULT extra.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, 0);
            }
        });
        scan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext.requestFocus();
                }
            }
        });
        scan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext.requestFocus();
                }
            }
        });
        Button oplata = (Button)findViewById(R.id.oplata);
        oplata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens on an empty basket; the total sent is the Total view's formatted
                // text, such as 25,00 in a comma-decimal locale, not the totalSum field.
                if (data.size() > 0) {
                    TextView total = (TextView) findViewById(R.id.Total);
                    Intent intent = new Intent(Main.this, pay.class);
                    intent.putExtra("totalsum", (total.getText().toString()));
                    intent.putExtra("kodkassir", kodkassir);
                    // Request code 1 makes onActivityResult recompute the total and refocus the
                    // scan field when the pay screen returns.
                    startActivityForResult(intent, 1);
                }
            }
        });
        oplata.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    edittext.requestFocus();
                }
            }
        });

        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Если событие - нажатие кнопки ENTER
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // An empty field only gives a fail sound and returns false below, so the ENTER
                    // event is not consumed.
                    if(edittext.getText().toString().equals(""))
                    {
                        PlaySound.playSound_fail(Main.this);
                        edittext.requestFocus();
                        hideSoftKeyboard(Main.this);
                    }
                    else
                    {
                        hideSoftKeyboard(Main.this);
                        // The field is cleared after Scan so the next code starts from an empty
                        // field; returning true consumes the ENTER.
                        Scan(edittext.getText());
                        edittext.setText("");
                        return  true;
                    }

                }
                return false;
            }

        });
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSoftKeyboard(Main.this);
                }
            }
        });
        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch restores focusability and returns false, so the field's own touch handling
                // still runs.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        basket.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    edittext.requestFocus();
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1, 2 and 3 are the cases handled in onContextItemSelected.
        menu.add(0, 1, 0, R.string.add_str);
        menu.add(0, 2, 0, R.string.del_str);
        menu.add(0, 3, 0, R.string.edit_str);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Получаем из адаптера ListView объект по позиции
        HashMap content = (HashMap) ADAhere.getItem(acmi.position);

        switch (item.getItemId()) {
            case 1:
                addNew();
                return true;
            case 2:

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Подтвердить удаление...");
                alertDialog.setMessage("Вы уверены, что хотите это удалить?");
            /*
            Add the listener in positive button of dialog
             */
                alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu info is read again when YES is pressed, so the row removed is
                        // the one that was long-pressed.
                        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        // Получаем из адаптера ListView объект по позиции
                        HashMap content = (HashMap) ADAhere.getItem(acmi.position);
                        String kod = (String)content.get("kod");
                        // Removal is by list position, so the adapter must still be showing data
                        // in the same order; ShowSum then totals the remaining rows.
                        data.remove(acmi.position);
                        ADAhere.notifyDataSetChanged();
                        ShowSum();
                        Toast.makeText(getApplicationContext(), "Удалено", Toast.LENGTH_SHORT).show();
                    }
                });


            /*
            Add cancel listener using negative button of the dialog.
             */
                alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), "Удаление отменено", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });


                alertDialog.show();

                return true;
            case 3:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("Изменить количество");
                builder1.setMessage("Укажите новое количество");
                builder1.setCancelable(true);

                final AdapterView.AdapterContextMenuInfo acmi2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Получаем из адаптера ListView объект по позиции
                HashMap<String, Object> obj = (HashMap) ADAhere.getItem(acmi2.position);

                String s = (String) obj.get("kod");



                final EditText et = new EditText(this);
                // Allows signed decimal numbers up to 45 characters, so a negative or fractional
                // quantity can be entered.
                et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                InputFilter[] ifa=new InputFilter[1];
                ifa[0]=new InputFilter.LengthFilter(45);
                et.setFilters(ifa);
                builder1.setView(et);

                et.setText((String) obj.get("kol"));
                et.selectAll();
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Forces the keyboard open despite the window's always-hidden mode; both dialog
                // buttons hide it again through the same manager.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                // finalObj is the row map held in data, so the puts below change the basket row in
                // place.
                final HashMap<String, Object> finalObj = obj;
                builder1.setPositiveButton("ДА",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                                Float newkol;
                                try {
                                    // A comma is swapped for a dot so that 1,5 parses as 1.5.
                                    newkol = Float.parseFloat(et.getText().toString().replace(",", "."));
                                } catch (NumberFormatException ex) {
                                    // Пустое или неполное число оставляет количество прежним
                                    return;
                                }
                                String c = (String) finalObj.get("cena");
                                // String.format uses the default locale, which is why stored
                                // numbers may hold commas and are re-parsed with replace
                                // elsewhere; for example cena 12,50 and quantity 2 give kol 2,000
                                // and summ 25,00.
                                finalObj.put("kol", String.format("%.3f",newkol));
                                finalObj.put("summ", String.format("%.2f",Float.parseFloat(c.replace(",", ".")) * newkol));
                                ADAhere.notifyDataSetChanged();
                                ShowSum();
                            }
                        });

                builder1.setNegativeButton("НЕТ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                                Toast.makeText(getApplicationContext(), "Отменено", Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        });



                AlertDialog alert11 = builder1.create();
                alert11.show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }


    protected void onSaveInstanceState(android.os.Bundle outState) {
        // The cast relies on data being a serializable list, as the ArrayList built in onCreate
        // is.
        outState.putSerializable("map", (Serializable)data);
        outState.putString("un", un);
        outState.putDouble("totalsum", totalSum);
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "onSaveInstanceState");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A RESULT_OK of any request code is read as a scan, and its SCAN_RESULT text goes through
        // Scan just like a typed code.
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            Editable edt = new SpannableStringBuilder(contents);
            Scan(edt);
            EditText edittext = (EditText) findViewById(R.id.editScan);
            edittext.requestFocus();

        }
        // Request code 1 covers the goods, pay, journal and sync screens; the total is rebuilt
        // whether or not they returned OK.
        if (requestCode == 1) {
            ShowSum();
            EditText edittext = (EditText) findViewById(R.id.editScan);
            edittext.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu1,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.mExit:
                // Reopens the password dialog to switch user; the basket and total are left as
                // they are.
                LogIn();
                break;
            case R.id.mGurnal:

                Intent intent2 = new Intent(Main.this, opergurn.class);
                startActivityForResult(intent2,1);
                break;
            case R.id.mSetting:
                getSetting(this);
                break;
            case R.id.mSync:
                Intent intent = new Intent(Main.this, syncDB.class);
                startActivityForResult(intent,1);
                break;
            case R.id.mUpdate:
                getupdate(this);
                break;


        }

        return true;
    }

    /**
     * Opens a password dialog that cannot be dismissed by back or an outside tap; YES looks the
     * password up, and NO leads to the exit prompt.
     */
    public void LogIn ()
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Авторизация");
        builder1.setMessage("Введите пароль");
        builder1.setCancelable(true);
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] ifa=new InputFilter[1];
        ifa[0]=new InputFilter.LengthFilter(45);
        et.setFilters(ifa);
        builder1.setView(et);
        et.selectAll();
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        builder1.setPositiveButton("ДА",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        String num = et.getText().toString();
                        // A positive DB.checkUser result selects the local SQLite user lookup;
                        // otherwise the remote MySQL database named by the VARCST settings is
                        // queried.
                        if (DB.checkUser(Main.this) > 0) {

                            DbHelper dbHelper = new DbHelper(Main.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            Cursor cursor = db.rawQuery(query.query_local.getUser(num), null);

                            // Only exactly one matching row logs in; zero or several rows count as
                            // a wrong password, and WrongPass reopens this dialog after its OK.
                            if (cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                un = cursor.getString(cursor.getColumnIndex("UNAME"));
                                kodkassir = cursor.getString(cursor.getColumnIndex("KOD"));
                                Showuser(un);
                            } else {
                                Toast.makeText(Main.this, "Авторизация отменена", Toast.LENGTH_LONG).show();
                                WrongPass();
                            }
                            cursor.close();
                        } else {

                            Connection con = connectionClass.CONN(getValpar("srv", Main.this),getValpar("db", Main.this),getValpar("login", Main.this),getValpar("pass", Main.this));
                            try {
                                Statement stmt = con.createStatement();

                                String query1 = query.query_mysql.getUser(num);
                                ResultSet rs = stmt.executeQuery(query1);
                                // Moving to the last row makes getRow the row count, so 1 means a
                                // single match; first() then goes back to that row to read it.
                                rs.last();
                                if (rs.getRow() == 1) {
                                    rs.first();
                                    un = rs.getString("uname");
                                    kodkassir = rs.getString("kod");
                                    Showuser(un);
                                } else {
                                    Toast.makeText(Main.this, "Авторизация отменена", Toast.LENGTH_LONG).show();
                                    WrongPass();
                                }
                                con.close();
                            } catch (Exception ex) {
                                Toast.makeText(Main.this, ex.toString(), Toast.LENGTH_LONG).show();
                            }

                        }

                    }
                });

        builder1.setNegativeButton("НЕТ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        Toast.makeText(getApplicationContext(), "Авторизация отменена", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                        // The exit prompt follows; answering no there calls LogIn again, so the
                        // screen is not left without a login prompt.
                        onBackPressed();
                    }
                });



        AlertDialog alert11 = builder1.create();
        // Set on the built dialog, this replaces the builder's setCancelable(true).
        alert11.setCancelable(false);


        alert11.show();
    }

    /**
     * Shows a non-cancelable notice whose only button reopens LogIn, forming the retry loop for
     * wrong passwords.
     */
    public void WrongPass() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Важное сообщение!")
                .setMessage(R.string.no_pass)
                .setCancelable(false)
                .setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                LogIn();
                            }
                        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Выйти из приложения?")
                .setMessage("Вы действительно хотите выйти?")
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        LogIn();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        // Killing the process ends the app at once, and the unsaved basket is lost
                        // with it.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).create().show();

    }

    /**
     * Reads one value from VARCST by name; the row must exist, since on an empty cursor
     * moveToFirst fails and getString throws.
     */
    public static String getValpar(String s, Context c)
    {
        DbHelper dbHelper = new DbHelper(c);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[] {s});
        cursor.moveToFirst();
        String ss = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        db.close();
        return ss;
    }
    /**
     * Only updates an existing row; a name missing from VARCST changes nothing because no insert
     * is made.
     */
    public static void setValpar(String name, String valpar, Context c)
    {
        DbHelper dbHelper = new DbHelper(c);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[] {valpar, name});
        db.close();
    }

    /**
     * Queues a download of the addr_update URL to muscleshop.apk in the public Downloads folder,
     * with a notification when it completes; nothing here installs the file.
     */
    public static void getupdate (Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getValpar("addr_update", context)));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "muscleshop.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        dm.enqueue(request);
    }

    public static void getSetting (final Context context) {
        // The admin password is read once, before the dialog opens, and the typed text is compared
        // with it when Да is pressed.
        final String passAdmin = getValpar("passAdmin", context);
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setTitle("Введите пароль администратора");
        final EditText et = new EditText(context);
        et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] ifa=new InputFilter[1];
        ifa[0]=new InputFilter.LengthFilter(60);
        adb.setView(et);
        et.requestFocus();
        adb.setPositiveButton("Да",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String enter_pass = et.getText().toString();
                        if (enter_pass.equals(passAdmin))
                        {
                            Intent intent = new Intent(context,setting.class);
                            context.startActivity(intent);
                        }
                        else {
                            Toast.makeText(context, context.getString(R.string.wrong_pass), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Toast.makeText(context, context.getString(R.string.canceled), Toast.LENGTH_LONG).show();
            }
        });
        adb.show();
    }

    /**
     * Merges one item into the static basket: rows with the same kod get their quantity raised,
     * otherwise a new row is added. Main must have been created first, since it uses data and
     * ADAhere.
     */
    public static void addTempTable(String kod, String tname, String cena, String kol)
    {
        boolean flnewkod = false;
        Float newkol;
        String c;
        String keyToSearch = "kod";
        for (Map<String,String> map : data){
            // Only the kod key is checked, and every row whose kod matches is updated.
            for(String key : map.keySet()){
                if (keyToSearch.equals(key))
                {
                    if (map.get("kod").equals(kod))
                    {
                        // The stored kol may hold a comma, but the added kol is parsed as is, so
                        // it must use a dot; for example 1,000 plus 1 gives 2.0, stored as 2,000,
                        // and with cena 12,50 summ becomes 25,00.
                        newkol = Float.parseFloat(map.get("kol").replace(",", ".")) + Float.parseFloat(kol);
                        c = map.get("cena");
                        map.put("kol",String.format("%.3f",newkol));
                        map.put("summ",String.format("%.2f",Float.parseFloat(c.replace(",", ".")) * newkol));
                        flnewkod = true;
                        Log.d("Add", "Found : "+key+" / value : "+map.get(key));
                    }
                }
            }
        }

        // A new row parses cena and kol without a comma swap, so a price such as 12.5 must arrive
        // with a dot; it is stored as 12,50 in a comma locale.
        if (!flnewkod)
        {
            String cc = cena;
            Map<String, String> datanum = new HashMap<String, String>();
            datanum.put("kod",kod);
            datanum.put("name", tname);
            datanum.put("cena", String.format("%.2f",Float.parseFloat(cc)));
            datanum.put("kol",String.format("%.3f",Float.parseFloat(kol)));
            datanum.put("summ", String.format("%.2f",Float.parseFloat(cc)*Float.parseFloat(kol)));
            data.add(datanum);
        }
        ADAhere.notifyDataSetChanged();
    }

    /**
     * Sums each row's summ, comma swapped for a dot, as floats and shows two decimals; an empty
     * basket shows 0,00 or 0.00 depending on locale.
     */
    public void ShowSum() {
        Float totalsum = Float.parseFloat("0");
        for (Map<String,String> map : data) {
            totalsum = totalsum + Float.parseFloat(map.get("summ").replace(",", "."));
        }
        TextView total = (TextView) findViewById(R.id.Total);
        total.setText(String.format("%.2f",totalsum));
    }

    public void Showuser(String s)
    {
        TextView uname = (TextView) findViewById(R.id.Username);
        uname.setText(s);
    }

    public void Scan(Editable code){
        EditText edittext = (EditText) findViewById(R.id.editScan);
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tname;
        String cena;
        String kodtov;
        Cursor cursor;
        if (code.equals(""))
        {
            return;
        }
        else {
           // The barcode is looked up with getIDScan; if it does not give exactly one row,
           // getIDScan_dop is tried next.
           cursor = db.rawQuery(query.query_local.getIDScan(String.valueOf(code)), null);
           cursor.moveToFirst();

            if (cursor.getCount() != 1)
            {
                cursor.close();
                cursor = db.rawQuery(query.query_local.getIDScan_dop(String.valueOf(code)), null);
                cursor.moveToFirst();
            }
            // Only a single match adds goods: one unit, at the price in the co2 column; no match
            // or several matches give a not-found toast and a fail sound.
            if (cursor.getCount() == 1)
            {
                tname = cursor.getString(cursor.getColumnIndex("tname"));
                kodtov = cursor.getString(cursor.getColumnIndex("kod"));
                cena = cursor.getString(cursor.getColumnIndex("co2"));
                addTempTable(kodtov, tname, cena, "1");
                ShowSum();
                edittext.requestFocus();
            }
            else {
                Toast.makeText(Main.this, "Товар со штрих-кодом " + code + " не найден", Toast.LENGTH_SHORT).show();
                PlaySound.playSound_fail(Main.this);
                edittext.requestFocus();
            }
        }
        cursor.close();
        edittext.requestFocus();
        hideSoftKeyboard(Main.this);
    }

    /**
     * Does nothing when the activity has no focused view, since the keyboard is hidden through
     * that view's window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {

            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard, so calling this while it is shown can hide it
        // instead.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void addNew()
    {
        // Request code 1 means the total is recomputed and the scan field refocused when the goods
        // screen returns.
        Intent intent = new Intent(Main.this, tovar.class);
        startActivityForResult(intent, 1);
    }


}
