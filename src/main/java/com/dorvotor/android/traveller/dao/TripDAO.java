/*
 * Stores and loads trips, their routes and each trip's details (scenic spots, fine foods,
 * specialty products, hotels, spendings) in a local SQLite database through Android's
 * SQLiteDatabase API. Every method opens its own database handle from the shared SQLAgent, runs
 * one query or a short group of statements, closes the cursor and the handle, and returns, so no
 * connection is kept between calls. Each write runs inside a transaction that is marked successful
 * only after its own checks pass. The trips of one action are ordered by their Days column, which
 * the move methods swap and deletion renumbers. Failures are swallowed: readers return null and
 * writers return false.
 */
package com.dorvotor.android.traveller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotor.android.traveller.dao.database.SQLAgent;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.models.Trip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance can serve any number of calls. Apart from the SQLAgent it keeps no state, so the
 * methods can be called in any order, and each sees what earlier calls committed.
 */
public class TripDAO {

    /**
     * Supplies the readable and writable handles. Every method closes the handle it gets before
     * returning on its normal path.
     */
    private SQLAgent sql = null;

    public TripDAO(Context context) {

        // The Context is handed to SQLAgent; this class does not keep it itself.
        this.sql = new SQLAgent(context);
    }


    //Trip###############################################################################################################


    public Trip getTrip(int tripId) {

        // Looks up one trip by its primary key. It returns the Trip when a row matches and null
        // when none does. It also returns null after any exception, so a caller cannot tell a
        // missing trip from a failed read.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // The id is bound to the ? placeholder as an argument rather than concatenated into the
        // SQL text. The readers and writers below all follow this pattern.
        String[] param = new String[]{String.valueOf(tripId)};
        try {

            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Trip WHERE TripId = ?", param);

            Trip trip = null;
            // Only the first row is read, since TripId is used as a unique key. Columns are found
            // by name, so the column order of the table does not matter here.
            if (cursor.moveToFirst()) {
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                int days = cursor.getInt(cursor.getColumnIndex("Days"));
                String starting = cursor.getString(cursor.getColumnIndex("Starting"));
                String destination = cursor.getString(cursor.getColumnIndex("Destination"));
                int mileage = cursor.getInt(cursor.getColumnIndex("Mileage"));
                int hours = cursor.getInt(cursor.getColumnIndex("Hours"));
                String diary = cursor.getString(cursor.getColumnIndex("Diary"));
                String microBlog = cursor.getString(cursor.getColumnIndex("MicroBlog"));
                // The tripId argument is used as the trip's id instead of being read back, since
                // the WHERE clause already fixes it.
                trip = new Trip(tripId, actionId, days, starting, destination, mileage, hours, diary, microBlog);
            }

            // The normal path closes the cursor before the database handle. The catch block
            // repeats that order for whatever had been opened before the failure.
            cursor.close();
            db.close();
            return trip;

        } catch (Exception e) {
            // Cleanup after a failure at any step. The null and open checks cover failures that
            // happen before the cursor or the handle exists. The exception itself is dropped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        // Reached only after an exception.
        return null;

    }


    /**
     * Lists every trip of one action sorted by Days, which is itinerary order. For example, trips
     * stored with Days 3, 1 and 2 come back as 1, 2, 3. It returns an empty list when the action
     * has no trips and null only when an exception was caught.
     */
    public List<Trip> getActionTrips(int actionId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(actionId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Trip WHERE ActionId = ? ORDER BY Days", param);
            List<Trip> trips = new ArrayList<Trip>();
            // On a fresh cursor, moveToNext moves to the first row. The loop therefore reads every
            // row, and it never runs its body when the result is empty.
            while (cursor.moveToNext()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                int days = cursor.getInt(cursor.getColumnIndex("Days"));
                String starting = cursor.getString(cursor.getColumnIndex("Starting"));
                String destination = cursor.getString(cursor.getColumnIndex("Destination"));
                int mileage = cursor.getInt(cursor.getColumnIndex("Mileage"));
                int hours = cursor.getInt(cursor.getColumnIndex("Hours"));
                String diary = cursor.getString(cursor.getColumnIndex("Diary"));
                String microBlog = cursor.getString(cursor.getColumnIndex("MicroBlog"));
                // The actionId argument fills the ActionId field, matching the WHERE clause.
                trips.add(new Trip(tripId, actionId, days, starting, destination, mileage, hours, diary, microBlog));
            }

            cursor.close();
            db.close();
            return trips;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Collects the Image values of a trip's detail rows from the four tables that have an Image
     * column; Route and Spending rows add nothing. UNION removes duplicates both within and across
     * tables. A picture used by both a hotel and a scenic spot therefore appears once, and all
     * NULL images collapse into at most one null entry. The query does not fix the order of the
     * result.
     */
    public List<String> getTripAllImages(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        // The same id is bound four times, once for each ? in the four SELECTs, in the order they
        // appear.
        String[] param = new String[]{String.valueOf(tripId), String.valueOf(tripId), String.valueOf(tripId), String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            // A compound SELECT takes its result column names from its first SELECT, which is why
            // reading the column by the name Image works below.
            cursor = db.rawQuery("SELECT Image FROM FineFood WHERE TripId = ? " +
                    "UNION SELECT Image FROM Hotel WHERE TripId = ? " +
                    "UNION SELECT Image FROM ScenicSpot WHERE TripId = ? " +
                    "UNION SELECT Image FROM SpecialtyProduct WHERE TripId = ? ", param);
            List<String> images = new ArrayList<String>();

            while (cursor.moveToNext()) {

                // getString returns null for a NULL Image, and that null is added to the list as
                // an element.
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                images.add(image);
            }

            cursor.close();
            db.close();
            return images;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Adds a new trip and all its routes in one transaction. Either the trip row and every route
     * row are committed, or nothing is. It returns true only on commit.
     */
    public Boolean insertTrip(Trip trip, List<Route> routes) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            // The transaction begins before the first insert, so a failing route insert can roll
            // back the trip row already written.
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            // TripId is not written: the table assigns it, and insert hands it back as the row id
            // below.
            contentValues.put("ActionId", trip.getActionId());
            contentValues.put("Days", trip.getDays());
            contentValues.put("Starting", trip.getStarting());
            contentValues.put("Destination", trip.getDestination());
            contentValues.put("Mileage", trip.getMileage());
            // A new trip always starts with Hours 0 and with empty Diary and MicroBlog text,
            // whatever the Trip object holds for these. updateTrip writes Hours later, and
            // updateDiary and updateMicroBlog fill in the two texts.
            contentValues.put("Hours", 0);
            contentValues.put("Diary", "");
            contentValues.put("MicroBlog", "");
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so any
            // negative value is treated as failure.
            long identity = db.insert("Trip", null, contentValues);
            if (identity < 0) {
                // Ending the transaction without marking it successful rolls it back.
                db.endTransaction();
                db.close();
                return false;
            } else {
                for (Route route : routes) {
                    // Each Route in the caller's list is changed in place: its tripId becomes the
                    // new trip's row id, narrowed from long to int. After a successful call, the
                    // caller's routes already point to the stored trip. After a rollback, the
                    // routes handled before the failure keep the id of a trip that was never
                    // committed.
                    route.setTripId((int) identity);
                    contentValues = new ContentValues();
                    contentValues.put("TripId", route.getTripId());
                    contentValues.put("ActionId", route.getActionId());
                    contentValues.put("StartLongitude", route.getStartLongitude());
                    contentValues.put("StartLatitude", route.getStartLatitude());
                    contentValues.put("StartName", route.getStartName());
                    contentValues.put("StartCity", route.getStartCity());
                    contentValues.put("StartAddress", route.getStartAddress());
                    contentValues.put("EndLongitude", route.getEndLongitude());
                    contentValues.put("EndLatitude", route.getEndLatitude());
                    contentValues.put("EndName", route.getEndName());
                    contentValues.put("EndCity", route.getEndCity());
                    contentValues.put("EndAddress", route.getEndAddress());
                    contentValues.put("Mode", route.getMode());
                    contentValues.put("Policy", route.getPolicy());
                    contentValues.put("PlanIndex", route.getPlanIndex());
                    // One failing route ends the whole call. Later routes are not attempted, and
                    // the trip row is rolled back together with the earlier routes.
                    if (db.insert("Route", null, contentValues) < 0) {
                        db.endTransaction();
                        db.close();
                        return false;
                    }
                }
            }

            // Marks the work for commit, and endTransaction then commits it. This ordering appears
            // only on the success path.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return true;
        } catch (Exception e) {
            // Any exception lands here, including one thrown by a model getter. The transaction
            // ends unmarked, so everything written so far is rolled back and false is returned.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;
    }


    /**
     * Rewrites a trip's own columns and replaces its routes in one transaction: the trip's old
     * Route rows are deleted and the given routes inserted. The trip must already exist. An update
     * that matches no row returns false without touching the routes.
     */
    public Boolean updateTrip(Trip trip, List<Route> routes) {

        SQLiteDatabase db = null;
        String[] whereArgs = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            contentValues.put("ActionId", trip.getActionId());
            contentValues.put("Days", trip.getDays());
            contentValues.put("Starting", trip.getStarting());
            contentValues.put("Destination", trip.getDestination());
            contentValues.put("Mileage", trip.getMileage());
            // Hours is written back as the trip carries it. Diary and MicroBlog are left as they
            // are.
            contentValues.put("Hours", trip.getHours());
            // The trip is matched by the id it carries, so the Trip passed in must have its TripId
            // set to a stored row.
            whereArgs = new String[]{String.valueOf(trip.getTripId())};
            int count = db.update("Trip", contentValues, "TripId=?", whereArgs);
            // update returns how many rows changed. Zero means no trip has that id, and the routes
            // are then left as they were.
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                // Deleting first and inserting afterwards leaves exactly the given routes. Routes
                // that did not change are still inserted again as new rows.
                count = db.delete("Route", "TripId=?", whereArgs);
                // A trip with no Route rows deletes none, and its new routes are inserted all the
                // same. An empty routes list commits the trip with no routes.
                if (count >= 0) {
                    for (Route route : routes) {
                        contentValues = new ContentValues();
                        // Each route keeps the TripId it already carries. Unlike insertTrip,
                        // nothing sets it here, so the caller must supply routes whose tripId is
                        // this trip's id.
                        contentValues.put("TripId", route.getTripId());
                        contentValues.put("ActionId", route.getActionId());
                        contentValues.put("StartLongitude", route.getStartLongitude());
                        contentValues.put("StartLatitude", route.getStartLatitude());
                        contentValues.put("StartName", route.getStartName());
                        contentValues.put("StartCity", route.getStartCity());
                        contentValues.put("StartAddress", route.getStartAddress());
                        contentValues.put("EndLongitude", route.getEndLongitude());
                        contentValues.put("EndLatitude", route.getEndLatitude());
                        contentValues.put("EndName", route.getEndName());
                        contentValues.put("EndCity", route.getEndCity());
                        contentValues.put("EndAddress", route.getEndAddress());
                        contentValues.put("Mode", route.getMode());
                        contentValues.put("Policy", route.getPolicy());
                        contentValues.put("PlanIndex", route.getPlanIndex());
                        if (db.insert("Route", null, contentValues) < 0) {
                            db.endTransaction();
                            db.close();
                            return false;
                        }
                    }
                } else {
                    db.endTransaction();
                    db.close();
                    return false;
                }

                // The commit happens only after the trip update and every route insert have
                // succeeded.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;
    }


    /**
     * Moves a trip one place earlier within its action by swapping Days values with the trip whose
     * Days is one less. It returns false when no such neighbour exists, for example when the trip
     * already has the smallest Days of its action, and nothing changes then.
     */
    public Boolean moveUpTrip(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = sql.getWritableDatabase();
            // The read and both updates run in this transaction, which is marked successful only
            // after both updates have matched a row.
            db.beginTransaction();

            int actionId = 0;
            int days = 0;

            String[] whereArgs = new String[]{String.valueOf(tripId)};
            cursor = db.rawQuery("SELECT * FROM Trip WHERE TripId = ?", whereArgs);
            // Reads the action and the Days of the trip being moved; the next step uses them to
            // find its neighbour.
            if (cursor.moveToFirst()) {
                actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                days = cursor.getInt(cursor.getColumnIndex("Days"));
            }
            cursor.close();

            // Swap days with the preceding trip of the same action
            ContentValues contentValues = new ContentValues();
            // The order matters. Example: trip 10 of action 7 has Days 3 and trip 11 has Days 2.
            // First the row with Days 2 (trip 11) is set to 3, then trip 10 is set to 2 by its id.
            // Done the other way round, two trips would briefly share Days 2, and the update by
            // Days would then move both of them.
            contentValues.put("Days", days);
            whereArgs = new String[]{String.valueOf(actionId), String.valueOf(days - 1)};
            int count = db.update("Trip", contentValues, "ActionId=? AND Days=?", whereArgs);

            // No neighbour matched, so the transaction ends unmarked and the table stays as it
            // was.
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                // The ContentValues object is reused: put replaces its Days entry. This update
                // therefore writes only Days = days - 1, and it matches the trip by its own id
                // rather than by Days.
                contentValues.put("Days", days - 1);
                whereArgs = new String[]{String.valueOf(tripId)};
                count = db.update("Trip", contentValues, "TripId=?", whereArgs);
                if (count <= 0) {
                    db.endTransaction();
                    db.close();
                    return false;
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return true;

        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return false;

    }


    /**
     * Mirror of moveUpTrip: it swaps Days with the trip whose Days is one greater, moving the trip
     * one place later. It returns false when no trip of the action has that Days, for example for
     * the trip with the largest Days.
     */
    public Boolean moveDownTrip(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = sql.getWritableDatabase();
            db.beginTransaction();

            int actionId = 0;
            int days = 0;

            String[] whereArgs = new String[]{String.valueOf(tripId)};
            cursor = db.rawQuery("SELECT * FROM Trip WHERE TripId = ?", whereArgs);
            if (cursor.moveToFirst()) {
                actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                days = cursor.getInt(cursor.getColumnIndex("Days"));
            }
            cursor.close();

            // Swap days with the following trip of the same action
            ContentValues contentValues = new ContentValues();
            // Example: trip 10 has Days 3 and trip 12 of the same action has Days 4. Trip 12 is
            // set to 3 first, then trip 10 is set to 4 by its id. Because of this order, the
            // update by Days can never catch trip 10.
            contentValues.put("Days", days);
            whereArgs = new String[]{String.valueOf(actionId), String.valueOf(days + 1)};
            int count = db.update("Trip", contentValues, "ActionId=? AND Days=?", whereArgs);

            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                // put overwrites the Days entry of the reused ContentValues with days + 1 before
                // the update by TripId.
                contentValues.put("Days", days + 1);
                whereArgs = new String[]{String.valueOf(tripId)};
                count = db.update("Trip", contentValues, "TripId=?", whereArgs);
                if (count <= 0) {
                    db.endTransaction();
                    db.close();
                    return false;
                }
            }

            // Reached only when both updates changed at least one row, and only then is the swap
            // committed.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return true;

        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return false;

    }


    /**
     * Deletes a trip together with every row that belongs to it in Route, Hotel, FineFood,
     * ScenicSpot, SpecialtyProduct and Spending. It then closes the gap its Days value leaves
     * among the trips of the same action. Everything runs in one transaction, and it returns false
     * when no trip has the id.
     */
    public Boolean deleteTrip(int tripId) {

        SQLiteDatabase db = null;
        String[] whereArgs = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();

            int actionId = 0;
            int days = 0;

            whereArgs = new String[]{String.valueOf(tripId)};
            // ActionId and Days are read before the trip row is deleted, because the renumbering
            // needs them and the row is gone afterwards.
            Cursor cursor = db.rawQuery("SELECT * FROM Trip WHERE TripId = ?", whereArgs);

            if (cursor.moveToFirst()) {
                actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                days = cursor.getInt(cursor.getColumnIndex("Days"));
            }
            cursor.close();

            int count = db.delete("Trip", "TripId=?", whereArgs);
            // Deleting no trip row means the id is unknown. The transaction is rolled back and no
            // dependent table is touched.
            if (count == 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                // The counts of these child deletions are not checked. A trip with no hotels or no
                // spendings deletes zero rows there and still succeeds.
                db.delete("Route", "TripId=?", whereArgs);
                db.delete("Hotel", "TripId=?", whereArgs);
                db.delete("FineFood", "TripId=?", whereArgs);
                db.delete("ScenicSpot", "TripId=?", whereArgs);
                db.delete("SpecialtyProduct", "TripId=?", whereArgs);
                db.delete("Spending", "TripId=?", whereArgs);
                // Close the gap left in the day ordering
                String[] param = new String[]{String.valueOf(actionId), String.valueOf(days)};
                // Every later trip of the action moves one day earlier. Example: with trips at
                // Days 1, 2, 3 and 4, deleting the Days 2 trip leaves 1, 3, 4, which this
                // statement turns into 1, 2, 3. execSQL binds the two arguments to the
                // placeholders in order.
                db.execSQL("UPDATE Trip SET Days = Days - 1 WHERE ActionId = ? AND Days > ?", param);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();

                return true;
            }
        } catch (Exception e) {
            // An exception after beginTransaction ends the transaction unmarked, so the trip and
            // any child rows already deleted are restored.
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Lists the routes of every trip in an action, ordered by RouteId. It returns an empty list
     * for an action with no routes and null when an exception was caught.
     */
    public List<Route> getActionRoutes(int actionId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(actionId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Route WHERE ActionId = ? ORDER BY RouteId", param);
            List<Route> routes = new ArrayList<Route>();
            while (cursor.moveToNext()) {
                int routeId = cursor.getInt(cursor.getColumnIndex("RouteId"));
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                // Longitudes and latitudes are read as integers with getInt and passed to the
                // Route constructor as int.
                int startLongitude = cursor.getInt(cursor.getColumnIndex("StartLongitude"));
                int startLatitude = cursor.getInt(cursor.getColumnIndex("StartLatitude"));
                String startName = cursor.getString(cursor.getColumnIndex("StartName"));
                String startCity = cursor.getString(cursor.getColumnIndex("StartCity"));
                String startAddress = cursor.getString(cursor.getColumnIndex("StartAddress"));
                int endLongitude = cursor.getInt(cursor.getColumnIndex("EndLongitude"));
                int endLatitude = cursor.getInt(cursor.getColumnIndex("EndLatitude"));
                String endName = cursor.getString(cursor.getColumnIndex("EndName"));
                String endCity = cursor.getString(cursor.getColumnIndex("EndCity"));
                String endAddress = cursor.getString(cursor.getColumnIndex("EndAddress"));
                String mode = cursor.getString(cursor.getColumnIndex("Mode"));
                String policy = cursor.getString(cursor.getColumnIndex("Policy"));
                int planIndex = cursor.getInt(cursor.getColumnIndex("PlanIndex"));
                // actionId comes from the argument, and every other field comes from the row.
                routes.add(new Route(routeId, tripId, actionId, startLongitude, startLatitude, startName, startCity, startAddress, endLongitude, endLatitude, endName, endCity, endAddress, mode, policy, planIndex));
            }

            cursor.close();
            db.close();
            return routes;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Lists the routes of one trip. The query has no ORDER BY, so the rows come in whatever order
     * SQLite returns them. It returns an empty list when the trip has no routes and null after an
     * exception.
     */
    public List<Route> getTripRoutes(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Route WHERE TripId = ?", param);
            List<Route> routes = new ArrayList<Route>();
            while (cursor.moveToNext()) {
                int routeId = cursor.getInt(cursor.getColumnIndex("RouteId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                int startLongitude = cursor.getInt(cursor.getColumnIndex("StartLongitude"));
                int startLatitude = cursor.getInt(cursor.getColumnIndex("StartLatitude"));
                String startName = cursor.getString(cursor.getColumnIndex("StartName"));
                String startCity = cursor.getString(cursor.getColumnIndex("StartCity"));
                String startAddress = cursor.getString(cursor.getColumnIndex("StartAddress"));
                int endLongitude = cursor.getInt(cursor.getColumnIndex("EndLongitude"));
                int endLatitude = cursor.getInt(cursor.getColumnIndex("EndLatitude"));
                String endName = cursor.getString(cursor.getColumnIndex("EndName"));
                String endCity = cursor.getString(cursor.getColumnIndex("EndCity"));
                String endAddress = cursor.getString(cursor.getColumnIndex("EndAddress"));
                String mode = cursor.getString(cursor.getColumnIndex("Mode"));
                String policy = cursor.getString(cursor.getColumnIndex("Policy"));
                int planIndex = cursor.getInt(cursor.getColumnIndex("PlanIndex"));
                routes.add(new Route(routeId, tripId, actionId, startLongitude, startLatitude, startName, startCity, startAddress, endLongitude, endLatitude, endName, endCity, endAddress, mode, policy, planIndex));
            }

            cursor.close();
            db.close();
            return routes;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    //Trip details############################################################################################################

    public List<ScenicSpot> getTripScenicSpots(int tripId) {

        // Lists the scenic spots of one trip. An empty list means there are none, and null means
        // an exception was caught.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            // No ORDER BY is used, so the rows come in the order SQLite returns them; the other
            // per-trip detail lists below behave the same way.
            cursor = db.rawQuery("SELECT * FROM ScenicSpot WHERE TripId = ?", param);
            List<ScenicSpot> scenicSpots = new ArrayList<ScenicSpot>();
            while (cursor.moveToNext()) {
                int spotId = cursor.getInt(cursor.getColumnIndex("SpotId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String charge = cursor.getString(cursor.getColumnIndex("Charge"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                // tripId is taken from the argument, since the WHERE clause fixes it; Charge stays
                // the text it was stored as.
                scenicSpots.add(new ScenicSpot(spotId, tripId, actionId, name, description, charge, image));
            }
            cursor.close();
            db.close();
            return scenicSpots;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Same pattern as getTripScenicSpots for FineFood rows, with Price in place of Charge; Price
     * stays a String as stored.
     */
    public List<FineFood> getTripFineFoods(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM FineFood WHERE TripId = ?", param);
            List<FineFood> fineFoods = new ArrayList<FineFood>();
            while (cursor.moveToNext()) {
                int foodId = cursor.getInt(cursor.getColumnIndex("FoodId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String price = cursor.getString(cursor.getColumnIndex("Price"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                fineFoods.add(new FineFood(foodId, tripId, actionId, name, description, price, image));
            }
            cursor.close();
            db.close();
            return fineFoods;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Lists the specialty products of a trip, returning an empty list when there are none and null
     * after an exception. Columns are read by name, and Price is read as text.
     */
    public List<SpecialtyProduct> getTripSpecialtyProducts(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM SpecialtyProduct WHERE TripId = ?", param);
            List<SpecialtyProduct> specialtyProducts = new ArrayList<SpecialtyProduct>();
            while (cursor.moveToNext()) {
                int productId = cursor.getInt(cursor.getColumnIndex("ProductId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String price = cursor.getString(cursor.getColumnIndex("Price"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                specialtyProducts.add(new SpecialtyProduct(productId, tripId, actionId, name, description, price, image));
            }
            cursor.close();
            db.close();
            return specialtyProducts;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Lists the hotels of a trip. Hotel rows also carry Tel, which is read as text and passed to
     * the model between price and image.
     */
    public List<Hotel> getTripHotels(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Hotel WHERE TripId = ?", param);
            List<Hotel> hotels = new ArrayList<Hotel>();
            while (cursor.moveToNext()) {
                int hotelId = cursor.getInt(cursor.getColumnIndex("HotelId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String price = cursor.getString(cursor.getColumnIndex("Price"));
                String tel = cursor.getString(cursor.getColumnIndex("Tel"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                hotels.add(new Hotel(hotelId, tripId, actionId, name, description, price, tel, image));
            }
            cursor.close();
            db.close();
            return hotels;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Lists the spendings of a trip, with Quantity and Amount turned into BigDecimal. It returns
     * an empty list when there are none and null after an exception.
     */
    public List<Spending> getTripSpendings(int tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(tripId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Spending WHERE TripId = ?", param);
            List<Spending> spendings = new ArrayList<Spending>();
            while (cursor.moveToNext()) {
                int spendingId = cursor.getInt(cursor.getColumnIndex("SpendingId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String abstractText = cursor.getString(cursor.getColumnIndex("Abstract"));
                // BigDecimal.valueOf(double) goes through Double.toString, so a stored 0.1 becomes
                // 0.1 rather than the long binary expansion that new BigDecimal(0.1) would give.
                // Precision beyond what a double holds cannot come back, because insertSpending
                // and updateSpending store these values as doubles.
                BigDecimal quantity = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Quantity")));
                BigDecimal amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Amount")));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                spendings.add(new Spending(spendingId, tripId, actionId, abstractText, quantity, amount, description));
            }
            cursor.close();
            db.close();
            return spendings;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    //Exclusive trip details############################################################################################################


    public ScenicSpot getScenicSpot(int spotId) {

        // Fetches one scenic spot by SpotId. It returns null both when no row matches and after an
        // exception.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(spotId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM ScenicSpot WHERE SpotId = ?", param);
            ScenicSpot scenicSpot = null;
            if (cursor.moveToFirst()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String charge = cursor.getString(cursor.getColumnIndex("Charge"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                // spotId comes from the argument, and the row supplies the rest.
                scenicSpot = new ScenicSpot(spotId, tripId, actionId, name, description, charge, image);
            }
            cursor.close();
            db.close();
            return scenicSpot;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Deletes one scenic spot by id, with the single delete in its own transaction. It returns
     * true only when a row was removed, so an unknown id gives false.
     */
    public Boolean deleteScenicSpot(int spotId) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            String[] whereArgs = new String[]{String.valueOf(spotId)};
            int count = db.delete("ScenicSpot", "SpotId=?", whereArgs);
            // Zero deleted rows leaves nothing to commit, so the transaction is simply ended.
            if (count == 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Inserts a scenic spot. SpotId is not written, so the new row's id is left to the table, and
     * the ScenicSpot object is not updated with it. It returns true when the insert succeeded.
     */
    public Boolean insertScenicSpot(ScenicSpot scenicSpot) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", scenicSpot.getTripId());
            contentValues.put("ActionId", scenicSpot.getActionId());
            contentValues.put("Name", scenicSpot.getName());
            contentValues.put("Description", scenicSpot.getDescription());
            contentValues.put("Charge", scenicSpot.getCharge());
            contentValues.put("Image", scenicSpot.getImage());
            long identity = db.insert("ScenicSpot", null, contentValues);
            // insert reports a failure by returning -1 rather than throwing, hence the sign check.
            if (identity < 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            // Rollback path for exceptions, for example a null ScenicSpot making the first getter
            // throw.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Overwrites every stored column of the scenic spot whose SpotId the object carries, including
     * TripId and ActionId, so a spot can be moved to another trip this way. It returns false when
     * no row has that id.
     */
    public Boolean updateScenicSpot(ScenicSpot scenicSpot) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", scenicSpot.getTripId());
            contentValues.put("ActionId", scenicSpot.getActionId());
            contentValues.put("Name", scenicSpot.getName());
            contentValues.put("Description", scenicSpot.getDescription());
            contentValues.put("Charge", scenicSpot.getCharge());
            contentValues.put("Image", scenicSpot.getImage());
            String[] whereArgs = new String[]{String.valueOf(scenicSpot.getSpotId())};
            int count = db.update("ScenicSpot", contentValues, "SpotId=?", whereArgs);
            // update returns the number of rows changed. With SpotId as the key, that is 1 on
            // success and 0 for an unknown id.
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Fetches one fine food by FoodId, returning the row as a FineFood, or null for no match or
     * after an exception.
     */
    public FineFood getFineFood(int foodId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(foodId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM FineFood WHERE FoodId = ?", param);
            FineFood fineFood = null;
            if (cursor.moveToFirst()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String price = cursor.getString(cursor.getColumnIndex("Price"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                fineFood = new FineFood(foodId, tripId, actionId, name, description, price, image);
            }
            cursor.close();
            db.close();
            return fineFood;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Deletes one fine food row by FoodId and returns true only if a row was removed.
     */
    public Boolean deleteFineFood(int foodId) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            String[] whereArgs = new String[]{String.valueOf(foodId)};
            int count = db.delete("FineFood", "FoodId=?", whereArgs);
            if (count == 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Inserts a fine food row with the object's trip, action, name, description, price and image.
     * FoodId is left to the table and not copied back into the object.
     */
    public Boolean insertFineFood(FineFood fineFood) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", fineFood.getTripId());
            contentValues.put("ActionId", fineFood.getActionId());
            contentValues.put("Name", fineFood.getName());
            contentValues.put("Description", fineFood.getDescription());
            contentValues.put("Price", fineFood.getPrice());
            contentValues.put("Image", fineFood.getImage());
            long identity = db.insert("FineFood", null, contentValues);
            if (identity < 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Replaces all stored columns of the fine food whose FoodId the object carries. It returns
     * false when no row matched or an exception occurred.
     */
    public Boolean updateFineFood(FineFood fineFood) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", fineFood.getTripId());
            contentValues.put("ActionId", fineFood.getActionId());
            contentValues.put("Name", fineFood.getName());
            contentValues.put("Description", fineFood.getDescription());
            contentValues.put("Price", fineFood.getPrice());
            contentValues.put("Image", fineFood.getImage());
            String[] whereArgs = new String[]{String.valueOf(fineFood.getFoodId())};
            int count = db.update("FineFood", contentValues, "FoodId=?", whereArgs);
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Fetches one specialty product by ProductId, returning null when it is absent or after an
     * exception.
     */
    public SpecialtyProduct getSpecialtyProduct(int productId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(productId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM SpecialtyProduct WHERE ProductId = ?", param);
            SpecialtyProduct specialtyProduct = null;
            if (cursor.moveToFirst()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String price = cursor.getString(cursor.getColumnIndex("Price"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                specialtyProduct = new SpecialtyProduct(productId, tripId, actionId, name, description, price, image);
            }
            cursor.close();
            db.close();
            return specialtyProduct;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Deletes a specialty product by ProductId. It returns false for an unknown id, since a delete
     * that matches no row returns 0.
     */
    public Boolean deleteSpecialtyProduct(int productId) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            String[] whereArgs = new String[]{String.valueOf(productId)};
            int count = db.delete("SpecialtyProduct", "ProductId=?", whereArgs);
            if (count == 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Inserts a specialty product. The object's ProductId is neither written nor updated.
     */
    public Boolean insertSpecialtyProduct(SpecialtyProduct specialtyProduct) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", specialtyProduct.getTripId());
            contentValues.put("ActionId", specialtyProduct.getActionId());
            contentValues.put("Name", specialtyProduct.getName());
            contentValues.put("Description", specialtyProduct.getDescription());
            contentValues.put("Price", specialtyProduct.getPrice());
            contentValues.put("Image", specialtyProduct.getImage());
            long identity = db.insert("SpecialtyProduct", null, contentValues);
            if (identity < 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Writes all columns of the specialty product back to the row with its ProductId, including
     * TripId and ActionId. It returns false if no row matched.
     */
    public Boolean updateSpecialtyProduct(SpecialtyProduct specialtyProduct) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", specialtyProduct.getTripId());
            contentValues.put("ActionId", specialtyProduct.getActionId());
            contentValues.put("Name", specialtyProduct.getName());
            contentValues.put("Description", specialtyProduct.getDescription());
            contentValues.put("Price", specialtyProduct.getPrice());
            contentValues.put("Image", specialtyProduct.getImage());
            String[] whereArgs = new String[]{String.valueOf(specialtyProduct.getProductId())};
            int count = db.update("SpecialtyProduct", contentValues, "ProductId=?", whereArgs);
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Fetches one hotel by HotelId, including its Tel, returning null when it is absent or after
     * an exception.
     */
    public Hotel getHotel(int hotelId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(hotelId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Hotel WHERE HotelId = ?", param);
            Hotel hotel = null;

            if (cursor.moveToFirst()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String price = cursor.getString(cursor.getColumnIndex("Price"));
                String tel = cursor.getString(cursor.getColumnIndex("Tel"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                hotel = new Hotel(hotelId, tripId, actionId, name, description, price, tel, image);
            }

            cursor.close();
            db.close();
            return hotel;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Deletes a hotel by HotelId and returns false when no row had that id.
     */
    public Boolean deleteHotel(int hotelId) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            String[] whereArgs = new String[]{String.valueOf(hotelId)};
            int count = db.delete("Hotel", "HotelId=?", whereArgs);
            if (count == 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Inserts a hotel with its telephone text in Tel. HotelId is left to the table.
     */
    public Boolean insertHotel(Hotel hotel) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", hotel.getTripId());
            contentValues.put("ActionId", hotel.getActionId());
            contentValues.put("Name", hotel.getName());
            contentValues.put("Description", hotel.getDescription());
            contentValues.put("Price", hotel.getPrice());
            contentValues.put("Tel", hotel.getTel());
            contentValues.put("Image", hotel.getImage());
            long identity = db.insert("Hotel", null, contentValues);
            if (identity < 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Rewrites every column of the hotel row that matches the object's HotelId, and returns false
     * when no row matched.
     */
    public Boolean updateHotel(Hotel hotel) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", hotel.getTripId());
            contentValues.put("ActionId", hotel.getActionId());
            contentValues.put("Name", hotel.getName());
            contentValues.put("Description", hotel.getDescription());
            contentValues.put("Price", hotel.getPrice());
            contentValues.put("Tel", hotel.getTel());
            contentValues.put("Image", hotel.getImage());
            String[] whereArgs = new String[]{String.valueOf(hotel.getHotelId())};
            int count = db.update("Hotel", contentValues, "HotelId=?", whereArgs);
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Deletes one spending by SpendingId and returns false for an unknown id.
     */
    public Boolean deleteSpending(int spendingId) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            String[] whereArgs = new String[]{String.valueOf(spendingId)};
            int count = db.delete("Spending", "SpendingId=?", whereArgs);
            if (count == 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Fetches one spending by SpendingId, with Quantity and Amount built as BigDecimal the same
     * way as in getTripSpendings. It returns null when the spending is absent or after an
     * exception.
     */
    public Spending getSpending(int spendingId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(spendingId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Spending WHERE SpendingId = ?", param);
            Spending spending = null;
            if (cursor.moveToFirst()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
                String abstractText = cursor.getString(cursor.getColumnIndex("Abstract"));
                BigDecimal quantity = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Quantity")));
                BigDecimal amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Amount")));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                spending = new Spending(spendingId, tripId, actionId, abstractText, quantity, amount, description);
            }
            cursor.close();
            db.close();
            return spending;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }


    /**
     * Inserts a spending. Quantity and Amount are stored as doubles through doubleValue. A null
     * quantity or amount throws here, which the catch block turns into a rollback and false.
     */
    public Boolean insertSpending(Spending spending) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", spending.getTripId());
            contentValues.put("ActionId", spending.getActionId());
            contentValues.put("Abstract", spending.getAbstract());
            contentValues.put("Description", spending.getDescription());
            // Example: a BigDecimal of 19.99 is written as the double 19.99 and read back by
            // BigDecimal.valueOf as 19.99. A value such as 0.1234567890123456789 comes back as
            // 0.12345678901234568.
            contentValues.put("Quantity", spending.getQuantity().doubleValue());
            contentValues.put("Amount", spending.getAmount().doubleValue());
            long identity = db.insert("Spending", null, contentValues);
            if (identity < 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Rewrites all columns of the spending row that matches the object's SpendingId, using the
     * same double conversion as insertSpending. It returns false when no row matched.
     */
    public Boolean updateSpending(Spending spending) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("TripId", spending.getTripId());
            contentValues.put("ActionId", spending.getActionId());
            contentValues.put("Abstract", spending.getAbstract());
            contentValues.put("Description", spending.getDescription());
            contentValues.put("Quantity", spending.getQuantity().doubleValue());
            contentValues.put("Amount", spending.getAmount().doubleValue());
            String[] whereArgs = new String[]{String.valueOf(spending.getSpendingId())};
            int count = db.update("Spending", contentValues, "SpendingId=?", whereArgs);
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Replaces only the Diary text of one trip and leaves its other columns alone. updateTrip
     * never writes Diary, so this is where the empty text set by insertTrip gets filled. It
     * returns false when the trip id matches no row.
     */
    public Boolean updateDiary(int tripId, String diary) {
        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("Diary", diary);
            String[] whereArgs = new String[]{String.valueOf(tripId)};
            // A null diary is put as SQL NULL, not as an empty string, and getTrip then returns it
            // as null.
            int count = db.update("Trip", contentValues, "TripId=?", whereArgs);
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Works like updateDiary for the MicroBlog column: it changes one column of one trip row in
     * its own transaction and returns false for an unknown trip.
     */
    public Boolean updateMicroBlog(int tripId, String microBlog) {

        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("MicroBlog", microBlog);
            String[] whereArgs = new String[]{String.valueOf(tripId)};
            int count = db.update("Trip", contentValues, "TripId=?", whereArgs);
            if (count <= 0) {
                db.endTransaction();
                db.close();
                return false;
            } else {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return false;

    }


    /**
     * Lists every spending of an action across all its trips. There is no ORDER BY, so the order
     * is not fixed. It returns an empty list when there are none and null after an exception.
     */
    public List<Spending> getActionSpendings(int actionId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] param = new String[]{String.valueOf(actionId)};
        try {
            db = sql.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM Spending WHERE ActionId = ?", param);
            List<Spending> spendings = new ArrayList<Spending>();
            while (cursor.moveToNext()) {
                int spendingId = cursor.getInt(cursor.getColumnIndex("SpendingId"));
                int tripId = cursor.getInt(cursor.getColumnIndex("TripId"));
                String abstractText = cursor.getString(cursor.getColumnIndex("Abstract"));
                BigDecimal quantity = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Quantity")));
                BigDecimal amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("Amount")));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                // actionId comes from the argument and TripId from each row, the reverse of
                // getTripSpendings.
                spendings.add(new Spending(spendingId, tripId, actionId, abstractText, quantity, amount, description));
            }
            cursor.close();
            db.close();
            return spendings;
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return null;

    }

}
