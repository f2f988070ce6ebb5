/*
 * Tests run the app's server exchange against a MariaDB database, reached over JDBC on this
 * machine. Before each test, the server tables are emptied and one user is seeded with code 3 and
 * password 555. Main is then started and pointed at that database through its stored settings.
 * Each test logs in through the password dialog and drives the sync screen, then polls until the
 * background exchange ends. Results are compared as pipe-joined rows, read from the local SQLite
 * tables by query and from the server by server.
 */
package ua.in.softcenter.muscleshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.in.softcenter.muscleshop.TestSupport.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Jobs 1, 10 and 11 against the server database: MariaDB on this machine, with the database and
 * user that .ci/run creates and the schema src/main/sql/server.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    static final String SRV = "127.0.0.1";
    static final String DB = "muscleshop";
    static final String USER = "muscleshop";
    static final String PASS = "muscleshop";

    private Main main;

    /**
     * Runs the statements in order on one connection. Each statement that returns a result set
     * adds its rows, one row per line with the columns joined by "|", so inserts and deletes add
     * nothing and return "". For example, two rows (1, 11) and (1, 12) give "1|11\n1|12\n".
     */
    private static String server(String... sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + SRV + "/" + DB, USER, PASS);
             Statement st = c.createStatement()) {
            for (String s : sql) {
                if (st.execute(s)) {
                    ResultSet rs = st.getResultSet();
                    while (rs.next()) {
                        // JDBC columns are numbered from 1, so the separator is skipped for column
                        // 1.
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            sb.append(i == 1 ? "" : "|").append(rs.getString(i));
                        }
                        sb.append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }

    @Before
    public void pointAtTheServer() throws Exception {
        // Emptying all six tables gives every test the same server state. The single insert leaves
        // exactly one server user to log in with.
        server("delete from dbsuser", "delete from grouptovar", "delete from tovar", "delete from dopscankod",
                "delete from kart", "delete from opergurn",
                "insert into dbsuser (kod, uname, passw, sklad) values (3, 'Петро', '555', '1')");
        // Main must exist before setValpar can store settings for it; these four settings send the
        // app to the same database as server().
        main = startMain();
        Main.setValpar("srv", SRV, main);
        Main.setValpar("db", DB, main);
        Main.setValpar("login", USER, main);
        Main.setValpar("pass", PASS, main);
        // An empty addr_print turns printing off, as in openShop.
        Main.setValpar("addr_print", "", main);
    }

    /** Opens syncDB from the menu, presses a button and answers yes. */
    private void sync(int button) {
        menu(main, R.id.mSync);
        // started checks that Main's last activity started for a result is syncDB, and the screen
        // is built from that intent.
        syncDB screen = Robolectric.buildActivity(syncDB.class, started(main, syncDB.class)).setup().get();
        screen.findViewById(button).performClick();
        press(dialog(), android.R.id.button1);
    }

    /** The exchange runs in its own thread; it sets lastDownload and closes its progress dialog when it ends. */
    private void awaitExchange() throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds. It stops once lastDownload is no longer "0"
        // and the latest dialog is closed. idle runs the main looper so UI work posted by the
        // exchange thread takes effect.
        for (int i = 0; i < 600 && (Main.getValpar("lastDownload", main).equals("0") || dialog().isShowing()); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void loginChecksTheServerWhenNoLocalUsers() {
        // Nothing is put into the local user table here, so the name and code 3 can only come from
        // the row seeded on the server.
        answer("555");

        assertEquals("Петро", text(main, R.id.Username));
        assertEquals("3", main.kodkassir);
    }

    @Test
    public void downloadLoadsActiveGoodsUsersGroupsAndStock() throws Exception {
        // Group 3 has no goods and group 2 holds only good 12, which is inactive ('F'). The
        // doubled quote writes a single quote into good 11's name. Good 10 has stock in two rows.
        server("insert into grouptovar (kod, gname) values (1, 'Спортпит'), (2, 'Архив'), (3, 'Пусто')",
                "insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, grnlg, co1, co2, act) values "
                        + "(10, 'Протеин ваниль', '4820000000017', 'кг', 'P-1', 1, 1, 400, 450.5, 'T'), "
                        + "(11, 'Креатин ''макс''', '4820000000024', 'шт', null, 1, 1, 250, 300, 'T'), "
                        + "(12, 'Старый товар', '4820000000099', 'шт', null, 2, 1, 10, 20, 'F')",
                "insert into dopscankod (kod, id_scan) values (11, '2000000000015'), (12, '2000000000022')",
                "insert into kart (kod, kol) values (10, 5), (10, 3), (11, 2)");
        answer("555");

        sync(R.id.btn_sync);
        awaitExchange();

        assertTrue(Main.getValpar("lastDownload", main).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d "));
        // Names arrive upper-cased with the quotes removed, and the null article arrives empty.
        // Inactive good 12 does not arrive.
        assertEquals("10|ПРОТЕИН ВАНИЛЬ|4820000000017|P-1|450.5\n11|КРЕАТИН МАКС|4820000000024||300\n",
                query("select kod, tname, id_scan, article, co2 from tovar order by kod"));
        // The extra barcode of inactive good 12 is dropped with it.
        assertEquals("11|2000000000015\n", query("select kod, id_scan from dopscankod"));
        assertEquals("3|Петро|555\n", query("select kod, uname, passw from dbsuser"));
        // Group 2 stays although its only good is inactive, while empty group 3 is dropped.
        assertEquals("1|Спортпит\n2|Архив\n", query("select kod, gname from grouptovar order by kod"));
        // Stock rows are summed per good: 5 + 3 = 8 for good 10.
        assertEquals("10|8\n11|2\n", query("select kod, kol from kart order by kod"));
        scan(main, "2000000000015");
        // Scanning the extra barcode finds good 11, so downloaded dopscankod rows are used for
        // lookup.
        assertEquals("КРЕАТИН МАКС", Main.data.get(0).get("name"));
    }

    @Test
    public void downloadGoesOnPastABadRowAndClosesItsProgress() throws Exception {
        server("insert into grouptovar (kod, gname) values (1, 'Спортпит')",
                "insert into tovar (kod, tname, id_scan, grouptovar, co2, act) values (10, 'Протеин', '4820000000017', 1, 450.5, 'T')",
                "insert into dopscankod (kod, id_scan) values (10, null)");
        answer("555");

        sync(R.id.btn_sync);
        awaitExchange();

        assertFalse(dialog().isShowing());
        // The exception's text is shown in a toast, yet the rows before it, the users and the
        // groups are loaded, and lastDownload is set.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NullPointerException"));
        assertEquals("10|ПРОТЕИН\n", query("select kod, tname from tovar"));
        assertEquals("3|Петро\n", query("select kod, uname from dbsuser"));
        assertEquals("1|Спортпит\n", query("select kod, gname from grouptovar"));
        assertTrue(Main.getValpar("lastDownload", main).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d "));
    }

    @Test
    public void uploadSendsUnsentSalesAndMarksThemSent() throws Exception {
        fillGoods();
        answer("555");
        checkout(main, "4820000000024", "4820000000024", "4820000000031").findViewById(R.id.btn_oplata).performClick();

        sync(R.id.btn_upl);
        awaitExchange();

        // One row per good: the two scans of good 11 become quantity 2 and sum 600 at 300 each.
        // Both rows share record 1 and arrive with every flag F.
        assertEquals("1|11|300.000|2.000|600.00|1|F|F|F\n1|12|15.000|1.000|15.00|1|F|F|F\n",
                server("select nrec, kodtov, cena, kolvo, sumpr, typoper, prov, fisk, zotch from opergurn order by kodtov"));
        // Once sent, local rows are marked T.
        assertEquals("T\nT\n", query("select prov from opergurn"));
    }

    @Test
    public void uploadKeepsUnsentARowThatTheServerRefuses() throws Exception {
        fillGoods();
        answer("555");
        scan(main, "4820000000031");
        // Adds good 11 with a quantity of 1000000, which the server refuses, as the toast naming
        // kolvo shows below.
        Main.addTempTable("11", "КРЕАТИН", "300", "1000000");
        main.findViewById(R.id.oplata).performClick();
        Robolectric.buildActivity(pay.class, started(main, pay.class)).setup().get().findViewById(R.id.btn_oplata).performClick();

        sync(R.id.btn_upl);
        awaitExchange();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("kolvo"));
        assertEquals("12|1.000\n", server("select kodtov, kolvo from opergurn"));
        // The refused row stays F locally, while the accepted row is marked T.
        assertEquals("11|F\n12|T\n", query("select kodtov, prov from opergurn order by kodtov"));
    }

    @Test
    public void unreachableServerShowsErrorConn() {
        // Nothing answers on port 1. With no local users, the login fails and no name is shown.
        Main.setValpar("srv", "127.0.0.1:1", main);
        answer("555");
        assertEquals("", text(main, R.id.Username));

        sync(R.id.btn_sync);

        // No wait is needed: the toast is already shown when sync returns, and lastDownload stays
        // "0".
        assertEquals(main.getString(R.string.error_conn), ShadowToast.getTextOfLatestToast());
        assertEquals("0", Main.getValpar("lastDownload", main));
    }
}
