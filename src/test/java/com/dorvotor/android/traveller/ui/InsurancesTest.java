/*
 * Drives the insurance list and edit screens under Robolectric and checks their effect on
 * InsuranceService. Rows are seeded through add with fixed policy, people, dates, company and
 * telephone, and only the name and premium vary. The list is expected to show one row per
 * insurance plus a total row of the premiums. The edit screen checks its required fields in a
 * fixed order and reports one message per save. Premiums are compared with compareTo, so
 * differences of scale such as 120 against 120.00 do not matter.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.ACTION;
import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.clickRow;
import static com.dorvotor.android.traveller.ui.TestSupport.deleteRow;
import static com.dorvotor.android.traveller.ui.TestSupport.pickDate;
import static com.dorvotor.android.traveller.ui.TestSupport.resumeTwiceDuringLoad;
import static com.dorvotor.android.traveller.ui.TestSupport.save;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.settle;
import static com.dorvotor.android.traveller.ui.TestSupport.start;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.services.InsuranceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InsurancesTest {
    private InsuranceService service;

    @Before
    public void setUp() {
        setUpStorage();
        service = new InsuranceService(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts an insurance for ACTION with id 0 and returns the id it received. The id is taken
     * from the last entry of the action's list, so this relies on the newest insert being listed
     * last. The "P-1", "Acme" and "555" fields are what the description check below expects.
     */
    private int add(String name, String premium) {
        service.insertInsurance(new Insurance(0, ACTION, name, "P-1", "Ann", "Bob", "2026-05-01", "2026-05-03",
                new BigDecimal(premium), "Acme", "555"));
        List<Insurance> insurances = service.getActionInsurances(ACTION);
        return insurances.get(insurances.size() - 1).getInsuranceId();
    }

    @Test
    public void listShowsPolicyCompanyTelAndPremiumAndTheTotalRow() throws Exception {
        // 120 + 80.5 gives the total of 200.50 that is checked at row 2.
        add("Travel", "120");
        add("Accident", "80.5");
        ActionInsurancesActivity activity = start(ActionInsurancesActivity.class, "ActionId", ACTION);
        ListView list = activity.findViewById(R.id.listInsurance);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Travel", text(row, R.id.txtName));
        // The description joins policy number, company and telephone with commas.
        assertEquals("P-1,Acme,555", text(row, R.id.txtDescription));
        assertEquals("120.00", text(row, R.id.txtAmount));
        View total = list.getAdapter().getView(2, null, list);
        // Row index 2 is the total row that follows the two insurances.
        assertEquals("Total 200.50", text(total, R.id.txtName) + " " + text(total, R.id.txtTotalValue));
    }

    @Test
    public void addInsuranceWithStartAndEndDatesFromThePickers() throws Exception {
        ActionInsurancesActivity list = start(ActionInsurancesActivity.class, "ActionId", ACTION);
        list.findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ACTION, intent.getIntExtra("ActionId", 0));
        EditInsuranceActivity activity = Robolectric.buildActivity(EditInsuranceActivity.class, intent).setup().get();
        type(activity, R.id.txtName, "Travel");
        type(activity, R.id.txtPolicyNumber, "P-9");
        type(activity, R.id.txtApplicant, "Ann");
        type(activity, R.id.txtInsurant, "Bob");
        // The month argument is zero-based: 4 here is saved as the fifth month in both dates
        // asserted below.
        pickDate(activity, R.id.txtStartTime, 2026, 4, 1);
        pickDate(activity, R.id.txtEndTime, 2026, 4, 9);
        type(activity, R.id.txtPremium, "99.5");
        type(activity, R.id.txtCompany, "Acme");
        type(activity, R.id.txtTel, "555");
        assertNull(save(activity));

        Insurance insurance = service.getActionInsurances(ACTION).get(0);
        assertEquals("P-9", insurance.getPolicyNumber());
        assertEquals("2026-05-01", insurance.getStartTime());
        assertEquals("2026-05-09", insurance.getEndTime());
        assertEquals(0, new BigDecimal("99.5").compareTo(insurance.getPremium()));
        assertEquals("555", insurance.getTel());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anOpenedInsuranceShownInACommaLocaleSavesUnchanged() throws Exception {
        // The comma locale must not change the premium when the form is saved unedited: 120.5 has
        // to read back as 120.5.
        int id = add("Travel", "120.5");
        EditInsuranceActivity activity = start(EditInsuranceActivity.class, "InsuranceId", id);
        assertNull(save(activity));
        assertEquals(0, new BigDecimal("120.5").compareTo(service.getInsurance(id).getPremium()));
    }

    @Test
    public void editInsuranceFromItsRow() throws Exception {
        int id = add("Travel", "120");
        ActionInsurancesActivity list = start(ActionInsurancesActivity.class, "ActionId", ACTION);
        // clickRow returns the intent of the activity that the click on row 0 started.
        Intent intent = clickRow(list, list.findViewById(R.id.listInsurance), 0);
        assertEquals(id, intent.getIntExtra("InsuranceId", 0));
        EditInsuranceActivity activity = Robolectric.buildActivity(EditInsuranceActivity.class, intent).setup().get();
        // The stored premium opens formatted with two decimals.
        assertEquals("120.00", text(activity, R.id.txtPremium));
        type(activity, R.id.txtPremium, "150");
        assertNull(save(activity));
        assertEquals(0, new BigDecimal("150").compareTo(service.getInsurance(id).getPremium()));
        // Saving an opened insurance updates it in place instead of adding a second one.
        assertEquals(1, service.getActionInsurances(ACTION).size());
    }

    @Test
    public void eachRequiredFieldHasItsMessageAndAPremiumOfZeroIsRefused() throws Exception {
        EditInsuranceActivity activity = start(EditInsuranceActivity.class, "ActionId", ACTION);
        // Each entry holds a field, the value to type into it, and the message that save must
        // report before that value is typed. The entries follow the order in which save checks the
        // fields, so each save reports only the first field that is still missing or invalid.
        Object[][] fields = {
                { R.id.txtName, "Travel", R.string.string_notentername },
                { R.id.txtPolicyNumber, "P-9", R.string.string_notenterpolicynumber },
                { R.id.txtApplicant, "Ann", R.string.string_notenterapplicant },
                { R.id.txtInsurant, "Bob", R.string.string_notenterinsurant },
                { R.id.txtStartTime, "2026-05-01", R.string.string_notenterstarttime },
                { R.id.txtEndTime, "2026-05-09", R.string.string_notenterendtime },
                { R.id.txtPremium, "0", R.string.string_notenterpremium },
                { R.id.txtPremium, "10", R.string.string_premiumnotgreaterthanzero },
                { R.id.txtCompany, "Acme", R.string.string_notentercompany },
                { R.id.txtTel, "555", R.string.string_notentertel } };
        // For the premium, save first reports not-entered-premium and "0" is typed. The next save
        // reports the not-greater-than-zero message and "10" is typed, and after that the company
        // is checked.
        for (Object[] field : fields) {
            assertEquals(activity.getString((Integer) field[2]), save(activity));
            type(activity, (Integer) field[0], (String) field[1]);
        }
        // Every save in the loop was refused, so nothing is stored yet; only the save after the
        // last field goes through.
        assertTrue(service.getActionInsurances(ACTION).isEmpty());
        assertNull(save(activity));
    }

    @Test
    public void deleteInsuranceAfterConfirm() throws Exception {
        add("Travel", "120");
        int keep = add("Accident", "80");
        ActionInsurancesActivity activity = start(ActionInsurancesActivity.class, "ActionId", ACTION);
        // Deleting the first row leaves Accident plus the total row, and Accident keeps its id.
        deleteRow(activity, 0);
        ListView list = activity.findViewById(R.id.listInsurance);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(keep, service.getActionInsurances(ACTION).get(0).getInsuranceId());
    }

    @Test
    public void helpOnBothInsuranceScreens() throws Exception {
        // Each of the two screens shows its own help text.
        assertHelp(start(ActionInsurancesActivity.class, "ActionId", ACTION), R.string.help_actioninsurances);
        assertHelp(start(EditInsuranceActivity.class, "ActionId", ACTION), R.string.help_editinsurance);
    }

    @Test
    public void aSecondResumeDuringTheLoadLeavesNoProgressDialogAndNoDoubleRows() throws Exception {
        add("Travel", "120");
        // One insurance plus the total row: a double resume during loading must not list it twice.
        ActionInsurancesActivity activity = resumeTwiceDuringLoad(ActionInsurancesActivity.class, ACTION);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listInsurance)).getAdapter().getCount());
    }

    @Test
    public void aPremiumThatIsNoNumberIsAskedForAgain() throws Exception {
        int id = add("Travel", "120");
        EditInsuranceActivity activity = start(EditInsuranceActivity.class, "InsuranceId", id);
        // "." does not parse, which is reported as a missing premium, and the stored 120 stays
        // unchanged.
        type(activity, R.id.txtPremium, ".");
        assertEquals(activity.getString(R.string.string_notenterpremium), save(activity));
        assertEquals(0, new BigDecimal("120").compareTo(service.getInsurance(id).getPremium()));
    }
}
