/*
 * Synchronizes a local SQLite store with a remote SQL server from one screen. One button replaces
 * the local goods, extra scan code, user, group and stock tables with server rows; the other
 * pushes local opergurn records up to the server. Each confirmed action first sums the expected
 * row count and checks that a connection can be opened. It then shows a non-cancellable progress
 * dialog and runs the transfer on a plain worker thread. The worker raises the shared static
 * counter i once per row while ProgressBarAsync polls it, and a finished run stores a timestamp
 * under lastDownload.
 */
package ua.in.softcenter.muscleshop;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity holds the shared progress state, so only one transfer should run at a time; a
 * second run resets i and count_tov under the first.
 */
public class syncDB extends AppCompatActivity {

    /**
     * Every server call builds its connection here from the srv, db, login and pass settings; a
     * null return means no connection could be made.
     */
    ConnectionClass connectionClass = new ConnectionClass();
    private static final String LOG_DB = "DB";

    /**
     * Rows handled so far: the worker thread writes it and the ProgressBarAsync thread reads it,
     * which is why it is volatile.
     */
    public static volatile int i =0;
    /**
     * Expected total rows for the running transfer; it is both the dialog maximum and the value at
     * which polling stops.
     */
    public static int count_tov = 0;
    public static int count_tov2 = 0;
    /**
     * Created anew by createProgressDialog on each run and dismissed by
     * ProgressBarAsync.onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    private ProgressBarAsync mProgressbarAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);

        // The download button, which asks for confirmation before anything touches the network.
        Button btn_sync = (Button)findViewById(R.id.btn_sync);
        btn_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(syncDB.this)
                        .setTitle("Обмен данными")
                        .setMessage("Вы действительно хотите выполнить синхронизацию?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Resets the shared counter before the new total is set, so the
                                // poller never sees an old count against a new maximum.
                                i = 0;
                                // Считаем количество записей
                                count_tov = getMaxCount()+getMaxCount2()+getMaxCount3()+getMaxCount4()+getMaxCount_ost();

                                // Opened only to test that the server answers; the download
                                // methods each open their own connection later.
                                Connection con = connectionClass.CONN(Main.getValpar("srv",syncDB.this), Main.getValpar("db",syncDB.this), Main.getValpar("login",syncDB.this), Main.getValpar("pass",syncDB.this));

                                if (con == null) {
                                    Toast.makeText(syncDB.this, R.string.error_conn, Toast.LENGTH_LONG).show();
                                } else {

                                    // The test connection is released at once, before the dialog
                                    // appears and the worker starts.
                                    closeConnection(con);

                                    // The dialog and its poller start before the worker thread, so
                                    // the bar is visible from the first inserted row.
                                    createProgressDialog(count_tov, "Загрузка данных ... ");

                                    // Запросы в отдельном потоке
                                    Thread myThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The five loads run one after another on this thread
                                            // and all add to the same counter i. A load that fails
                                            // shows a toast, and the next load still runs.
                                            download(); // Загружаем данные по товарам

                                            download_dop();

                                            download_user();

                                            download_group();

                                            download_ost();

                                            // Конец загрузки закрывает окно прогресса, даже если строк пришло меньше
                                            i = count_tov;

                                            // Settings are written through the activity, so the
                                            // timestamp is saved on the UI thread after every load
                                            // has returned.
                                            syncDB.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Обновляем время
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
                                                    // The trailing space in the pattern is written into
                                                    // the stored text, for example "2024.01.31 14:05:09
                                                    // " with the space kept.
                                                    Main.setValpar("lastDownload", dateFormat.format(new Date()), syncDB.this);
                                                }
                                            });

                                        }
                                    });
                                    myThread.start();
                                }

                            }})
                        .create()
                        .show();
            }
        });

        // The upload button uses the same confirm, test-connection and progress sequence as the
        // download button.
        Button btn_upl = (Button)findViewById(R.id.btn_upl);

        btn_upl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(syncDB.this)
                        .setTitle("Обмен данными")
                        .setMessage("Вы действительно хотите выполнить синхронизацию?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                i = 0;
                                // Считаем количество записей
                                count_tov = getMaxCount_opergurn();

                                Connection con = connectionClass.CONN(Main.getValpar("srv",syncDB.this), Main.getValpar("db",syncDB.this), Main.getValpar("login",syncDB.this), Main.getValpar("pass",syncDB.this));

                                if (con == null) {
                                    Toast.makeText(syncDB.this, R.string.error_conn, Toast.LENGTH_LONG).show();
                                } else {

                                    closeConnection(con);

                                    createProgressDialog(count_tov, "Загрузка данных ... ");

                                    // Запросы в отдельном потоке
                                    Thread myThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Runs on the worker thread, and the timestamp is
                                            // saved under the same lastDownload key the download
                                            // path uses.
                                            upload_opergurn(); // Заливаем данные

                                            // Конец выгрузки закрывает окно прогресса, даже если строки не ушли
                                            i = count_tov;

                                            syncDB.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Обновляем время
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
                                                    Main.setValpar("lastDownload", dateFormat.format(new Date()), syncDB.this);
                                                }
                                            });

                                        }
                                    });
                                    myThread.start();
                                }

                            }})
                        .create()
                        .show();
            }
        });
    }

    /**
     * Replaces the local tovar table with the server's goods list and adds one to i per inserted
     * row. Errors go to showToast because this runs off the UI thread.
     */
    public void download(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

        if (con == null) {
            showToast(getString(R.string.error_conn));
        }
        else {
            try {

                Statement stmt = con.createStatement();
                String query_new = query.query_mysql.getTovar();
                ResultSet rs = stmt.executeQuery(query_new);
                // The local table is cleared only after the server query has succeeded, so a
                // failed query leaves the old goods in place.
                db.execSQL("delete from tovar");

                while (rs.next()) {

                    // Преобразуем строки, убираем кавычки, переводим в ЗАГЛАВНЫЕ
                    String sname = rs.getString("tname").replaceAll("'", "").toUpperCase();
                    String art = "";
                    // A null article is stored as an empty string instead of a null.
                    if (rs.getString("article") != null) {
                        art = rs.getString("article");
                    }

                    // The thirteen values are bound as arguments, in the same order as the column
                    // list; changing one list means changing the other.
                    db.execSQL("insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, co1, co2, co3, co4, co5, co6, grnlg) " +
                            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ",
                            new Object[]{rs.getString("kod"), sname, rs.getString("id_scan"), rs.getString("fasov"), art, rs.getString("grouptovar"),
                                    rs.getString("co1"), rs.getString("co2"), rs.getString("co3"),
                                    rs.getString("co4"), rs.getString("co5"), rs.getString("co6"),
                                    rs.getString("grnlg")});

                    // Each increment moves the progress bar on its next poll.
                    i++;

                    Log.d("TST", sname);
                }
                con.close();

            } catch (Exception ex)
            {
                // Any failure inside the loop stops this table's load, and rows inserted before it
                // remain in the local table.
                showToast(ex.toString());
            }
        }
    }

    /**
     * Replaces the local dopscankod table with the server's extra scan codes, one kod and id_scan
     * pair per row.
     */
    public void download_dop(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

        if (con == null) {
            showToast(getString(R.string.error_conn));
        }
        else {
            try {

                Statement stmt = con.createStatement();
                String query_new = query.query_mysql.getTovar_dop();
                ResultSet rs = stmt.executeQuery(query_new);
                db.execSQL("delete from dopscankod");

                while (rs.next()) {

                    // Убираем кавычки
                    String id_scan = rs.getString("id_scan").replaceAll("'", "");

                    db.execSQL("insert into dopscankod (kod, id_scan) values (?, ? ) ", new Object[]{rs.getString("kod"), id_scan});

                    i++;

                    Log.d("TST", rs.getString("kod")+", "+ rs.getString("id_scan"));
                }
                con.close();

            } catch (Exception ex)
            {
                showToast(ex.toString());
            }
        }
    }

    /**
     * Replaces the local dbsuser table with the server's user list, including the passw column as
     * it arrives.
     */
    public void download_user(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

        if (con == null) {
            showToast(getString(R.string.error_conn));
        }
        else {
            try {

                Statement stmt = con.createStatement();
                String query_new = query.query_mysql.getUserList();
                ResultSet rs = stmt.executeQuery(query_new);
                db.execSQL("delete from dbsuser");

                while (rs.next()) {

                    // Column labels are written in upper case here and in lower case in the log
                    // line; JDBC matches labels without regard to case.
                    db.execSQL("insert into dbsuser (kod, uname, passw, sklad) values (?, ?, ?, ?) ",
                            new Object[]{rs.getString("KOD"), rs.getString("UNAME"), rs.getString("PASSW"), rs.getString("SKLAD")});

                    i++;

                    Log.d("TST", rs.getString("uname"));
                }
                con.close();

            } catch (Exception ex)
            {
                showToast(ex.toString());
            }
        }
    }

    /**
     * Replaces the local grouptovar table with the server's goods groups as kod and gname pairs.
     */
    public void download_group(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

        if (con == null) {
            showToast(getString(R.string.error_conn));
        }
        else {
            try {

                Statement stmt = con.createStatement();
                String query_new = query.query_mysql.getGrouptov();
                ResultSet rs = stmt.executeQuery(query_new);
                db.execSQL("delete from grouptovar");

                while (rs.next()) {

                    db.execSQL("insert into grouptovar (kod, gname) values (?, ?) ",
                            new Object[]{rs.getString("KOD"), rs.getString("GNAME")});

                    i++;

                    Log.d("TST", rs.getString("gname"));
                }
                con.close();

            } catch (Exception ex)
            {
                showToast(ex.toString());
            }
        }
    }

    /**
     * Replaces the local kart table with server stock rows, a kod and a kol quantity each, and
     * stores both as strings.
     */
    public void download_ost(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

        if (con == null) {
            showToast(getString(R.string.error_conn));
        }
        else {
            try {

                Statement stmt = con.createStatement();
                String query_new = query.query_mysql.getOst();
                ResultSet rs = stmt.executeQuery(query_new);
                db.execSQL("delete from kart");

                while (rs.next()) {

                    db.execSQL("insert into kart (kod, kol) values (?, ? ) ", new Object[]{rs.getString("kod"), rs.getString("kol")});

                    i++;

                    Log.d("TST", rs.getString("kod")+", "+ rs.getString("kol"));
                }
                con.close();

            } catch (Exception ex)
            {
                showToast(ex.toString());
            }
        }
    }

    /**
     * Runs on the UI thread inside the click handler, so a plain Toast is used. A null connection
     * makes createStatement throw, and the method then returns 0.
     */
    public int getMaxCount() {
        int c = 0;

        try {
            Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query.query_mysql.getCountTov());

            // If the query returns more than one row, the last row's c wins; with no rows the
            // result stays 0.
            while (rs.next()) {
                c = Integer.parseInt(rs.getString("c"));
            }
            con.close();
        } catch (Exception ex) {
            Toast.makeText(syncDB.this, ex.toString(), Toast.LENGTH_LONG).show();
        }

        return c;
    }

    /**
     * Same pattern as getMaxCount, counting the server rows that download_dop will insert.
     */
    public int getMaxCount2() {
        int c = 0;

        try {
            Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query.query_mysql.getCountDopScancode());

            while (rs.next()) {
                c = Integer.parseInt(rs.getString("c"));
            }
            con.close();
        } catch (Exception ex) {
            Toast.makeText(syncDB.this, ex.toString(), Toast.LENGTH_LONG).show();
        }

        return c;
    }

    /**
     * Same pattern, counting the server users that download_user will insert.
     */
    public int getMaxCount3() {
        int c = 0;

        try {
            Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query.query_mysql.getCountUser());

            while (rs.next()) {
                c = Integer.parseInt(rs.getString("c"));
            }
            con.close();
        } catch (Exception ex) {
            Toast.makeText(syncDB.this, ex.toString(), Toast.LENGTH_LONG).show();
        }

        return c;
    }

    /**
     * Same pattern, counting the server groups that download_group will insert.
     */
    public int getMaxCount4() {
        int c = 0;

        try {
            Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query.query_mysql.getCountGrouptov());

            while (rs.next()) {
                c = Integer.parseInt(rs.getString("c"));
            }
            con.close();
        } catch (Exception ex) {
            Toast.makeText(syncDB.this, ex.toString(), Toast.LENGTH_LONG).show();
        }

        return c;
    }

    /**
     * Same pattern, counting the server stock rows that download_ost will insert.
     */
    public int getMaxCount_ost() {
        int c = 0;

        try {
            Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query.query_mysql.getCountOst());

            while (rs.next()) {
                c = Integer.parseInt(rs.getString("c"));
            }
            con.close();
        } catch (Exception ex) {
            Toast.makeText(syncDB.this, ex.toString(), Toast.LENGTH_LONG).show();
        }

        return c;
    }

    /**
     * Reads the count from the local database, so it needs no server connection.
     */
    public int getMaxCount_opergurn() {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(query.query_local.getCountOpergurn(), null);
        cursor.moveToFirst();
        // The count query must return a column named c. A missing column gives index -1 and throws
        // here, and nothing in this method catches it.
        int c = Integer.parseInt(cursor.getString(cursor.getColumnIndex("c")));
        cursor.close();

        return c;
    }

    // Сообщение из рабочего потока показывается в потоке интерфейса
    private void showToast(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(syncDB.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Закрывает соединение с сервером вне блока try
    private void closeConnection(Connection con){
        try {
            con.close();
        } catch (Exception ex) {
            Log.d(LOG_DB, ex.toString());
        }
    }

    /**
     * Sets the bar's maximum to count and starts a new poller. With a count of 0 the poller ends
     * at once, and the dialog closes while the worker may still be running.
     */
    public void createProgressDialog(int count, String text){
        mProgressDialog = new ProgressDialog(this);

        // The user cannot close the dialog, so it stays until the poller sees i reach the total.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(text);
        mProgressDialog.setMax(count);
        mProgressDialog.show();

        mProgressbarAsync = new ProgressBarAsync();
        mProgressbarAsync.execute();
    }

    /**
     * Sends local opergurn rows to the server, one insert each, and marks each sent row locally.
     * It opens the server connection before opening the local database.
     */
    public void upload_opergurn(){
        DbHelper dbHelper = new DbHelper(this);
        Connection con = connectionClass.CONN(Main.getValpar("srv",this), Main.getValpar("db",this), Main.getValpar("login",this), Main.getValpar("pass",this));

        if (con == null) {
            showToast(getString(R.string.error_conn));
        }
        else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Which rows are sent is decided by this local query; the loop below walks all of them
            // by index.
            Cursor rs = db.rawQuery(query.query_local.getOpergurn(), null);
            rs.moveToFirst();

            // Обходим локальные записи и заливаем их на сервер

            for (int ii = 0; ii < rs.getCount(); ii++) {
                try {

                    // Заливаем новую запись с ключом
                    String query_new = "insert into opergurn(nrec, kodtov, cena, kolvo, sumpr, dataop, kassa, otdel, grnalog, typoper, timeop, skid, kart, kassir, prov, opl, tcc, add_sum, vipl_sum, dt_close, fisk, zotch) " +
                            "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                    // A new prepared statement is built for every row, so one failed row does not
                    // affect the next.
                    PreparedStatement stmt_new = con.prepareStatement(query_new);

                    stmt_new.setString(1, rs.getString(rs.getColumnIndex("nrec"))); //nrec
                    stmt_new.setString(2, rs.getString(rs.getColumnIndex("kodtov"))); //kodtov
                    // Decimal commas become dots before sending; for example a cena of 12,50 is
                    // sent as 12.50, and the same applies to kolvo and sumpr. A null value throws
                    // here and skips the row.
                    stmt_new.setString(3, rs.getString(rs.getColumnIndex("cena")).replace(",", ".")); //cena
                    stmt_new.setString(4, rs.getString(rs.getColumnIndex("kolvo")).replace(",", ".")); //kolvo
                    stmt_new.setString(5, rs.getString(rs.getColumnIndex("sumpr")).replace(",", ".")); //sumpr
                    stmt_new.setString(6, rs.getString(rs.getColumnIndex("dataop"))); //dataop
                    stmt_new.setString(7, rs.getString(rs.getColumnIndex("kassa"))); //kassa
                    stmt_new.setString(8, rs.getString(rs.getColumnIndex("otdel"))); //otdel
                    stmt_new.setString(9, rs.getString(rs.getColumnIndex("grnalog"))); //grnalog
                    stmt_new.setString(10, rs.getString(rs.getColumnIndex("typoper"))); //typoper
                    stmt_new.setString(11, rs.getString(rs.getColumnIndex("timeop"))); //timeop
                    stmt_new.setString(12, rs.getString(rs.getColumnIndex("skid"))); //skid
                    stmt_new.setString(13, rs.getString(rs.getColumnIndex("kart"))); //kart
                    stmt_new.setString(14, rs.getString(rs.getColumnIndex("kassir"))); //kassir
                    stmt_new.setString(15, rs.getString(rs.getColumnIndex("prov"))); //prov
                    stmt_new.setString(16, rs.getString(rs.getColumnIndex("opl"))); //opl
                    stmt_new.setString(17, rs.getString(rs.getColumnIndex("tcc"))); //tcc
                    stmt_new.setString(18, rs.getString(rs.getColumnIndex("add_sum"))); //add_sum
                    stmt_new.setString(19, rs.getString(rs.getColumnIndex("vipl_sum"))); //vipl_sum
                    stmt_new.setString(20, rs.getString(rs.getColumnIndex("dt_close"))); //dt_close
                    // The fisk and zotch columns are always sent as F, whatever the local row
                    // holds.
                    stmt_new.setString(21, "F"); //fisk
                    stmt_new.setString(22, "F"); //zotch

                    stmt_new.execute();

                    // The local row is marked prov = 'T' only after the server insert returns, and
                    // the row is matched on the nrec and kodtov pair.
                    db.execSQL("update opergurn set prov = 'T' where nrec = ? and kodtov = ?", new Object[]{rs.getString(rs.getColumnIndex("nrec")), rs.getString(rs.getColumnIndex("kodtov"))});
                } catch (Exception ex) {
                    // A failed row is reported, left unmarked and passed over; the loop continues
                    // with the next row.
                    showToast(ex.toString());
                }

                // The cursor moves forward outside the try block, so a failing row can never make
                // the loop repeat itself.
                rs.moveToNext();

                // The counter rises for every row, sent or not, so the bar reaches its maximum
                // when the loop ends.
                i++;

            }
            // The local database and then the server connection are closed once every row has been
            // tried.
            rs.close();
            db.close();
            closeConnection(con);
        }
    }

    /**
     * Bridges the worker thread and the dialog: it polls the static counter instead of receiving
     * updates from the worker.
     */
    private class ProgressBarAsync extends AsyncTask<Void,Integer,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polling stops once i is at least count_tov; the worker sets i to count_tov when it
            // finishes, and that ends this loop.
            while (i<count_tov){
                try {
                    publishProgress(i);
                    // A 10 ms pause caps updates at about one hundred per second.
                    Thread.sleep(10);
                }
                catch (Exception e){
                    Log.d("Exception", e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Reads the current i instead of the published value, so the bar shows the latest
            // count even when updates queue up.
            mProgressDialog.setProgress(i);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after polling ends, and it is the only place the dialog is
            // closed.
            mProgressDialog.dismiss();
        }
    }
}
