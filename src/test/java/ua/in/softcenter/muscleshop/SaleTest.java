/*
 * Robolectric tests that open the shop before each case, then use Main as a cashier does. They
 * cover scanning by barcode and by extra barcode, failed scans, camera scans, the cart's context
 * menu, catalog search and adding, and payment. Payment is checked through the rows written to the
 * journal table, the stored receipt number, and the cart being emptied.
 */
package ua.in.softcenter.muscleshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.softcenter.muscleshop.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs 2 to 6: scan, camera scan, cart menu, catalog and pay, from Main as a cashier uses them. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    private Main main;

    @Before
    public void logIn() {
        main = openShop();
    }

    /**
     * Builds the cart adapter's view for one row and reads one child's text, so checks see what
     * the cart would show.
     */
    private String row(int position, int id) {
        ListView basket = main.findViewById(R.id.LV_korz);
        return ((TextView) basket.getAdapter().getView(position, null, basket).findViewById(id)).getText().toString();
    }

    /** Chooses an item of the cart's context menu on a row, as a long press does. */
    private void choose(int itemId, final int position) {
        // The menu item reports the row position as both position and id, as a long press on that
        // row would.
        final ListView basket = main.findViewById(R.id.LV_korz);
        final View row = basket.getAdapter().getView(position, null, basket);
        main.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, position);
            }
        });
    }

    @Test
    public void scanFindsGoodsByBarcodeThenByExtraBarcode() {
        scan(main, "4820000000024");
        assertEquals("КРЕАТИН", row(0, R.id.textViewProduct));
        assertEquals("1.000", row(0, R.id.kol));
        assertEquals("300.00", text(main, R.id.Total));

        // The extra barcode belongs to the same goods, so the existing row rises to 2 × 300 =
        // 600.00 instead of a second row being added, and the scan field is cleared.
        scan(main, "2000000000015");

        assertEquals(1, Main.data.size());
        assertEquals("2.000", row(0, R.id.kol));
        assertEquals("600.00", row(0, R.id.summ));
        assertEquals("600.00", text(main, R.id.Total));
        assertEquals("", text(main, R.id.editScan));
    }

    @Test
    public void unknownOrEmptyCodePlaysFailSound() {
        // An unknown code, even one with an apostrophe, gives a toast quoting it and one fail
        // tone. An empty code plays a second tone and adds nothing.
        scan(main, "99'9");
        assertEquals("Товар со штрих-кодом 99'9 не найден", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        scan(main, "");

        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(Main.data.isEmpty());
    }

    @Test
    public void cameraScanGoesThroughTheSameLookup() {
        main.findViewById(R.id.scanBt).performClick();
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", sent.getAction());

        // The camera result goes through the same lookup as a typed scan: 4820000000017 adds the
        // 450.50 goods.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4820000000017"));

        assertEquals("ПРОТЕИН ВАНИЛЬ", row(0, R.id.textViewProduct));
        assertEquals("450.50", text(main, R.id.Total));
    }

    @Test
    public void cartMenuAddsChangesQuantityAndDeletes() {
        scan(main, "4820000000024");
        scan(main, "4820000000031");

        // Item 1 opens the catalog.
        choose(1, 0);
        started(main, tovar.class);

        // Item 3 with the answer 3 sets the quantity: 3 × 300 = 900.00, and the total becomes 900
        // + 15 = 915.00. An empty answer leaves 3.000.
        choose(3, 0);
        answer("3");
        assertEquals("3.000", row(0, R.id.kol));
        assertEquals("900.00", row(0, R.id.summ));
        assertEquals("915.00", text(main, R.id.Total));
        choose(3, 0);
        answer("");
        assertEquals("3.000", row(0, R.id.kol));

        // Item 2 on row 1, confirmed with the positive button, deletes that row, leaving 900.00.
        choose(2, 1);
        press(dialog(), android.R.id.button1);
        assertEquals(1, Main.data.size());
        assertEquals("КРЕАТИН", row(0, R.id.textViewProduct));
        assertEquals("900.00", text(main, R.id.Total));
    }

    @Test
    public void catalogListsFiltersAndAddsTheGivenQuantity() {
        scan(main, "4820000000017");
        main.findViewById(R.id.butAdd).performClick();
        tovar catalog = Robolectric.buildActivity(tovar.class, started(main, tovar.class)).setup().get();
        ExpandableListView list = catalog.findViewById(R.id.lvTov);
        ExpandableListAdapter groups = (ExpandableListAdapter) list.getExpandableListAdapter();
        // The catalog shows 2 groups. Group 1's second child is the goods already in the cart,
        // with price 450.5 and the column reading 8.
        assertEquals(2, groups.getGroupCount());
        assertEquals("Спортпит", groups.getGroup(1));
        View goods = groups.getChildView(1, 1, false, null, list);
        assertEquals("ПРОТЕИН ВАНИЛЬ", ((TextView) goods.findViewById(R.id.lbTovNT)).getText().toString());
        assertEquals("450.5", ((TextView) goods.findViewById(R.id.lbTovCO)).getText().toString());
        assertEquals("8", ((TextView) goods.findViewById(R.id.lbTA)).getText().toString());

        ((SearchView) catalog.findViewById(R.id.editSearch)).setQuery("прот", false);

        // The query прот leaves one group with one child.
        assertEquals(1, groups.getGroupCount());
        assertEquals(1, groups.getChildrenCount(0));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // An empty answer adds nothing, so the row scanned earlier keeps 1.000. The answer 5 then
        // adds to that row, giving 6 × 450.50 = 2703.00 in one row.
        answer("");
        assertEquals("1.000", Main.data.get(0).get("kol"));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        answer("5");
        assertEquals(1, Main.data.size());
        assertEquals("6.000", Main.data.get(0).get("kol"));
        assertEquals("2703.00", Main.data.get(0).get("summ"));
    }

    @Test
    public void payWritesEveryRowUnderOneReceiptAndClearsTheCart() {
        pay payment = checkout(main, "4820000000024", "4820000000024", "4820000000031");
        // 2 × 300 + 15 = 615.00 to pay. Paying 1000 gives 385.00 change, and a non-numeric entry
        // such as "-" leaves the last change shown.
        assertEquals("615.00", text(payment, R.id.tv_totalsum));

        ((EditText) payment.findViewById(R.id.et_getSum)).setText("1000");
        assertEquals("385.00", text(payment, R.id.sdacha));
        ((EditText) payment.findViewById(R.id.et_getSum)).setText("-");
        assertEquals("385.00", text(payment, R.id.sdacha));
        payment.findViewById(R.id.btn_oplata).performClick();

        assertTrue(payment.isFinishing());
        assertTrue(Main.data.isEmpty());
        // Both goods rows share receipt 1, and the stored receipt number advances to 2. A
        // cancelled result back in Main still shows the emptied cart's total of 0.00.
        assertEquals("1|11|300|2|600|1|7|F\n1|12|15|1|15|1|7|F\n",
                query("select nrec, kodtov, cena, kolvo, sumpr, typoper, kassir, prov from opergurn order by kodtov"));
        assertEquals("2", Main.getValpar("nrec", main));
        shadowOf(main).receiveResult(payment.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("0.00", text(main, R.id.Total));
    }

    @Test
    @Config(qualifiers = "uk")
    public void payUnderADecimalCommaLocaleKeepsTheKopecksOfTheSum() {
        checkout(main, "4820000000017").findViewById(R.id.btn_oplata).performClick();

        // Under this locale 450.5 formats with a comma, yet the stored sum is 450.5, so the
        // kopecks are kept.
        assertEquals("450,50", String.format("%.2f", 450.5f));
        assertEquals("450.5", query("select sum(sumpr) from opergurn").trim());
    }

    @Test
    public void payWithReturnTickedWritesNegativeQuantities() {
        pay payment = checkout(main, "4820000000031");

        ((CheckBox) payment.findViewById(R.id.chVozvrat)).setChecked(true);
        payment.findViewById(R.id.btn_oplata).performClick();

        // With return ticked, quantity and sum are stored negated and the operation type is 2
        // instead of 1.
        assertEquals("1|12|-1|-15|2\n", query("select nrec, kodtov, kolvo, sumpr, typoper from opergurn"));
    }
}
