/*
 * Runs Robolectric tests for a trip list, the trip's map editor, its details screen and the route
 * preview. Each test stores an action and trips whose Route legs join the fixed places below, then
 * drives the screens through map taps, context menus and dialogs. It checks the overlays drawn on
 * the MapView as well as the trips and routes that TripService stores afterwards. The static
 * helpers turn places into GeoPoints and screen pixels, pick menu items by their title text, and
 * fill the search dialog. Mileages and names come from what the map classes' searches return for
 * these places.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.confirm;
import static com.dorvotor.android.traveller.ui.TestSupport.idle;
import static com.dorvotor.android.traveller.ui.TestSupport.launch;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.more;
import static com.dorvotor.android.traveller.ui.TestSupport.saveAndWait;
import static com.dorvotor.android.traveller.ui.TestSupport.startNext;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /** Places of the map stand-in's list: name, city, latitude and longitude in microdegrees. */
    static final Object[] HEAVEN = {"Temple of Heaven", "Beijing", 39882200, 116406600};
    static final Object[] PALACE = {"Palace Museum", "Beijing", 39916300, 116397200};
    static final Object[] SUMMER = {"Summer Palace", "Beijing", 39999900, 116275500};
    /**
     * SQUARE lies 10800 microdegrees south of PALACE on almost the same longitude, a layout that
     * the marker-overlap test depends on.
     */
    static final Object[] SQUARE = {"Tian'anmen Square", "Beijing", 39905500, 116397600};

    private TripService service;
    /**
     * The id of the only action, read back after setUp inserts it.
     */
    private int actionId;

    @Before
    public void setUp() {
        service = new TripService(RuntimeEnvironment.getApplication());
        ActionService actions = new ActionService(RuntimeEnvironment.getApplication());
        actions.insertAction(new Action(0, "North", "", "2026-05-01", "2026-05-04", "", null));
        actionId = actions.getActions().get(0).getActionId();
    }

    /** Taps the map at the point (the map's centre when null). */
    static void tap(Activity activity, GeoPoint point) {
        MapView map = (MapView) activity.findViewById(R.id.mapView);
        // A null point means the map centre, where the search and jump tests expect the result the
        // next tap should hit.
        Point p = map.getProjection().toPixels(point != null ? point : map.getMapCenter(), null);
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same pixel 50 ms apart, which makes a tap rather than a long
        // press. idle() then runs the queued main-looper work so that any menu is shown.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** Chooses the item with this title in the context menu the map shows. */
    static void choose(Activity activity, int title) {
        // The menu must already be showing, and the items are matched by the text of their
        // resource title, not by position.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView list = ((AlertDialog) menu).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(activity.getString(title))) {
                // The click carries no view, only the position and id, which is enough to run the
                // dialog's item listener.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** More > search: other place, by city and keyword. */
    static void search(Activity edit, String city, String keyword) {
        // The search dialog opens from the More menu, and its positive button runs the search for
        // this city and keyword.
        more(edit, R.id.btnSearch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtCity)).setText(city);
        ((EditText) dialog.findViewById(R.id.txtKeyword)).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    Activity startTrips() throws Exception {
        Activity trips = launch(ActionTripsActivity.class, "ActionId", actionId).get();
        // Returns only once the latest dialog has closed, so the list has loaded before the test
        // reads it.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return trips;
    }

    static GeoPoint point(Object[] place) {
        // Index 2 is latitude and index 3 is longitude, both in microdegrees.
        return new GeoPoint((Integer) place[2], (Integer) place[3]);
    }

    Route leg(Object[] from, Object[] to) {
        // Route takes each end's longitude before its latitude, gives each end the address "addr "
        // plus its name, and defaults to Driving with "Time first".
        return new Route(0, 0, actionId, (Integer) from[3], (Integer) from[2], (String) from[0], (String) from[1], "addr " + from[0],
                (Integer) to[3], (Integer) to[2], (String) to[0], (String) to[1], "addr " + to[0], "Driving", "Time first", 0);
    }

    /**
     * A changed mode and end city give legs that the editor and preview cannot search, as the
     * go-on-past tests need.
     */
    Route leg(Object[] from, Object[] to, String mode, String endCity) {
        Route route = leg(from, to);
        route.setMode(mode);
        route.setEndCity(endCity);
        return route;
    }

    int addTrip(int day, int mileage, Route... legs) {
        assertTrue(service.insertTrip(new Trip(0, actionId, day, "", "", mileage, 0, "", ""), new ArrayList<>(Arrays.asList(legs))));
        List<Trip> trips = service.getActionTrips(actionId);
        // The newest trip is taken to be the last one listed, which holds here because trips are
        // added in ascending day order.
        return trips.get(trips.size() - 1).getTripId();
    }

    /**
     * Collects the titles of the latest dialog's menu, so tests can check which items a tap
     * offered.
     */
    static List<String> menuTitles() {
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static MapView map(Activity activity) {
        return (MapView) activity.findViewById(R.id.mapView);
    }

    /**
     * Counts the map's overlays that are instances of type; subclasses count as well.
     */
    static int count(Activity activity, Class<?> type) {
        int n = 0;
        for (Overlay overlay : map(activity).getOverlays()) {
            n += type.isInstance(overlay) ? 1 : 0;
        }
        return n;
    }

    static String cell(ListView list, int row, int id) {
        return text(list.getAdapter().getView(row, null, list), id);
    }

    /** Opens the list row's context menu by a long press. */
    static void longPress(ListView list, int row) {
        // The list is measured and laid out at 480×800 so it creates child views. Without this
        // getChildAt would return null and there would be no view to long-press.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child views are numbered from the first visible position, so the row is offset by it.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        idle();
    }

    /** Starts the trip editor as trip details' edit button does, and waits for its stored routes. */
    Activity startEdit(int tripId) throws Exception {
        Activity details = launch(TripDetailsActivity.class, "ActionId", actionId, "TripId", tripId).get();
        // The editor is reached through the details screen's edit button, so it gets the intent
        // that button builds.
        details.findViewById(R.id.btnEdit).performClick();
        Activity edit = startNext(details);
        // idle() lets the stored routes load and draw before the test counts overlays.
        idle();
        return edit;
    }

    static void setLastKnownLocation(Object[] place) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Microdegrees become degrees, for example 39999900 / 1e6 = 39.9999.
        location.setLatitude((Integer) place[2] / 1e6);
        location.setLongitude((Integer) place[3] / 1e6);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The GPS provider's last known fix is what the editor reads as "my location".
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void tripListShowsDaysRoutesMileageAndTotal() throws Exception {
        // Day 1 has two legs and mileage 17; day 2 has one leg and mileage 5.
        addTrip(1, 17, leg(HEAVEN, PALACE), leg(PALACE, SUMMER));
        addTrip(2, 5, leg(SUMMER, SQUARE));
        Activity trips = startTrips();
        ListView list = (ListView) trips.findViewById(R.id.listTrip);
        // Two day rows plus a total row make three.
        assertEquals(3, list.getAdapter().getCount());
        // Each day's title is "Day N" and the date N − 1 days after the action's start.
        assertEquals("Day 1 2026-05-01", cell(list, 0, R.id.txtName));
        // The description joins city and name for each leg's start and then its end with "->", so
        // two legs give three places.
        assertEquals("BeijingTemple of Heaven->BeijingPalace Museum->BeijingSummer Palace", cell(list, 0, R.id.txtDescription));
        assertEquals("17", cell(list, 0, R.id.txtAmount));
        assertEquals("Day 2 2026-05-02", cell(list, 1, R.id.txtName));
        // The total row sums the mileages: 17 + 5 = 22.
        assertEquals("Total 22", cell(list, 2, R.id.txtName) + " " + cell(list, 2, R.id.txtTotalValue));

        more(trips, R.id.btnHelp);
        assertEquals(trips.getString(R.string.help_actiontrips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtHelp)).getText().toString());
    }

    @Test
    public void addTripOnTheMap() throws Exception {
        addTrip(1, 5, leg(SUMMER, SQUARE));
        ActivityController<ActionTripsActivity> controller = launch(ActionTripsActivity.class, "ActionId", actionId);
        Activity trips = controller.get();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        trips.findViewById(R.id.btnAdd).performClick();
        Activity edit = startNext(trips);
        // One trip exists already, so the new trip becomes day 2.
        assertEquals("Day 2", text(edit, R.id.txtTitle));

        // Save is refused while no starting point is set, and then again while no destination is
        // set.
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.string_notenterstarting), message());
        search(edit, "Beijing", "temple of heaven");
        assertEquals(1, count(edit, PoiOverlay.class));
        tap(edit, null);
        choose(edit, R.string.menu_setasstarting);
        // Setting the starting point from a search result clears the result markers.
        assertEquals(0, count(edit, PoiOverlay.class));
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.string_notenterdestination), message());
        search(edit, "Beijing", "Summer Palace");
        tap(edit, null);
        choose(edit, R.string.menu_setasdestination);
        // Once a starting point and a destination are both set, the leg is searched and drawn as
        // one RouteOverlay.
        assertEquals(1, count(edit, RouteOverlay.class));
        saveAndWait(edit);

        Trip trip = service.getActionTrips(actionId).get(1);
        assertEquals(2, trip.getDays());
        assertEquals("BeijingTemple of Heaven", trip.getStarting());
        assertEquals("BeijingSummer Palace", trip.getDestination());
        // The mileage of 17 comes from the searched leg, not from anything the test enters.
        assertEquals(17, trip.getMileage());
        List<Route> routes = service.getTripRoutes(trip.getTripId());
        assertEquals(1, routes.size());
        assertEquals("Beijing", routes.get(0).getStartCity());
        assertEquals(SUMMER[2], routes.get(0).getEndLatitude());

        // Pausing and resuming the list screen reloads it, so the new day and the total 5 + 17 =
        // 22 appear.
        controller.pause().resume();
        waitUntil(() -> ((ListView) trips.findViewById(R.id.listTrip)).getAdapter() != null);
        ListView list = (ListView) trips.findViewById(R.id.listTrip);
        assertEquals("Day 2 2026-05-02", cell(list, 1, R.id.txtName));
        assertEquals("BeijingTemple of Heaven->BeijingSummer Palace", cell(list, 1, R.id.txtDescription));
        assertEquals("22", cell(list, 2, R.id.txtTotalValue));
    }

    @Test
    public void editTripRedrawsAddsAndDeletesDestinations() throws Exception {
        int tripId = addTrip(1, 14, leg(HEAVEN, PALACE), leg(PALACE, SUMMER));
        Activity edit = startEdit(tripId);
        // Each stored leg is redrawn as its own RouteOverlay.
        assertEquals(2, count(edit, RouteOverlay.class));

        search(edit, "Beijing", "railway");
        tap(edit, null);
        choose(edit, R.string.menu_setasdestination);
        // Setting a new destination appends a third leg from the current end, Summer Palace.
        assertEquals(3, count(edit, RouteOverlay.class));
        tap(edit, point(PALACE));
        // Deleting the middle point PALACE merges HEAVEN→PALACE and PALACE→SUMMER into one
        // HEAVEN→SUMMER leg, leaving two overlays.
        choose(edit, R.string.menu_deletedestination);
        assertEquals(2, count(edit, RouteOverlay.class));
        saveAndWait(edit);

        Trip trip = service.getTrip(tripId);
        assertEquals("BeijingTemple of Heaven", trip.getStarting());
        assertEquals("BeijingBeijing Railway Station", trip.getDestination());
        // Leg distances in metres are summed before the integer division: (17211 + 16839) / 1000 =
        // 34050 / 1000 = 34.
        assertEquals((17211 + 16839) / 1000, trip.getMileage());
        List<Route> routes = service.getTripRoutes(tripId);
        assertEquals(2, routes.size());
        assertEquals("Temple of Heaven", routes.get(0).getStartName());
        assertEquals("Summer Palace", routes.get(0).getEndName());
        assertEquals("Summer Palace", routes.get(1).getStartName());
        assertEquals("Beijing Railway Station", routes.get(1).getEndName());
    }

    @Test
    public void editTripDeletesStartingPointAndChangesRoute() throws Exception {
        int tripId = addTrip(1, 14, leg(HEAVEN, PALACE), leg(PALACE, SUMMER));
        Activity edit = startEdit(tripId);
        tap(edit, point(HEAVEN));
        // Deleting the starting point drops the first leg, so PALACE→SUMMER is the only leg left.
        choose(edit, R.string.menu_deletestarting);
        assertEquals(1, count(edit, RouteOverlay.class));
        Overlay before = map(edit).getOverlays().get(0);
        tap(edit, point(SUMMER));
        // Changing the route on the last leg puts a new overlay object in the same place, so the
        // count stays at 1.
        choose(edit, R.string.menu_changeroute);
        assertEquals(1, count(edit, RouteOverlay.class));
        assertNotSame(before, map(edit).getOverlays().get(0));
        saveAndWait(edit);

        Trip trip = service.getTrip(tripId);
        assertEquals("BeijingPalace Museum", trip.getStarting());
        // The remaining leg's 13929 metres are stored as 13 after integer division.
        assertEquals(13929 / 1000, trip.getMileage());
        List<Route> routes = service.getTripRoutes(tripId);
        assertEquals(1, routes.size());
        assertEquals(0, routes.get(0).getPlanIndex());
    }

    @Test
    public void editTripSearchesNearShowsInfoAndJumps() throws Exception {
        setLastKnownLocation(SUMMER);
        // The destination's marker stands just north of the starting point: a tap on the starting
        // point lies below it and is the starting point's.
        int tripId = addTrip(1, 14, leg(SQUARE, PALACE));
        Activity edit = startEdit(tripId);
        // A tap just below the starting point is nobody's.
        tap(edit, new GeoPoint((Integer) SQUARE[2] - 400, (Integer) SQUARE[3]));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(edit, point(SQUARE));
        choose(edit, R.string.menu_showlocationinfo);
        // The info text is the place name, a newline and the address that leg(...) stored.
        assertEquals("Tian'anmen Square\naddr Tian'anmen Square",
                ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtInfo)).getText().toString());

        tap(edit, point(SQUARE));
        choose(edit, R.string.menu_searchnear);
        AlertDialog near = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) near.findViewById(R.id.txtKeyword)).setText("museum");
        near.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PoiOverlay pois = null;
        // The loop keeps the last PoiOverlay on the map, which holds the search-near results.
        for (Overlay overlay : map(edit).getOverlays()) {
            pois = overlay instanceof PoiOverlay ? (PoiOverlay) overlay : pois;
        }
        assertEquals("National Museum", pois.getPoi(0).name);

        // Each jump must centre the map exactly on the place: my location is SUMMER, set at the
        // start of the test.
        jump(edit, R.id.rbtnMyLocation);
        assertCentre(edit, SUMMER);
        jump(edit, R.id.rbtnStartingLocation);
        assertCentre(edit, SQUARE);
        jump(edit, R.id.rbtnDestinationLocation);
        assertCentre(edit, PALACE);

        search(edit, "Beijing", "Bund");
        // A search that finds nothing shows the nothing-found message.
        assertEquals(edit.getString(R.string.string_nothingfound), message());
    }

    @Test
    public void editTripGoesOnPastRoutesItCannotSearch() throws Exception {
        // The transit leg has no city and the next leg no route: the last leg is drawn all the same, in its place.
        int tripId = addTrip(1, 14, leg(HEAVEN, PALACE, "Transit", ""), leg(PALACE, PALACE), leg(PALACE, SUMMER));
        Activity edit = startEdit(tripId);
        // The transit leg without a city and the PALACE→PALACE leg are skipped, and only
        // PALACE→SUMMER is drawn.
        assertEquals(1, count(edit, RouteOverlay.class));
        tap(edit, point(SUMMER));
        choose(edit, R.string.menu_changeroute);
        assertEquals(1, count(edit, RouteOverlay.class));
    }

    @Test
    public void longPressOnTheMapBeforeAnyTapOpensNoMenu() throws Exception {
        Activity edit = startEdit(addTrip(1, 14, leg(HEAVEN, PALACE)));
        // With no tap before it, a long press has no point to act on and opens no menu.
        map(edit).performLongClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tripWithoutRoutesTakesRoutesOnUpdate() {
        // The trip is inserted with no legs, and updateTrip must then insert the given route.
        int tripId = addTrip(1, 0);
        Route route = leg(HEAVEN, PALACE);
        route.setTripId(tripId);
        assertTrue(service.updateTrip(service.getTrip(tripId), new ArrayList<>(Arrays.asList(route))));
        assertEquals("Palace Museum", service.getTripRoutes(tripId).get(0).getEndName());
    }

    void jump(Activity edit, int radio) {
        // The search dialog's radio buttons pick a place to centre on instead of running a search.
        more(edit, R.id.btnSearch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioButton button = (RadioButton) dialog.findViewById(radio);
        button.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void assertCentre(Activity edit, Object[] place) {
        GeoPoint centre = map(edit).getMapCenter();
        // The expected values are boxed Integers, so they are compared with the map's microdegree
        // values as objects.
        assertEquals(place[2], centre.getLatitudeE6());
        assertEquals(place[3], centre.getLongitudeE6());
    }

    @Test
    public void routeSettingAppliesToLegsMadeAfterwards() throws Exception {
        int tripId = addTrip(1, 14, leg(HEAVEN, PALACE));
        Activity edit = startEdit(tripId);
        more(edit, R.id.btnSetting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner mode = (Spinner) dialog.findViewById(R.id.spinnerMode);
        // Choosing mode 1 refills the policy spinner. The 100 ms idle lets the spinner's selection
        // callback run before the policy list is read.
        mode.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Spinner policy = (Spinner) dialog.findViewById(R.id.spinnerPolicy);
        assertEquals(4, policy.getAdapter().getCount());
        policy.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        search(edit, "Beijing", "Summer");
        tap(edit, null);
        choose(edit, R.string.menu_setasdestination);
        // The new leg is drawn as a TransitOverlay, and its end city is taken from the search
        // city.
        assertEquals(1, count(edit, TransitOverlay.class));
        saveAndWait(edit);
        List<Route> routes = service.getTripRoutes(tripId);
        assertEquals("Driving", routes.get(0).getMode());
        assertEquals("Transit", routes.get(1).getMode());
        assertEquals("Fewest transfers", routes.get(1).getPolicy());
        assertEquals("Beijing", routes.get(1).getEndCity());
    }

    @Test
    public void moveTripsAndDeleteAfterConfirm() throws Exception {
        int first = addTrip(1, 1, leg(HEAVEN, PALACE));
        int second = addTrip(2, 2, leg(PALACE, SUMMER));
        int third = addTrip(3, 3, leg(SUMMER, SQUARE));
        // A scenic spot on the second trip lets the test check that deleting a trip also removes
        // its items.
        ScenicSpot spot = new ScenicSpot();
        spot.setTripId(second);
        spot.setActionId(actionId);
        spot.setName("Hall");
        assertTrue(service.insertScenicSpot(spot));
        Activity trips = startTrips();
        ListView list = (ListView) trips.findViewById(R.id.listTrip);

        longPress(list, 0);
        // The first row has no Up item. Down swaps it with the next day, leaving first = 2 and
        // second = 1.
        assertFalse(menuTitles().contains(trips.getString(R.string.menu_up)));
        choose(trips, R.string.menu_down);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, service.getTrip(first).getDays());
        assertEquals(1, service.getTrip(second).getDays());
        longPress(list, 2);
        // Row 2 is now the third trip, and the last row has no Down item. Up swaps it with the
        // trip above, leaving third = 2 and first = 3.
        assertFalse(menuTitles().contains(trips.getString(R.string.menu_down)));
        choose(trips, R.string.menu_up);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, service.getTrip(first).getDays());

        longPress(list, 0);
        // Row 0 is now the second trip, on day 1. Deleting it after confirming removes its routes
        // and scenic spots, and the remaining days close up: third becomes 1 and first becomes 2.
        choose(trips, R.string.menu_delete);
        assertEquals(trips.getString(R.string.string_deletetripconfirm), message());
        confirm();
        waitUntil(() -> service.getTrip(second) == null && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(service.getTripRoutes(second).isEmpty());
        assertTrue(service.getTripScenicSpots(second).isEmpty());
        assertEquals(1, service.getTrip(third).getDays());
        assertEquals(2, service.getTrip(first).getDays());
        // Two trips plus the total row make three.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void previewDrawsAllRoutesWithMarkers() throws Exception {
        addTrip(1, 1, leg(HEAVEN, PALACE));
        addTrip(2, 1, leg(PALACE, HEAVEN));
        Activity trips = startTrips();
        more(trips, R.id.btnPreview);
        Activity preview = startNext(trips);
        assertEquals(actionId, preview.getIntent().getIntExtra("ActionId", 0));
        idle();
        // Two legs, the starting marker and one destination marker: the way back to the start has none.
        assertEquals(2, count(preview, RouteOverlay.class));
        // There are two RouteOverlays, plus one starting marker and one destination marker, making
        // four overlays.
        assertEquals(4, map(preview).getOverlays().size());

        MapView map = map(preview);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        Point start = map.getProjection().toPixels(point(HEAVEN), null);
        Point end = map.getProjection().toPixels(point(PALACE), null);
        // The starting and destination markers are checked by the pixel 2 px above each point, and
        // each has its own expected colour.
        assertEquals(0xFF00C853, bitmap.getPixel(start.x, start.y - 2));
        assertEquals(0xFFD50000, bitmap.getPixel(end.x, end.y - 2));
    }

    @Test
    public void previewGoesOnPastRoutesItCannotSearch() throws Exception {
        addTrip(1, 1, leg(PALACE, SUMMER, "Transit", ""), leg(SUMMER, SUMMER), leg(SUMMER, HEAVEN, "Cycling", "Beijing"), leg(HEAVEN, SQUARE));
        Activity preview = launch(ActionRoutesActivity.class, "ActionId", actionId).get();
        idle();
        // Only the last leg is drawn, under the starting marker and four destination markers.
        assertEquals(1, count(preview, RouteOverlay.class));
        // One RouteOverlay, one starting marker and four destination markers make six overlays.
        assertEquals(6, map(preview).getOverlays().size());
    }

    @Test
    public void tripDetailsShowsItemsAndOpensThem() throws Exception {
        int tripId = addTrip(3, 1, leg(HEAVEN, PALACE));
        ScenicSpot spot = new ScenicSpot();
        spot.setTripId(tripId);
        spot.setActionId(actionId);
        spot.setName("Hall");
        assertTrue(service.insertScenicSpot(spot));
        Activity details = launch(TripDetailsActivity.class, "ActionId", actionId, "TripId", tripId).get();
        assertEquals("Day 3 2026-05-03", text(details, R.id.txtTitle));
        ListView list = (ListView) details.findViewById(R.id.listMore);
        // The details list has six fixed rows: scenic spots, fine foods, specialty products,
        // hotels, spendings and diary.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Hall", cell(list, 0, R.id.txtDescription));
        for (int row = 1; row < 6; row++) {
            // Rows with nothing stored show the not-entered string.
            assertEquals(details.getString(R.string.string_notenter), cell(list, row, R.id.txtDescription));
        }
        Class<?>[] screens = {TripScenicSpotsActivity.class, TripFineFoodsActivity.class, TripSpecialtyProductsActivity.class,
                TripHotelsActivity.class, TripSpendingsActivity.class, EditDiaryActivity.class};
        for (int row = 0; row < 6; row++) {
            // Each row opens its screen, passing along both the trip id and the action id.
            list.performItemClick(null, row, row);
            Intent next = shadowOf(details).getNextStartedActivity();
            assertEquals(screens[row].getName(), next.getComponent().getClassName());
            assertEquals(tripId, next.getIntExtra("TripId", 0));
            assertEquals(actionId, next.getIntExtra("ActionId", 0));
        }
        details.findViewById(R.id.btnHelp).performClick();
        assertEquals(details.getString(R.string.help_tripdetails),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtHelp)).getText().toString());
    }

    @Test
    public void newTripFollowsMyLocationAndTapsItToStarting() throws Exception {
        setLastKnownLocation(SQUARE);
        Activity edit = launch(EditTripActivity.class, "ActionId", actionId).get();
        idle();
        // A new trip centres the map on my location.
        assertCentre(edit, SQUARE);
        tap(edit, point(SQUARE));
        choose(edit, R.string.menu_setasstarting);
        search(edit, "beijing", "temple of heaven");
        tap(edit, null);
        choose(edit, R.string.menu_setasdestination);
        saveAndWait(edit);
        List<Route> routes = service.getActionRoutes(actionId);
        // The starting point's name and city come from the lookup for the tapped location, not
        // from a search result.
        assertEquals("Dongchang'an Street, Dongcheng District", routes.get(0).getStartName());
        assertEquals("Beijing", routes.get(0).getStartCity());
        assertEquals("Temple of Heaven", routes.get(0).getEndName());
        assertEquals("Tiantan Road, Dongcheng District,Postcode:100050", routes.get(0).getEndAddress());

        setLastKnownLocation(SUMMER);
        Activity stored = startEdit(service.getActionTrips(actionId).get(0).getTripId());
        // A stored trip centres on its starting point even though my location has moved to SUMMER.
        assertCentre(stored, SQUARE);
        tap(stored, point(SQUARE));
        // A tap on a stored starting point offers to delete it and to search near it, but not to
        // set it as the starting point or to delete it as a destination.
        List<String> titles = menuTitles();
        assertTrue(titles.contains(stored.getString(R.string.menu_deletestarting)));
        assertFalse(titles.contains(stored.getString(R.string.menu_setasstarting)));
        assertFalse(titles.contains(stored.getString(R.string.menu_deletedestination)));
        assertTrue(titles.contains(stored.getString(R.string.menu_searchnear)));
    }
}
