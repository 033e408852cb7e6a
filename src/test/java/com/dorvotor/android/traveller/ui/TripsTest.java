package com.dorvotor.android.traveller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private TripService service;
    private int actionId;

    @Before
    public void setUp() {
        service = new TripService(RuntimeEnvironment.getApplication());
        ActionService actions = new ActionService(RuntimeEnvironment.getApplication());
        actions.insertAction(new Action(0, "North", "", "2026-05-01", "2026-05-04", "", null));
        actionId = actions.getActions().get(0).getActionId();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the map at the point (the map's centre when null). */
    static void tap(Activity activity, GeoPoint point) {
        MapView map = (MapView) activity.findViewById(R.id.mapView);
        Point p = map.getProjection().toPixels(point != null ? point : map.getMapCenter(), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** Chooses the item with this title in the context menu the map shows. */
    static void choose(Activity activity, int title) {
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView list = ((AlertDialog) menu).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(activity.getString(title))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    static void more(Activity activity, int button) {
        activity.findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** More > search: other place, by city and keyword. */
    static void search(Activity edit, String city, String keyword) {
        more(edit, R.id.btnSearch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtCity)).setText(city);
        ((EditText) dialog.findViewById(R.id.txtKeyword)).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    Activity startTrips() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionTripsActivity.class).putExtra("ActionId", actionId);
        Activity trips = Robolectric.buildActivity(ActionTripsActivity.class, intent).setup().get();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return trips;
    }

    static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addTripOnTheMap() throws Exception {
        Activity trips = startTrips();
        trips.findViewById(R.id.btnAdd).performClick();
        Activity edit = startNext(trips);
        assertEquals("Day 1", ((TextView) edit.findViewById(R.id.txtTitle)).getText().toString());

        search(edit, "Beijing", "temple of heaven");
        tap(edit, null);
        choose(edit, R.string.menu_setasstarting);
        search(edit, "Beijing", "Summer Palace");
        tap(edit, null);
        choose(edit, R.string.menu_setasdestination);
        edit.findViewById(R.id.btnSave).performClick();
        waitUntil(edit::isFinishing);

        List<Trip> stored = service.getActionTrips(actionId);
        assertEquals(1, stored.size());
        assertEquals("BeijingTemple of Heaven", stored.get(0).getStarting());
        assertEquals("BeijingSummer Palace", stored.get(0).getDestination());
        assertEquals(17, stored.get(0).getMileage());
        List<Route> routes = service.getTripRoutes(stored.get(0).getTripId());
        assertEquals(1, routes.size());
    }
}
