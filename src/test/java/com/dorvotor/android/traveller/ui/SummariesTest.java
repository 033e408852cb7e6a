/*
 * Checks the journey summary screen under Robolectric. Each test stores a journey, and where
 * needed trips, spendings, equipment or insurance, through the services. It then opens the summary
 * the way the journey overview does, by clicking its row 5 and building the activity from the
 * intent that click starts. The info tab's dates, days, mileage, fuel and spending, the spending
 * tab's per-kind figures and bar chart, editing the evaluation, help and resuming are each read
 * back from the screen's views.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.launch;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.saveAndWait;
import static com.dorvotor.android.traveller.ui.TestSupport.started;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.EquipmentService;
import com.dorvotor.android.traveller.services.InsuranceService;
import com.dorvotor.android.traveller.services.TripService;
import com.jjoe64.graphview.BarGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SummariesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int addJourney(String departure, String backHome) {
        ActionService service = new ActionService(context);
        assertTrue(service.insertAction(new Action(0, "Coast", "", departure, backHome, "Lovely", null)));
        // Takes the first journey returned, which is the new one only while the database holds no
        // other.
        return service.getActions().get(0).getActionId();
    }

    /** Trips of 120 and 80 km, and spendings in every category plus one in none. */
    private void addTripsAndSpendings(int actionId) {
        TripService trips = new TripService(context);
        // Distances of 120 and 80 make the summary mileage 200.
        assertTrue(trips.insertTrip(new Trip(0, actionId, 1, "A", "B", 120, 0, "", ""), new ArrayList<>()));
        assertTrue(trips.insertTrip(new Trip(0, actionId, 2, "B", "C", 80, 0, "", ""), new ArrayList<>()));
        // Every spending goes to the first trip; the second adds only distance.
        int tripId = trips.getActionTrips(actionId).get(0).getTripId();
        // Each row holds category number, quantity and amount. The two Fuel rows give 20.5 + 10 =
        // 30.5 fuel used and 100.25 + 50 = 150.25 spent, and the eight amounts sum to 610.25.
        String[][] rows = {{"1", "20.5", "100.25"}, {"1", "10", "50"}, {"2", "0", "30"}, {"3", "0", "300"},
                {"4", "0", "40"}, {"5", "0", "25"}, {"6", "0", "60"}, {"7", "0", "5"}};
        for (String[] row : rows) {
            // Looks the category name up by resource name, option_abstract1 to option_abstract7,
            // so the stored text matches what the screens use.
            String category = context.getString(context.getResources().getIdentifier(
                    "option_abstract" + row[0], "string", context.getPackageName()));
            assertTrue(trips.insertSpending(new Spending(0, tripId, actionId, category,
                    new BigDecimal(row[1]), new BigDecimal(row[2]), "")));
        }
        // A spending under a name that is no category: it counts towards the totals, 610.25 + 7 =
        // 617.25, but towards no single kind.
        assertTrue(trips.insertSpending(new Spending(0, tripId, actionId, "Souvenirs", BigDecimal.ZERO, new BigDecimal("7"), "")));
    }

    /** Opens the summary the way the app does: the journey overview's row 5. */
    private ActivityController<ActionSummariesActivity> openSummary(int actionId) {
        ActionDetailsActivity details = launch(ActionDetailsActivity.class, "ActionId", actionId).get();
        ((ListView) details.findViewById(R.id.listMore)).performItemClick(null, 5, 5);
        Intent summary = started(details, ActionSummariesActivity.class);
        assertEquals(actionId, summary.getIntExtra("ActionId", -1));
        // Built from the captured intent, so the summary sees exactly the extras the overview
        // sent.
        return Robolectric.buildActivity(ActionSummariesActivity.class, summary).setup();
    }

    @Test
    public void infoTabShowsDatesDaysMileageFuelSpendingAndEvaluation() {
        // Berlin's clock goes forward on 2026-03-29: the span is one hour short of 45 days.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched only while the journey is stored and the summary built, and
        // the finally block restores it so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        ActionSummariesActivity activity;
        try {
            int actionId = addJourney("2026-03-01", "2026-04-15");
            addTripsAndSpendings(actionId);
            activity = openSummary(actionId).get();
        } finally {
            TimeZone.setDefault(zone);
        }

        assertEquals("2026-03-01", text(activity, R.id.txtDepartureDate));
        assertEquals("2026-04-15", text(activity, R.id.txtBackHomeDate));
        // Days count as 45 from 1 March to 15 April, although the elapsed time is 45 days minus an
        // hour.
        assertEquals("45", text(activity, R.id.txtDays));
        // The first child of the days field's parent is its label, which must carry right padding.
        View label = ((ViewGroup) activity.findViewById(R.id.txtDays).getParent()).getChildAt(0);
        assertTrue(label.getPaddingRight() > 0);
        // Mileage 200 is 120 + 80; fuel used 30.50 is the two Fuel quantities; spending 617.25
        // includes the uncategorised 7.
        assertEquals("200", text(activity, R.id.txtMileage));
        assertEquals("30.50", text(activity, R.id.txtUsedGasoline));
        assertEquals("617.25", text(activity, R.id.txtSpending));
        assertEquals("Lovely", text(activity, R.id.txtEvaluation));
    }

    /** Records the bars a chart draws. */
    private static class Recorder extends Canvas {
        /**
         * Each drawRect call is taken as one bar and recorded as its height.
         */
        final List<Float> heights = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            heights.add(bottom - top);
        }
    }

    @Test
    public void spendingTabShowsEachKindTheTotalAndABarChartOfTheNine() {
        int actionId = addJourney("2026-05-01", "2026-05-03");
        addTripsAndSpendings(actionId);
        EquipmentService equipments = new EquipmentService(context);
        // Equipment costs 100 + 50.5 = 150.50 on the spending tab.
        equipments.insertEquipment(new Equipment(0, actionId, "Tent", "", "", new BigDecimal("100"), 1, new BigDecimal("100"), "", null));
        equipments.insertEquipment(new Equipment(0, actionId, "Lamp", "", "", new BigDecimal("50.5"), 1, new BigDecimal("50.5"), "", null));
        new InsuranceService(context).insertInsurance(new Insurance(0, actionId, "Travel", "P1", "Ann", "Ann",
                "2026-05-01", "2026-05-03", new BigDecimal("120"), "Co", "1"));
        ActionSummariesActivity activity = openSummary(actionId).get();
        int[] ids = {R.id.txtEquipmentSpending, R.id.txtInsuranceSpending, R.id.txtGasolineSpending, R.id.txtTollSpending,
                R.id.txtHotelSpending, R.id.txtMealSpending, R.id.txtSpotTicketSpending, R.id.txtShoppingSpending,
                R.id.txtOtherSpending, R.id.txtTotalSpending};
        // Other stays 5.00, while the total is 887.75: 880.75 for the nine kinds plus the
        // uncategorised 7.
        String[] expected = {"150.50", "120.00", "150.25", "30.00", "300.00", "40.00", "25.00", "60.00", "5.00", "887.75"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(activity, ids[i]));
        }

        LinearLayout graph = activity.findViewById(R.id.graph1);
        // Exactly one chart is added to the container.
        assertEquals(1, graph.getChildCount());
        View chart = graph.getChildAt(0);
        assertTrue(chart instanceof BarGraphView);
        assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
        Recorder canvas = new Recorder();
        chart.draw(canvas);
        List<Float> bars = canvas.heights;
        // Nine bars, one per kind in the order of the ids above; the total has none.
        assertEquals(9, bars.size());
        // Bars scale with amounts: fuel at 150.25 is about half of hotel at 300, and other at 5 is
        // a sixtieth of it, within one unit.
        assertEquals(bars.get(4) / 2, bars.get(2), 1);
        assertEquals(bars.get(4) / 60, bars.get(8), 1);
    }

    @Test
    public void editEvaluationAsksForTextThenSavesItForTheSummaryAndTheOverview() throws Exception {
        int actionId = addJourney("2026-05-01", "2026-05-03");
        ActivityController<ActionSummariesActivity> summary = openSummary(actionId);
        summary.get().findViewById(R.id.btnEdit).performClick();
        final EditEvaluationActivity edit = Robolectric.buildActivity(EditEvaluationActivity.class,
                started(summary.get(), EditEvaluationActivity.class)).setup().get();
        EditText evaluation = edit.findViewById(R.id.txtEvaluation);
        // The edit screen opens with the stored evaluation.
        assertEquals("Lovely", evaluation.getText().toString());

        // Whitespace alone counts as no evaluation: the screen shows a message and stays open.
        evaluation.setText("  ");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.string_notenterevaluation), message());
        assertFalse(edit.isFinishing());

        evaluation.setText("Worth every mile");
        saveAndWait(edit);
        // The save reaches the database before the screen finishes.
        assertEquals("Worth every mile", new ActionService(context).getAction(actionId).getEvaluation());

        // Pausing and resuming the summary shows the new evaluation.
        summary.pause().resume();
        assertEquals("Worth every mile", text(summary.get(), R.id.txtEvaluation));
        ActionDetailsActivity details = launch(ActionDetailsActivity.class, "ActionId", actionId).get();
        @SuppressWarnings("unchecked")
        Map<String, Object> row = (Map<String, Object>) ((ListView) details.findViewById(R.id.listMore)).getAdapter().getItem(5);
        assertEquals("Worth every mile", row.get("txtDescription"));
    }

    @Test
    public void helpShowsTheSummaryAndEvaluationHelp() {
        int actionId = addJourney("2026-05-01", "2026-05-03");
        ActionSummariesActivity activity = openSummary(actionId).get();
        assertHelp(activity, R.string.help_actionsummaries);

        activity.findViewById(R.id.btnEdit).performClick();
        EditEvaluationActivity edit = Robolectric.buildActivity(EditEvaluationActivity.class,
                started(activity, EditEvaluationActivity.class)).setup().get();
        edit.findViewById(R.id.btnHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.help_editevaluation), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
    }

    @Test
    public void daysStayBlankWithoutBothDatesWhileTheOtherFiguresFill() {
        // An empty back-home date leaves days blank, while mileage and spending still show.
        int actionId = addJourney("2026-05-01", "");
        addTripsAndSpendings(actionId);
        ActionSummariesActivity activity = openSummary(actionId).get();
        assertEquals("", text(activity, R.id.txtDays));
        assertEquals("200", text(activity, R.id.txtMileage));
        assertEquals("617.25", text(activity, R.id.txtSpending));
    }

    @Test
    public void resumingAgainKeepsOneChart() {
        ActivityController<ActionSummariesActivity> summary = openSummary(addJourney("2026-05-01", "2026-05-03"));
        // A second resume must not add a second chart to the container.
        summary.pause().resume();
        assertEquals(1, ((LinearLayout) summary.get().findViewById(R.id.graph1)).getChildCount());
    }
}
