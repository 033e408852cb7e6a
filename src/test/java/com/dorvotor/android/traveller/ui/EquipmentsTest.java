/*
 * Drives the equipment list and edit screens under Robolectric and checks what they show and what
 * reaches EquipmentService. Each test seeds rows through the service with add, opens a screen with
 * the TestSupport helpers and then reads the stored rows back to compare. The list screen is
 * expected to end with one extra, disabled total row, so the adapter counts asserted here are the
 * number of items plus one. Stored amounts are compared with compareTo, so that 37.5 and 37.50
 * count as equal despite their different scales.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.ACTION;
import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.clickRow;
import static com.dorvotor.android.traveller.ui.TestSupport.deleteRow;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.pick;
import static com.dorvotor.android.traveller.ui.TestSupport.pickBroken;
import static com.dorvotor.android.traveller.ui.TestSupport.picture;
import static com.dorvotor.android.traveller.ui.TestSupport.resumeTwiceDuringLoad;
import static com.dorvotor.android.traveller.ui.TestSupport.save;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.settle;
import static com.dorvotor.android.traveller.ui.TestSupport.start;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.services.EquipmentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EquipmentsTest {
    private EquipmentService service;

    @Before
    public void setUp() {
        setUpStorage();
        service = new EquipmentService(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts an equipment for ACTION with id 0, which leaves the id to the service, and returns
     * the id it received. That id is read from the last entry of the action's list, so this relies
     * on the list putting the newest insert last. The fixed "X2", "Acme" and "Shop" fields are
     * what the row description checks below expect.
     */
    private int add(String name, String price, int quantity, String amount, String image) {
        service.insertEquipment(new Equipment(0, ACTION, name, "X2", "Acme", new BigDecimal(price), quantity,
                new BigDecimal(amount), "Shop", image));
        List<Equipment> equipments = service.getActionEquipments(ACTION);
        return equipments.get(equipments.size() - 1).getEquipmentId();
    }

    @Test
    public void listShowsQuantityAmountAndTheTotalRow() throws Exception {
        // Two items give 2 × 6.25 = 12.5 and 1 × 30 = 30, so the total row should read 42.50. The
        // amount is passed in here rather than computed from price and quantity.
        add("Tent", "6.25", 2, "12.5", null);
        add("Stove", "30", 1, "30", null);
        ActionEquipmentsActivity activity = start(ActionEquipmentsActivity.class, "ActionId", ACTION);
        ListView list = activity.findViewById(R.id.listEquipment);
        // Two equipment rows plus the total row.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tent", text(row, R.id.txtName));
        // The description joins the "Acme" field and the "X2" field with a comma in that order,
        // which is the reverse of their order in the constructor.
        assertEquals("Acme,X2", text(row, R.id.txtDescription));
        assertEquals("2", text(row, R.id.txtQuantity));
        // Amounts are shown with two decimals, so 12.5 reads "12.50".
        assertEquals("12.50", text(row, R.id.txtAmount));
        View total = list.getAdapter().getView(2, null, list);
        assertEquals("Total 42.50", text(total, R.id.txtName) + " " + text(total, R.id.txtTotalValue));
        // The total row is disabled, so tapping it cannot open an edit screen.
        assertFalse(list.getAdapter().isEnabled(2));
    }

    @Test
    public void addEquipmentWhereTypingAQuantitySetsTheAmountAndWithAPicture() throws Exception {
        ActionEquipmentsActivity list = start(ActionEquipmentsActivity.class, "ActionId", ACTION);
        list.findViewById(R.id.btnAdd).performClick();
        // The add button must start the edit screen with the action's id, and the test builds the
        // edit screen from that same intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ACTION, intent.getIntExtra("ActionId", 0));
        EditEquipmentActivity activity = Robolectric.buildActivity(EditEquipmentActivity.class, intent).setup().get();
        type(activity, R.id.txtName, "Tent");
        type(activity, R.id.txtPrice, "12.5");
        type(activity, R.id.txtQuantity, "3");
        // The amount fills in as the quantity is typed, before any save: 12.5 × 3 = 37.50.
        assertEquals("37.50", text(activity, R.id.txtAmount));
        File source = picture("tent.png", 240, 180);
        pick(activity, source);
        // A null from save means no error message came up; the tests below compare it with the
        // message shown when a save is refused.
        assertNull(save(activity));

        Equipment equipment = service.getActionEquipments(ACTION).get(0);
        assertEquals("Tent", equipment.getName());
        assertEquals(3, equipment.getQuantity());
        assertEquals(0, new BigDecimal("37.5").compareTo(equipment.getAmount()));
        // The picture is stored as a copy: the saved path differs from the source, but the file
        // length matches.
        assertFalse(source.getAbsolutePath().equals(equipment.getImage()));
        assertEquals(source.length(), new File(equipment.getImage()).length());
    }

    @Test
    public void editEquipmentFromItsRowAndTheTotalRowOpensNothing() throws Exception {
        int id = add("Tent", "12.5", 1, "12.5", null);
        ActionEquipmentsActivity list = start(ActionEquipmentsActivity.class, "ActionId", ACTION);
        ListView rows = list.findViewById(R.id.listEquipment);
        // With one item, index 1 is the total row, and clicking it starts no activity.
        assertNull(clickRow(list, rows, 1));
        Intent intent = clickRow(list, rows, 0);
        assertEquals(id, intent.getIntExtra("EquipmentId", 0));
        EditEquipmentActivity activity = Robolectric.buildActivity(EditEquipmentActivity.class, intent).setup().get();
        // The stored price opens formatted with two decimals.
        assertEquals("12.50", text(activity, R.id.txtPrice));
        type(activity, R.id.txtQuantity, "4");
        assertNull(save(activity));
        Equipment equipment = service.getEquipment(id);
        assertEquals(4, equipment.getQuantity());
        // Changing only the quantity recomputes the amount: 12.5 × 4 = 50.
        assertEquals(0, new BigDecimal("50").compareTo(equipment.getAmount()));
    }

    @Test
    public void aPickWhoseCopyBreaksOffKeepsTheStoredPicture() throws Exception {
        File stored = picture("stove.png", 240, 180);
        int id = add("Stove", "30", 1, "30", stored.getAbsolutePath());
        EditEquipmentActivity activity = start(EditEquipmentActivity.class, "EquipmentId", id);
        // A pick whose copy fails shows the choose-image-failed message. The save that follows
        // must keep the stored path in the row and leave the stored file on disk.
        pickBroken(activity, "broken.png");
        assertEquals(activity.getString(R.string.string_chooseimagefailed), message());
        assertNull(save(activity));
        assertEquals(stored.getAbsolutePath(), service.getEquipment(id).getImage());
        assertTrue(stored.exists());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anOpenedEquipmentShownInACommaLocaleSavesUnchanged() throws Exception {
        int id = add("Tent", "6.25", 2, "12.5", null);
        EditEquipmentActivity activity = start(EditEquipmentActivity.class, "EquipmentId", id);
        assertNull(save(activity));
        assertEquals(0, new BigDecimal("6.25").compareTo(service.getEquipment(id).getPrice()));
    }

    @Test
    public void emptyNameHasItsMessage() throws Exception {
        EditEquipmentActivity activity = start(EditEquipmentActivity.class, "ActionId", ACTION);
        type(activity, R.id.txtPrice, "5");
        // With a price but no name, save reports the missing name and nothing is inserted.
        assertEquals(activity.getString(R.string.string_notentername), save(activity));
        assertTrue(service.getActionEquipments(ACTION).isEmpty());
    }

    @Test
    public void aPictureWithoutExtensionIsRefused() throws Exception {
        EditEquipmentActivity activity = start(EditEquipmentActivity.class, "ActionId", ACTION);
        // A file whose name has no extension is refused with the same message as a failed copy.
        pick(activity, picture("noextension", 240, 180));
        assertEquals(activity.getString(R.string.string_chooseimagefailed), message());
    }

    @Test
    public void deleteEquipmentWithItsPicture() throws Exception {
        File image = picture("stove.png", 240, 180);
        add("Stove", "30", 1, "30", image.getAbsolutePath());
        int keep = add("Tent", "12.5", 1, "12.5", null);
        ActionEquipmentsActivity activity = start(ActionEquipmentsActivity.class, "ActionId", ACTION);
        // Deleting the first row removes the Stove and its picture file. The Tent remains, so the
        // total row moves to index 1 and reads 12.50.
        deleteRow(activity, 0);
        ListView list = activity.findViewById(R.id.listEquipment);
        assertEquals("12.50", text(list.getAdapter().getView(1, null, list), R.id.txtTotalValue));
        assertEquals(keep, service.getActionEquipments(ACTION).get(0).getEquipmentId());
        assertFalse(image.exists());
    }

    @Test
    public void helpOnBothEquipmentScreens() throws Exception {
        // Each of the two screens shows its own help text.
        assertHelp(start(ActionEquipmentsActivity.class, "ActionId", ACTION), R.string.help_actionequipments);
        assertHelp(start(EditEquipmentActivity.class, "ActionId", ACTION), R.string.help_editequipment);
    }

    @Test
    public void aSecondResumeDuringTheLoadLeavesNoProgressDialogAndNoDoubleRows() throws Exception {
        add("Tent", "12.5", 1, "12.5", null);
        // One item plus the total row: a second resume during the first load must not add the item
        // twice.
        ActionEquipmentsActivity activity = resumeTwiceDuringLoad(ActionEquipmentsActivity.class, ACTION);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listEquipment)).getAdapter().getCount());
    }

    @Test
    public void aPriceOrAmountThatIsNoNumberIsAskedForAgain() throws Exception {
        EditEquipmentActivity activity = start(EditEquipmentActivity.class, "ActionId", ACTION);
        type(activity, R.id.txtName, "Tent");
        // A lone "." is not a number, so save asks for the amount again even though a quantity was
        // typed.
        type(activity, R.id.txtPrice, ".");
        type(activity, R.id.txtQuantity, "2");
        assertEquals(activity.getString(R.string.string_notenteramount), save(activity));
        type(activity, R.id.txtPrice, "5");
        // With a valid price, an amount typed with a decimal comma is still refused in this
        // default locale, and nothing is stored.
        type(activity, R.id.txtAmount, "12,5");
        assertEquals(activity.getString(R.string.string_notenteramount), save(activity));
        assertTrue(service.getActionEquipments(ACTION).isEmpty());
    }
}
