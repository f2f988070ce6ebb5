/*
 * Tests start Main as a user would and check its password dialog. A local user's password logs in
 * and sets the name and cashier code. A wrong one shows no_pass and then asks again. Stored
 * settings outlast a restart.
 */
package ua.in.softcenter.muscleshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static ua.in.softcenter.muscleshop.TestSupport.*;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Main, the launcher activity, starts with the password dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndLogsInWithLocalUser() {
        Main main = startMain();
        Dialog login = dialog();
        assertEquals("Введите пароль", message(login));
        // The user is added after Main starts; the password is checked against the table only when
        // answered.
        db().execSQL("insert into dbsuser (UNAME, PASSW, SKLAD, KOD) values ('Олена', '123', '1', 7)");

        answer("123");

        assertFalse(login.isShowing());
        assertEquals("Олена", text(main, R.id.Username));
        assertEquals("7", main.kodkassir);
    }

    @Test
    public void wrongPasswordShowsNoPassAndAsksAgain() {
        Main main = startMain();
        db().execSQL("insert into dbsuser (UNAME, PASSW, SKLAD, KOD) values ('Олена', '123', '1', 7)");

        answer("999");

        Dialog noPass = dialog();
        assertEquals(main.getString(R.string.no_pass), message(noPass));
        assertEquals("", text(main, R.id.Username));
        // The negative button closes no_pass, and the password dialog returns with its field.
        press(noPass, android.R.id.button2);
        assertEquals("Введите пароль", message(dialog()));
        assertNotNull(field(dialog().getWindow().getDecorView()));
    }

    @Test
    public void restartKeepsTheStoredSettings() {
        Main main = startMain();
        Main.setValpar("addr_print", "", main);

        // The second start builds a new Main on the same database. The count of 1 shows the
        // restart kept the one stored addr_print row without adding another.
        startMain();

        assertEquals("", Main.getValpar("addr_print", main));
        assertEquals("1\n", query("select count(*) from VARCST where name = 'addr_print'"));
    }
}
