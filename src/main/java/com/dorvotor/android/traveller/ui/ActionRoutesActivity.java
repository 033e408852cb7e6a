/*
 * Shows every route stored for one action on a Baidu map, with a start marker, destination markers
 * and a path for each route. onCreate loads the routes through TripService, places the markers and
 * asks MKSearch for route 0. Results arrive in MySearchListener, or skipRoute runs when a route
 * cannot be searched. Either way an entry for the current route is filed, the map is redrawn
 * through refreshMap, and while isInitRouteOverlay is set routeIndex advances and the next search
 * starts, so the searches run one after another. The shared BMapManager in TravellerApp is started
 * in onCreate and onResume and stopped in onPause.
 */
package com.dorvotor.android.traveller.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.services.TripService;

import java.util.ArrayList;
import java.util.List;

public class ActionRoutesActivity extends MapActivity
{
    /**
     * Read from the "ActionId" intent extra, which becomes 0 when the extra is absent.
     */
    private int actionId = 0;
    private MapView mapView = null;
    private MKSearch mkSearch = null;
    
    private ProgressDialog progressDialog = null;
    
    /**
     * Must not be null, since onCreate calls size() on it directly. A route's position here
     * matches the position of its entry in myRouteOverlays.
     */
    private List<Route> routes = null;
    private MyStartingOverlay myStartingOverlay = null;
    /**
     * Holds one marker per route whose end differs from the first route's start, so positions here
     * do not line up with route indexes.
     */
    private List<MyDestinationOverlay> myDestinationOverlays = null;
    /**
     * Holds one entry per route, in route order, including empty holders for routes that were
     * skipped or failed.
     */
    private List<MyRouteOverlay> myRouteOverlays = null;
    
    /**
     * Index of the route whose search is running; the callbacks read it to know which route a
     * result belongs to. Stays -1 when there are no routes.
     */
    private int routeIndex = -1;
    /**
     * True only while the first pass over all routes runs; the boxed value is unboxed in each if
     * check.
     */
    private Boolean isInitRouteOverlay = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.actionroutes);
        
        this.actionId = this.getIntent().getIntExtra("ActionId", 0);
         
        // The cast requires the application class to be TravellerApp, which holds the shared map
        // manager and key.
        TravellerApp app  = (TravellerApp)this.getApplication();
        // The manager lives on the Application, so it is created and initialised only once, but it
        // is started every time this activity is created.
        if (app.mBMapMan == null)
        {
            app.mBMapMan = new BMapManager(this.getApplication());
            app.mBMapMan.init(app.mStrKey, new TravellerApp.MyGeneralListener());    
        }
        app.mBMapMan.start();
        // 如果使用地图SDK，请初始化地图Activity
        this.initMapActivity(app.mBMapMan);
        
        this.mapView = (MapView)this.findViewById(R.id.mapView);
        this.mapView.setBuiltInZoomControls(true);
        this.mapView.getController().setZoom(8);
        this.registerForContextMenu(this.mapView);// 注册上下文菜单
        this.mapView.setDrawOverlayWhenZooming(true);
        
        this.mkSearch = new MKSearch();
        // The listener must be registered before searchRoute, because every result comes back
        // through it.
        this.mkSearch.init(app.mBMapMan, new MySearchListener());
        
        // The lists are created before the routes load, so refreshMap and skipRoute can rely on
        // them even when there are no routes.
        this.myDestinationOverlays = new ArrayList<MyDestinationOverlay>();
        this.myRouteOverlays = new ArrayList<MyRouteOverlay>();

        TripService tripService = new TripService(this);
        this.routes = tripService.getActionRoutes(this.actionId);
        
        // With no routes there are no markers and no search, and the map keeps zoom 8 at its
        // default centre.
        if (routes.size() > 0)
        {
            // Only the first route's start gets a start marker, and the map is moved to it.
            this.myStartingOverlay = new MyStartingOverlay(new GeoPoint(routes.get(0).getStartLatitude(),
                                                                        routes.get(0).getStartLongitude()));
            this.mapView.getController().animateTo(new GeoPoint(routes.get(0).getStartLatitude(),
                                         routes.get(0).getStartLongitude()));
            for (Route route: routes)
            {
                // Coordinates are compared with !=, so only an exact match drops the marker. For
                // example, a route that ends back at route 0's start gets no destination marker,
                // because the start marker is already there.
                if (route.getEndLatitude() != routes.get(0).getStartLatitude() ||
                    route.getEndLongitude() != routes.get(0).getStartLongitude())
                {
                    MyDestinationOverlay myDestinationOverlay = new MyDestinationOverlay(new GeoPoint(route.getEndLatitude(),
                                                                                                      route.getEndLongitude()));
                    this.myDestinationOverlays.add(myDestinationOverlay);
                }
            }        
            // Set before the first search so the result callbacks keep the chain going.
            this.isInitRouteOverlay = true;
            this.routeIndex = 0;
            this.searchRoute(this.routeIndex);
        }
    }
    
    @Override
    protected void onPause()
    {
        TravellerApp app  = (TravellerApp)this.getApplication();
        // Stops the shared manager while the activity is hidden; onResume starts it again.
        app.mBMapMan.stop();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        TravellerApp app  = (TravellerApp)this.getApplication();
        app.mBMapMan.start();
        
        super.onResume();
    }

    @Override
    protected boolean isRouteDisplayed()
    {
        return false;
    }
    
    /**
     * Requests a route for routes[index] by its mode and policy. Mode and policy are compared with
     * the app's string resources, so they must equal that text exactly. A mode matching none of
     * driving, transit or walking starts no search, and the route is skipped. Each started search
     * shows a progress dialog the user cannot cancel; only the result callbacks dismiss it.
     */
    private void searchRoute(int index)
    {
        // Both plan nodes carry only a point built from the route's coordinates.
        MKPlanNode startNode = new MKPlanNode();
        startNode.pt = new GeoPoint(this.routes.get(index).getStartLatitude(), this.routes.get(index).getStartLongitude());
        MKPlanNode endNode = new MKPlanNode();
        endNode.pt = new GeoPoint(this.routes.get(index).getEndLatitude(), this.routes.get(index).getEndLongitude());
        if (this.routes.get(index).getMode().compareTo(this.getString(R.string.option_driving)) == 0)
        {
            if (this.routes.get(index).getPolicy().compareTo(this.getString(R.string.option_timefirst)) == 0)
            {
                // Each policy text maps to a fixed number passed to the SDK, and any unmatched
                // text falls through to the last value. For example, a driving route whose policy
                // equals option_disfirst sends 1.
                this.mkSearch.setDrivingPolicy(0);
            }
            else if (this.routes.get(index).getPolicy().compareTo(this.getString(R.string.option_disfirst)) == 0)
            {
                this.mkSearch.setDrivingPolicy(1);
            }
            else
            {
                this.mkSearch.setDrivingPolicy(2);
            }
            // Replaces the previous dialog reference; each callback dismisses whatever this field
            // holds.
            this.progressDialog = ProgressDialog.show(ActionRoutesActivity.this, "",
                                                      this.getString(R.string.string_pleasewaitforsearch), true, false);
            // The result arrives later in onGetDrivingRouteResult, which looks the route up
            // through routeIndex, so routeIndex must not change before then.
            this.mkSearch.drivingSearch(null, startNode, null, endNode);
        }
        else if (this.routes.get(index).getMode().compareTo(this.getString(R.string.option_transit)) == 0)
        {
            if (this.routes.get(index).getPolicy().compareTo(this.getString(R.string.option_timefirst)) == 0)
            {
                this.mkSearch.setTransitPolicy(3);
            }
            else if (this.routes.get(index).getPolicy().compareTo(this.getString(R.string.option_transferfirst)) == 0)
            {
                this.mkSearch.setTransitPolicy(4);
            }
            else if (this.routes.get(index).getPolicy().compareTo(this.getString(R.string.option_walkfirst)) == 0)
            {
                this.mkSearch.setTransitPolicy(5);
            }
            else
            {
                this.mkSearch.setTransitPolicy(6);
            }
            
            // Transit search is scoped to the route's end city. With a null or empty city a
            // notice is shown, no search follows and the route is skipped.
            if (this.routes.get(index).getEndCity() != null &&
                this.routes.get(index).getEndCity().length() > 0)
            {
                this.progressDialog = ProgressDialog.show(ActionRoutesActivity.this, "",
                        this.getString(R.string.string_pleasewaitforsearch), true, false);
                // The result comes back in onGetTransitRouteResult.
                this.mkSearch.transitSearch(this.routes.get(index).getEndCity(), startNode, endNode);
            }
            else
            {
                // The alert does not block, so skipRoute below runs at once and the next search
                // can start while it is still shown.
                new AlertDialog.Builder(ActionRoutesActivity.this).setCancelable(true)
                .setMessage(R.string.string_currentcityisnull)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
                this.skipRoute();
            }
        }
        else if (this.routes.get(index).getMode().compareTo(this.getString(R.string.option_walking)) == 0)
        {
            this.progressDialog = ProgressDialog.show(ActionRoutesActivity.this, "",
                                                      this.getString(R.string.string_pleasewaitforsearch), true, false);
            this.mkSearch.walkingSearch(null, startNode, null, endNode);
        }
        else
        {
            // An unknown mode is skipped without any message to the user.
            this.skipRoute();
        }
    }
    
    /**
     * Files an empty holder for a route whose search failed or was skipped, so the overlays stay
     * in route order and the markers are shown, and goes on with the initial chain.
     */
    private void skipRoute()
    {
        // List.add(index, e) inserts and shifts later entries. During the first pass entries are
        // filed in rising order, so each one lands at the end. For example, after routes 0 and 1
        // are filed the size is 2 and index 2 is appended. routeIndex must not exceed the list
        // size, or add throws IndexOutOfBoundsException.
        this.myRouteOverlays.add(this.routeIndex, new MyRouteOverlay(null, null));
        // Redrawn even with no path, so the markers still appear.
        this.refreshMap();
        if (this.isInitRouteOverlay)
        {
            if (this.routeIndex + 1 < this.routes.size())
            {
                this.routeIndex++;
                this.searchRoute(this.routeIndex);
            }
            else
            {
                this.isInitRouteOverlay = false;
            }
        }
    }
    
    private void refreshMap()
    {
        // Rebuilds the overlay list from scratch each time. Paths are added first, then the start
        // marker, then the destination markers.
        this.mapView.getOverlays().clear();
        for (MyRouteOverlay myRouteOverlay: this.myRouteOverlays)
        {
            // Each holder has at most one overlay set, and empty holders add nothing.
            if (myRouteOverlay.getRouteOverlay() != null)
            {
                this.mapView.getOverlays().add(myRouteOverlay.getRouteOverlay());
            }
            else if (myRouteOverlay.getTransitOverlay() != null)
            {
                this.mapView.getOverlays().add(myRouteOverlay.getTransitOverlay());                
            }
        }
        if (this.myStartingOverlay != null)
        {
            this.mapView.getOverlays().add(this.myStartingOverlay);
        }
        for (MyDestinationOverlay myDestinationOverlay: this.myDestinationOverlays)
        {
            this.mapView.getOverlays().add(myDestinationOverlay);
        }
        
        // Requests a redraw so the rebuilt overlay list is shown.
        this.mapView.invalidate();
    }
    
    /**
     * Only the driving, transit and walking handlers act; the other callbacks are empty. Each
     * handler that acts treats routeIndex as the route that was just searched.
     */
    private class MySearchListener implements MKSearchListener
    {
        @Override
        public void onGetAddrResult(MKAddrInfo result, int iError)
        {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError)
        {
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError)
        {
            // 错误号可参考MKEvent中的定义
            if (iError == 0 && result!= null)
            {
                // 找到结果
                if (routes.get(routeIndex).getPlanIndex() >= result.getNumPlan())
                {
                    // Falls back to plan 0 when the stored plan index is out of range, and writes
                    // the new value back to the Route. For example, a stored index of 2 with 2
                    // plans becomes 0.
                    routes.get(routeIndex).setPlanIndex(0);
                }
                // Driving and walking overlays take route 0 of the chosen plan.
                RouteOverlay routeOverlay = new RouteOverlay(ActionRoutesActivity.this, mapView);
                // 此处仅展示一个方案作为示例
                routeOverlay.setData(result.getPlan(routes.get(routeIndex).getPlanIndex()).getRoute(0));
                // Stored in the route-overlay slot, so refreshMap adds it through its first
                // branch.
                myRouteOverlays.add(routeIndex, new MyRouteOverlay(routeOverlay, null));
                refreshMap();
                // The dialog is dismissed only after the map has been redrawn.
                progressDialog.dismiss();
                // 如果为初始化路线，则开始搜索其它路线
                if (isInitRouteOverlay)
                {
                    // For example, with three routes, the results for indexes 0 and 1 each move to
                    // the next route. At index 2, 2+1<3 fails, the flag is cleared and the chain
                    // ends.
                    if (routeIndex + 1 < routes.size())
                    {
                        routeIndex++;
                        searchRoute(routeIndex);
                    }
                    else
                    {
                        isInitRouteOverlay = false;
                    }
                }
            }
            else
            {
                // 错误号可参考MKEvent中的定义
                progressDialog.dismiss();
                // On failure the route gets an empty holder and the chain goes on.
                new AlertDialog.Builder(ActionRoutesActivity.this).setCancelable(true)
                		  .setMessage(R.string.string_nothingfound)
                	      .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                	      {
                	          @Override
                	          public void onClick(DialogInterface dialog, int which)
                	          {
                	          }
                	      }).show();
                // The alert is still showing when skipRoute starts the next search.
                skipRoute();
            }
        }

        @Override
        public void onGetPoiResult(MKPoiResult result, int arg1, int iError)
        {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int iError)
        {
            // 错误号可参考MKEvent中的定义
            if (iError == 0 && result != null)
            {
                // 找到结果
                if (routes.get(routeIndex).getPlanIndex() >= result.getNumPlan())
                {
                    routes.get(routeIndex).setPlanIndex(0);
                }
                // Transit overlays take the whole chosen plan, not one route from it as driving
                // and walking do.
                TransitOverlay transitOverlay = new TransitOverlay(ActionRoutesActivity.this, mapView);
                transitOverlay.setData(result.getPlan(routes.get(routeIndex).getPlanIndex()));
                // Stored in the transit slot; refreshMap reaches it only because the route slot is
                // null.
                myRouteOverlays.add(routeIndex, new MyRouteOverlay(null, transitOverlay));
                refreshMap();
                progressDialog.dismiss();
                // 如果为初始化路线，则开始搜索其它路线
                if (isInitRouteOverlay)
                {
                    if (routeIndex + 1 < routes.size())
                    {
                        routeIndex++;
                        searchRoute(routeIndex);
                    }
                    else
                    {
                        isInitRouteOverlay = false;
                    }
                }
            }
            else
            {
                // 错误号可参考MKEvent中的定义
                progressDialog.dismiss();
                // As in the driving case, the failed route gets an empty holder through skipRoute
                // and the chain moves on.
                new AlertDialog.Builder(ActionRoutesActivity.this).setCancelable(true)
          		  .setMessage(R.string.string_nothingfound)
          	      .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
          	      {
          	          @Override
          	          public void onClick(DialogInterface dialog, int which)
          	          {
          	          }
          	      }).show();
                skipRoute();
            }
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError)
        {
            // 错误号可参考MKEvent中的定义
            if (iError == 0 && result!= null)
            {
                // 找到结果
                if (routes.get(routeIndex).getPlanIndex() >= result.getNumPlan())
                {
                    routes.get(routeIndex).setPlanIndex(0);
                }
                // Handled the same way as a driving result: the plan index is checked, route 0 of
                // the plan is shown and the chain goes on.
                RouteOverlay routeOverlay = new RouteOverlay(ActionRoutesActivity.this, mapView);
                // 此处仅展示一个方案作为示例
                routeOverlay.setData(result.getPlan(routes.get(routeIndex).getPlanIndex()).getRoute(0));
                myRouteOverlays.add(routeIndex, new MyRouteOverlay(routeOverlay, null));
                refreshMap();
                progressDialog.dismiss();
                // 如果为初始化路线，则开始搜索其它路线
                if (isInitRouteOverlay)
                {
                    if (routeIndex + 1 < routes.size())
                    {
                        routeIndex++;
                        searchRoute(routeIndex);
                    }
                    else
                    {
                        isInitRouteOverlay = false;
                    }
                }
            }
            else
            {
                // 错误号可参考MKEvent中的定义
                progressDialog.dismiss();
                new AlertDialog.Builder(ActionRoutesActivity.this).setCancelable(true)
          		  .setMessage(R.string.string_nothingfound)
          	      .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
          	      {
          	          @Override
          	          public void onClick(DialogInterface dialog, int which)
          	          {
          	          }
          	      }).show();
                skipRoute();
            }
        }
    }
    
    /**
     * Draws the start icon so that its bottom centre sits on the geographic point.
     */
    private class MyStartingOverlay extends Overlay
    {
        private GeoPoint geoPoint = null;
        private Bitmap marker = null;
        
        public MyStartingOverlay(GeoPoint geoPoint)
        {
            this.geoPoint = geoPoint;
            // Decoded once per overlay; draw checks for a null bitmap before using it.
            this.marker =  BitmapFactory.decodeResource(ActionRoutesActivity.this.getResources(), R.drawable.icon_nav_starting);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {
            // Draws nothing on the shadow pass, so the icon is not drawn twice.
            if (shadow == false)
            {
                Projection projection = mapView.getProjection();
                if (this.geoPoint != null && this.marker != null)
                {
                    Point point = projection.toPixels(this.geoPoint, null);
                    
                    // Shifting left by half the width and up by the full height anchors the
                    // bitmap's bottom centre on the point. For example, a 32x40 icon at pixel
                    // (100,200) is drawn from its top-left corner at (84,160).
                    canvas.drawBitmap(this.marker, point.x - this.marker.getWidth() / 2, point.y - this.marker.getHeight(), null);
                }
            }
            
            super.draw(canvas, mapView, shadow);
        }
    }

	/**
	 * Same drawing as the start marker but with the destination icon; one is created per distinct
	 * route end.
	 */
	private class MyDestinationOverlay extends Overlay
    {
        private GeoPoint geoPoint = null;
        private Bitmap marker = null;
        
        public MyDestinationOverlay(GeoPoint geoPoint)
        {
            this.geoPoint = geoPoint;
            this.marker =  BitmapFactory.decodeResource(ActionRoutesActivity.this.getResources(), R.drawable.icon_nav_destination);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {
            if (shadow == false)
            {
                Projection projection = mapView.getProjection();
                if (this.geoPoint != null && this.marker != null)
                {
                    Point point = projection.toPixels(this.geoPoint, null);
                    
                    canvas.drawBitmap(this.marker, point.x - this.marker.getWidth() / 2, point.y - this.marker.getHeight(), null);
                }
            }
            
            super.draw(canvas, mapView, shadow);
        }
    }

    /**
     * Holds one route's path. A driving or walking result fills routeOverlay, a transit result
     * fills transitOverlay, and a skipped or failed route leaves both null.
     */
    private class MyRouteOverlay
    {
        private RouteOverlay routeOverlay = null;
        private TransitOverlay transitOverlay = null;
        
        public MyRouteOverlay(RouteOverlay routeOverlay, TransitOverlay transitOverlay)
        {
            this.routeOverlay = routeOverlay;
            this.transitOverlay = transitOverlay;
        }
        
        public RouteOverlay getRouteOverlay()
        {
            return this.routeOverlay;
        }
        
        public TransitOverlay getTransitOverlay()
        {
            return this.transitOverlay;
        }
    }
}
