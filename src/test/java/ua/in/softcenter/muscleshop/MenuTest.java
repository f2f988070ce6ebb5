/*
 * Robolectric tests that open the shop before each case, then drive Main's options menu and check
 * what each choice does. They cover the receipt journal after two paid sales, the settings screen
 * behind the admin password, the download request for an update, and the password prompt on exit
 * and on back.
 */
package ua.in.softcenter.muscleshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.softcenter.muscleshop.TestSupport.*;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 12 and 13: journal, settings, update, log out and leave, from Main's options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Main main;

    @Before
    public void logIn() {
        main = openShop();
    }

    /**
     * Builds the adapter's view for one row and reads the text of the child with the given id, so
     * a check sees what the list would draw without layout or scrolling.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void journalListsReceiptsAndTheirLines() {
        // Two sales: 2 × 300 + 15 = 615 for the first, and 450.50 for the second. The journal's
        // total of 1065.50 is their sum.
        checkout(main, "4820000000024", "4820000000024", "4820000000031").findViewById(R.id.btn_oplata).performClick();
        checkout(main, "4820000000017").findViewById(R.id.btn_oplata).performClick();

        menu(main, R.id.mGurnal);
        opergurn journal = Robolectric.buildActivity(opergurn.class, started(main, opergurn.class)).setup().get();

        ListView receipts = journal.findViewById(R.id.header);
        assertEquals(2, receipts.getAdapter().getCount());
        assertEquals("1", row(receipts, 0, R.id.nrec));
        assertEquals("615", row(receipts, 0, R.id.ss));
        // The time is shown as year.month.day hours:minutes:seconds with a trailing space.
        assertTrue(row(receipts, 0, R.id.timeop).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d "));
        assertEquals("Итого по чекам: 1065.50", text(journal, R.id.total));

        receipts.performItemClick(null, 0, 0);

        ListView lines = journal.findViewById(R.id.detail);
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("КРЕАТИН", row(lines, 1, R.id.tovar_detail));
        assertEquals("300 X 2", row(lines, 1, R.id.cena_detail));
        assertEquals("600", row(lines, 1, R.id.ss2));
    }

    @Test
    public void settingsAskTheAdminPasswordAndSaveEveryField() {
        // With the admin password set to 4321, the answer 1111 is refused with a toast and no
        // screen is started.
        Main.setValpar("passAdmin", "4321", main);
        menu(main, R.id.mSetting);
        answer("1111");
        assertEquals(main.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        menu(main, R.id.mSetting);
        answer("4321");

        Intent opened = shadowOf(main).getNextStartedActivity();
        setting screen = Robolectric.buildActivity(setting.class, opened).setup().get();
        // The screen loads the stored values before any edit.
        assertEquals("example_db", text(screen, R.id.etDb));
        // fields and names line up by index: the text "v" + i typed into fields[i] must come back
        // from getValpar under names[i].
        int[] fields = {R.id.etSrv, R.id.etDb, R.id.etLogin, R.id.etPass, R.id.etIDmag, R.id.etNumKass, R.id.etUpdate,
                R.id.etPrint, R.id.etPrintGorod, R.id.etPrintName, R.id.etPrintFooter};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText("v" + i);
        }
        screen.findViewById(R.id.btnSave).performClick();

        assertTrue(screen.isFinishing());
        String[] names = {"srv", "db", "login", "pass", "IDmag", "num_kassa", "addr_update",
                "addr_print", "print_gorod", "print_firm", "print_footer"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], "v" + i, Main.getValpar(names[i], main));
        }
    }

    @Test
    public void updateAsksDownloadManagerForTheApk() {
        Main.setValpar("addr_update", "http://127.0.0.1:8080/Apps/muscleshop.apk", main);

        menu(main, R.id.mUpdate);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download is requested, for the stored address, and it is saved under
        // /Download/muscleshop.apk.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://127.0.0.1:8080/Apps/muscleshop.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/muscleshop.apk"));
    }

    @Test
    public void exitAsksThePasswordAgainAndBackAsksToLeave() {
        // A dialog is already showing after login. The exit item must replace it with a new
        // password prompt.
        Dialog first = dialog();
        menu(main, R.id.mExit);
        assertNotSame(first, dialog());
        assertEquals("Введите пароль", message(dialog()));

        // Back asks to leave. The negative button declines, and the password prompt is on top
        // again.
        main.onBackPressed();
        assertEquals("Вы действительно хотите выйти?", message(dialog()));
        press(dialog(), android.R.id.button2);

        assertEquals("Введите пароль", message(dialog()));
    }
}
