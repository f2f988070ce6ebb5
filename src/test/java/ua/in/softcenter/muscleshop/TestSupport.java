package ua.in.softcenter.muscleshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as a user would: start the app, answer its dialogs, fill its local tables. */
final class TestSupport {

    private TestSupport() {
    }

    static Main startMain() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Starts Main and logs in as a cashier of the local user table. */
    static Main startAndLogIn() {
        Main main = startMain();
        db().execSQL("insert into dbsuser (UNAME, PASSW, SKLAD, KOD) values (?, ?, ?, ?)", new Object[] {"Олена", "123", "1", 7});
        answer("123");
        return main;
    }

    /** Logs in, fills the goods and turns printing off. */
    static Main openShop() {
        Main main = startAndLogIn();
        fillGoods();
        Main.setValpar("addr_print", "", main);
        return main;
    }

    static SQLiteDatabase db() {
        return new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static String query(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            sb.append('\n');
        }
        c.close();
        return sb.toString();
    }

    /** Two groups, three goods, one extra barcode and stock rows, as a download would leave them. */
    static void fillGoods() {
        SQLiteDatabase db = db();
        db.execSQL("insert into grouptovar (kod, gname) values (1, 'Спортпит'), (2, 'Напитки')");
        db.execSQL("insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, grnlg, co2) values "
                + "(10, 'ПРОТЕИН ВАНИЛЬ', '4820000000017', 'кг', 'P-1', 1, 1, 450.5), "
                + "(11, 'КРЕАТИН', '4820000000024', 'шт', 'C-1', 1, 1, 300), "
                + "(12, 'ВОДА', '4820000000031', 'шт', 'W-1', 2, 2, 15)");
        db.execSQL("insert into dopscankod (kod, id_scan) values (11, '2000000000015')");
        db.execSQL("insert into kart (kod, kol) values (10, 5), (10, 3), (11, 2)");
    }

    static void scan(Main main, String code) {
        EditText scan = main.findViewById(R.id.editScan);
        scan.setText(code);
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The activity that Main started last for a result, checked to be the given one. */
    static Intent started(Main main, Class<?> activity) {
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Scans the codes, presses oplata and opens the pay screen that it asks for. */
    static pay checkout(Main main, String... codes) {
        for (String code : codes) {
            scan(main, code);
        }
        main.findViewById(R.id.oplata).performClick();
        return Robolectric.buildActivity(pay.class, started(main, pay.class)).setup().get();
    }

    /** Chooses an item of Main's options menu, the menu on the action bar. */
    static void menu(Main main, int itemId) {
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types text into the latest dialog's field and presses its positive button. */
    static void answer(String text) {
        Dialog d = dialog();
        field(d.getWindow().getDecorView()).setText(text);
        press(d, android.R.id.button1);
    }

    /** Presses a dialog button: android.R.id.button1 is the positive one, button2 the negative. */
    static void press(Dialog d, int button) {
        d.findViewById(button).performClick();
        idle();
    }

    static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
