/*
 * Shows car wash locations near the user as pins on a Google map and as a scrollable list, with a
 * floating button that swaps between the two views. Startup builds the views and asks for fine
 * location permission, then connects a Play services client; onConnected checks the location
 * settings and requests fused location updates for one minute. The first fix is stored in
 * mLastLocation and centers the camera, and the camera idle that follows sends the locations
 * request. Its JSON reply refills the locations list that the list adapter shares and redraws one
 * tagged marker per entry. Tapping a marker or a list address opens a bottom sheet for that
 * location, and list buttons dial, open directions or show operating hours; if permission is
 * denied, the request goes out with coordinates 0.0, 0.0 and the camera moves to the first result.
 */
package com.zensarel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.adapter.CarWashLocationAdapter;
import com.zensarel.data.CarWashLocation;
import com.zensarel.fragment.BottomSheetFragment;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own listener for map, camera, marker, Play services connection and fused
 * location callbacks, so each callback works directly on the fields below.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // request code
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    //constants
    private static final long POLLING_FREQ = 1000 * 30;
    /**
     * Updates are requested every 30000 ms (POLLING_FREQ), but the fused provider may deliver them
     * as often as every 5000 ms when fixes are available sooner.
     */
    private static final long FASTEST_UPDATE_FREQ = 1000 * 5;
    /**
     * Delay in milliseconds (60000) after which onConnected's scheduled task removes location
     * updates.
     */
    private static final long ONE_MIN = 1000 * 60;
    /**
     * Passed to startResolutionForResult in onConnected and matched in onActivityResult, so the
     * settings dialog's outcome can be told apart from other results.
     */
    private static final int REQ_CODE_START_RES_FOR_RESULT = 456;
    //globals
    String strLocation_id = "";
    /**
     * Scratch fields for the response parser: each JSON entry first resets them to empty, then
     * fills them and hands them to a new CarWashLocation, so after parsing they hold the last
     * entry's values.
     */
    String strAddress1 = "";
    String strAddress2 = "";
    String strCity = "";
    String strState = "";
    String strLatitude = "";
    String strLongitude = "";
    String strDistance = "";
    String strContact = "";
    String startTime = "";
    String endTime = "";
    String day = "";
    /**
     * Set true only after a response with at least one location has been applied.
     */
    boolean isAPiCalled = false;
    private SupportMapFragment map;
    private GoogleMap googleMapObject;
    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private RecyclerView recyclerViewLocations;
    /**
     * The same list instance is handed to the adapter in initViews, so any change to it must be
     * followed by notifyDataSetChanged, and adapter positions index straight into it.
     */
    private ArrayList<CarWashLocation> locations;
    private CarWashLocationAdapter carWashLocationAdapter;
    private LinearLayoutManager linearLayoutManager;
    private RelativeLayout mapView;
    private RelativeLayout listView;
    private RelativeLayout border;
    private FloatingActionButton floatingActionButton;
    private TextView noLocations;
    //google play services
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    /**
     * False until the first location fix arrives; onLocationChanged flips it so that only that fix
     * is used.
     */
    private boolean locationChanged;
    /**
     * Within this class it is only ever set to true, in callGetCarWashLocationsAPI, so
     * onCameraIdle can start at most one request per activity instance; later requests come only
     * from onActivityResult or the permission-denied path.
     */
    private boolean isCallingAPI = false;
    private TextView textCarWashName;
    private TextView textCarWashAddress;
    private Button textDirection;
    private Button textHours;
    private LinearLayout linear_map;
    private ViewGroup infoWindow;
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Markers in the same order as locations, rebuilt on each successful response; onMarkerClick
     * walks this list to recolor the pins.
     */
    ArrayList<Marker> listOfMarker;

    /**
     * One listener serves the toolbar home and back icons and the floating button, choosing the
     * action by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MapActivity.this);
                    break;

                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.floating_action_button:
                    // Toggles views: with the list hidden, a tap shows the list, hides the map and
                    // the border, and sets the button icon to map_view; a second tap reverses all
                    // of this and sets the icon back to list_view.
                    if (listView.getVisibility() == View.GONE) {
                        // The empty-list message is only made visible at the moment of switching,
                        // based on how many locations are loaded then.
                        if (locations.size() == 0) {
                            noLocations.setVisibility(View.VISIBLE);
                        }
                        border.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        mapView.setVisibility(View.GONE);
                        floatingActionButton.setImageResource(R.drawable.map_view);
                    } else if (listView.getVisibility() == View.VISIBLE) {
                        border.setVisibility(View.VISIBLE);
                        floatingActionButton.setImageResource(R.drawable.list_view);
                        listView.setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Must come first: it starts getMapAsync and creates locations and the adapter, which the
        // permission, location and response callbacks all use.
        initViews();

        // From API 23 location permission is granted at runtime; checkLocationPermission returns
        // false while it is missing and has already asked for it, so the client is then built in
        // onRequestPermissionsResult. On older versions the permission is granted at install, so
        // the client is built at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkLocationPermission()) {
                //google play services
                buildGoogleApiClient();
            }
        } else {
            //google play services
            buildGoogleApiClient();
        }

        // The progress bar stays up until a response arrives, the request fails or the settings
        // dialog is cancelled; each of these paths hides it.
        CustomProgressBar.showProgressBar(MapActivity.this, false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the location request code (99) is handled; other codes are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An interrupted permission request delivers an empty grantResults array, which is
                // treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // The client is built only if none exists, so a grant that arrives after a
                        // client was built does not create a second one.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        // Shows the map's my-location layer now that fine location is granted.
                        googleMapObject.setMyLocationEnabled(true);
                    }
                } else {
                    // On denial a blank Location is sent, whose latitude and longitude are both
                    // 0.0; the response handler sees 0.0, 0.0 and centers the camera on the first
                    // returned location instead of the user.
                    Location location = new Location("");
                    callGetCarWashLocationsAPI(location);


                }
            }

        }
    }

    // google play services
    protected synchronized void buildGoogleApiClient() {
        // The request is stored in a field because onConnected uses it both for the settings check
        // and for requestLocationUpdates, so it must be built before the client connects.
        mLocationRequest = LocationRequest.create();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(POLLING_FREQ);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_FREQ);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Connecting is asynchronous: onConnected runs once the connection succeeds, and onStart
        // calls connect again on later starts.
        mGoogleApiClient.connect();
    }

    /**
     * Returns true only when fine location is already granted; otherwise both branches issue the
     * same permission request with code 99 and return false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends the organisation code from resources with the given coordinates, then on a 200
     * response parses the JSON array into locations, refreshes the list and markers, and centers
     * the camera when the coordinates were 0.0, 0.0.
     */
    private void callGetCarWashLocationsAPI(final Location location) {
        // Marks a request as in flight so onCameraIdle does not start another.
        isCallingAPI = true;
        // Retrofit runs the call in the background and delivers onResponse and onFailure on the
        // main thread, which is why the callbacks can touch views and the map directly.
        APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class).
                getLocations(getResources().getString(R.string.api_organisation_code), location.getLatitude(), location.getLongitude()).
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // Only status 200 is processed; any other successful code leaves the
                            // screen unchanged.
                            if (response.code() == 200) {
                                try {
                                    // Each response builds a fresh marker list, and clearing the
                                    // map removes the old markers, so pins from an earlier
                                    // response never stay on screen.
                                    listOfMarker = new ArrayList<Marker>();

                                    googleMapObject.clear();
                                    locations.clear();
                                    listOfMarker.clear();


                                    CustomProgressBar.hideProgressBar();
                                    // The body text from HelperMethods.responseYesSuccessful must
                                    // be a JSON array; anything else throws JSONException, which
                                    // goes to the catch below and skips the rest of the refresh.
                                    JSONArray jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Resetting every field per entry keeps values from the
                                        // previous entry from leaking into one that lacks them.
                                        strLocation_id = "";
                                        strAddress1 = "";
                                        strAddress2 = "";
                                        strCity = "";
                                        strState = "";
                                        strLatitude = "";
                                        strLongitude = "";
                                        strDistance = "";
                                        strContact = "";
                                        startTime = "";
                                        endTime = "";
                                        day = "";
                                        //LocationId
                                        if (!jsonArray.getJSONObject(i).optString("LocationId").equals("null")) {
                                            strLocation_id = jsonArray.getJSONObject(i).optString("LocationId");
                                        }
                                        //Address 1
                                        if (!jsonArray.getJSONObject(i).optString("Address1").equals("null")) {
                                            strAddress1 = jsonArray.getJSONObject(i).optString("Address1");
                                        }
                                        //Address 2
                                        if (!jsonArray.getJSONObject(i).optString("Address2").equals("null")) {
                                            strAddress2 = jsonArray.getJSONObject(i).optString("Address2");
                                        }
                                        //City
                                        if (!jsonArray.getJSONObject(i).optString("City").equals("null")) {
                                            strCity = jsonArray.getJSONObject(i).optString("City");
                                        }
                                        //State
                                        if (!jsonArray.getJSONObject(i).optString("State").equals("null")) {
                                            strState = jsonArray.getJSONObject(i).optString("State");
                                        }
                                        //Latitude
                                        if (!jsonArray.getJSONObject(i).optString("Latitude").equals("null")) {
                                            strLatitude = jsonArray.getJSONObject(i).optString("Latitude");
                                        } else {
                                            strLatitude = "0.0";
                                        }
                                        //Longitude
                                        if (!jsonArray.getJSONObject(i).optString("Longitude").equals("null")) {
                                            strLongitude = jsonArray.getJSONObject(i).optString("Longitude");
                                        } else {
                                            strLongitude = "0.0";
                                        }
                                        //Distance
                                        if (mLastLocation != null) {
                                            if (!jsonArray.getJSONObject(i).optString("Distance").equals("null")) {
                                                strDistance = jsonArray.getJSONObject(i).optString("Distance");
                                            }
                                        }
                                        //Contact
                                        if (!jsonArray.getJSONObject(i).optString("Contact").equals("null")) {
                                            strContact = jsonArray.getJSONObject(i).optString("Contact");
                                        }

                                        Log.e("date", DateFormat.format("EEEE", new Date()).toString());

                                        // optJSONArray returns null when OperationofHours is
                                        // missing or is not an array; the null test in the loop
                                        // below then skips the hours.
                                        JSONArray jsonArrayStartTime = jsonArray.getJSONObject(i).optJSONArray("OperationofHours");

                                        // Full weekday name in the device locale, for example
                                        // "Monday". The entry whose Day matches it, ignoring case,
                                        // gives today's hours. With no match, or no hours at all,
                                        // day, startTime and endTime stay empty.
                                        String currentDay = DateFormat.format("EEEE", new Date()).toString();

                                        // If several entries match today, the last match wins,
                                        // since each one overwrites day, startTime and endTime.
                                        for (int k = 0; jsonArrayStartTime != null && k < jsonArrayStartTime.length(); k++) {
                                            // getString throws JSONException when an hours entry
                                            // has no Day, which ends the whole parse at the outer
                                            // catch, so later entries and the map refresh are
                                            // skipped.
                                            if (jsonArrayStartTime.getJSONObject(k).getString("Day").equalsIgnoreCase(currentDay)) {

                                                //Day
                                                day = jsonArrayStartTime.getJSONObject(k).optString("Day");

                                                //StartTime
                                                if (!jsonArrayStartTime.getJSONObject(k).optString("StartTime").equals("null")) {
                                                    startTime = jsonArrayStartTime.getJSONObject(k).optString("StartTime");
                                                }

                                                //EndTime
                                                if (!jsonArrayStartTime.getJSONObject(k).optString("EndTime").equals("null")) {
                                                    endTime = jsonArrayStartTime.getJSONObject(k).optString("EndTime");
                                                }
                                            }
                                        }
                                        // Argument order matters: id, two address lines, city,
                                        // state, latitude, longitude, distance, contact, start
                                        // time, end time, day.
                                        CarWashLocation carWashLocation = new CarWashLocation(strLocation_id, strAddress1,
                                                strAddress2, strCity, strState, strLatitude, strLongitude, strDistance, strContact, startTime, endTime, day);
                                        locations.add(carWashLocation);
                                    }

                                    // The list, markers and camera are refreshed only when at
                                    // least one location was parsed.
                                    if (locations.size() > 0) {
                                        carWashLocationAdapter.notifyDataSetChanged();

                                        isAPiCalled = true;

                                        // Re-registers the card click listener on every successful
                                        // response, replacing the previous one; makeMarkers then
                                        // redraws the pins from the refilled list.
                                        setListOfCarWash();
                                        makeMarkers();
                                        // True only for a request made with coordinates 0.0, 0.0,
                                        // as the permission-denied path sends; for example, a
                                        // first result at 12.9, 77.6 becomes the camera target at
                                        // zoom 12.
                                        if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
                                            CameraUpdate center =
                                                    CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(locations.get(0).getLatitude()),
                                                            Double.parseDouble(locations.get(0).getLongitude())), 12);
                                            // The camera moves over 2000 ms with no completion
                                            // callback.
                                            googleMapObject.animateCamera(center, 2000, null);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (!response.isSuccessful()) {
                            // Non-2xx responses hide the progress bar and go to
                            // HelperMethods.responseNotSuccessful; any exception it throws is
                            // printed and otherwise ignored.
                            CustomProgressBar.hideProgressBar();
                            try {
                                HelperMethods.responseNotSuccessful(response, MapActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network or conversion failures hide the progress bar and show the HTTP
                        // failure message.
                        CustomProgressBar.hideProgressBar();
                        DialogConstant.showErrorMessageHTTP(MapActivity.this, HTTPKeys.RETROFIT_FAILURE);
                    }
                });
    }

    /**
     * Installs the card click handler; the position it receives indexes into locations, which the
     * adapter shares, so the tapped card and its data always match.
     */
    private void setListOfCarWash() {
        carWashLocationAdapter.setOnCardItemClickListener(new CarWashLocationAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {

                switch (v.getId()) {
                    case R.id.car_wash_contact:

                        // The contact string is placed unchanged into a tel: URI and opened in the
                        // dialer without placing the call.
                        String postDialNumber = locations.get(position).getContact();

                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.fromParts("tel", postDialNumber, null));
                        PackageManager packageManager = getPackageManager();
                        // startActivity throws when no app can handle the intent, so the dial
                        // intent is started only if at least one activity resolves it.
                        List activities = packageManager.queryIntentActivities(intent, 0);
                        boolean isIntentSafe = activities.size() > 0;

                        // Start an activity if it's safe
                        if (isIntentSafe) {
                            startActivity(intent);
                        }
                        break;

                    case R.id.get_directions:
                        if (CheckInternet.isInternetOn(MapActivity.this)) {

                            // Without a fix the source is "0.0,0.0"; both ends are written as
                            // "lat,lng" text.
                            String source = "0.0,0.0";
                            if (mLastLocation != null) {
                                source = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
                            }

                            String destination = locations.get(position).getLatitude() + "," + locations.get(position).getLongitude();

                            // The URL is the resource prefix followed by source, "&daddr=" and
                            // destination; for example, a source of 12.5,77.1 and a location at
                            // 12.9,77.6 give the prefix plus "12.5,77.1&daddr=12.9,77.6".
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.google_navigation_url)
                                    + source + "&" + "daddr=" + destination));
                            startActivity(i);
                        } else {
                            DialogConstant.showInternetNotWorking(MapActivity.this);
                        }
                        break;

                    case R.id.hours_of_operation:
                        if (CheckInternet.isInternetOn(MapActivity.this)) {
                            // Only the location id is passed; HoursOfOperation receives it under
                            // the LOCATION_ID key.
                            Intent operatingHours = new Intent(MapActivity.this, HoursOfOperation.class);
                            operatingHours.putExtra(IntentKeys.LOCATION_ID.getKey(),
                                    locations.get(position).getLocationId());
                            startActivity(operatingHours);
                        } else {
                            DialogConstant.showInternetNotWorking(MapActivity.this);
                        }
                        break;

                    case R.id.address_of_car_wash:
                        // Tapping an address performs the same switch to the map as the floating
                        // button, then centers on that location at zoom 12.
                        border.setVisibility(View.VISIBLE);
                        floatingActionButton.setImageResource(R.drawable.list_view);
                        listView.setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);

                        CameraUpdate center =
                                CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(locations.get(position).getLatitude())
                                        , Double.valueOf(locations.get(position).getLongitude())), 12);

                        googleMapObject.animateCamera(center);

                        // Scrolling the list may have hidden the button, so it is shown again with
                        // the map.
                        floatingActionButton.show();

                        bottomSheetDialogFragment = new BottomSheetFragment();

                        CarWashLocation carWashLocation = locations.get(position);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable(IntentKeys.CAR_WASH_DETAIL.getKey(), carWashLocation);
                        // The bottom sheet receives the location as a Parcelable plus the user's
                        // coordinates as strings under "lat" and "lng", or "0.0" for both when
                        // there is no fix.
                        if (mLastLocation != null)
                        {
                            bundle.putString("lat", String.valueOf(mLastLocation.getLatitude()));
                            bundle.putString("lng", String.valueOf(mLastLocation.getLongitude()));
                        }
                        else
                        {
                            bundle.putString("lat", "0.0");
                            bundle.putString("lng", "0.0");
                        }

                        bottomSheetDialogFragment.setArguments(bundle);
                        bottomSheetDialogFragment.show(getSupportFragmentManager(),bottomSheetDialogFragment.getTag());
                        break;
                }
            }
        });
    }

    /**
     * Wires every view, creates the shared locations list and its adapter, and starts the
     * asynchronous map load.
     */
    private void initViews() {
        // Map View
        map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later; until then googleMapObject is null.
        map.getMapAsync(this);

        //toolbar
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        listView = (RelativeLayout) findViewById(R.id.list_view);
        border = (RelativeLayout) findViewById(R.id.border);
        listView.setVisibility(View.GONE);

        recyclerViewLocations = (RecyclerView) findViewById(R.id.recycler_view_locations);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewLocations.setLayoutManager(linearLayoutManager);
        recyclerViewLocations.setItemAnimator(new DefaultItemAnimator());
        // Fixed size tells the RecyclerView that content changes do not alter its own dimensions,
        // so it can skip re-measuring.
        recyclerViewLocations.setHasFixedSize(true);

        // The adapter keeps this same list, which is why the response handler clears and refills
        // it rather than replacing it.
        locations = new ArrayList<>();
        carWashLocationAdapter = new CarWashLocationAdapter(MapActivity.this, locations);
        recyclerViewLocations.setAdapter(carWashLocationAdapter);

        mapView = (RelativeLayout) findViewById(R.id.map_view);

        noLocations = (TextView) findViewById(R.id.no_locations);
        noLocations.setVisibility(View.GONE);

        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        floatingActionButton.setImageResource(R.drawable.list_view);
        floatingActionButton.setOnClickListener(listenersForTheScreen);

        recyclerViewLocations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scrolling down (dy > 0) hides the floating button and scrolling up (dy < 0)
                // shows it; each call is guarded by the current visibility so it runs only when
                // the state actually changes.
                if (dy > 0 && floatingActionButton.getVisibility() == View.VISIBLE) {
                    floatingActionButton.hide();
                } else if (dy < 0 && floatingActionButton.getVisibility() != View.VISIBLE) {
                    floatingActionButton.show();
                }
            }
        });

    }

    /**
     * Adds one marker per location, in list order, appending each to listOfMarker; the map is
     * cleared first so repeated calls do not stack pins.
     */
    private void makeMarkers() {

        googleMapObject.clear();


        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < locations.size(); i++) {
            LatLng latLng = new LatLng(Double.parseDouble(locations.get(i).getLatitude()), Double.parseDouble(locations.get(i).getLongitude()));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng)
                    .icon(getBitmapDescriptor(getResources().getDrawable(R.drawable.map_pin_primary_color))).anchor(0.5f, 0.5f);
            Marker marker = googleMapObject.addMarker(markerOptions);
            // The tag links each marker to its CarWashLocation, which onMarkerClick compares and
            // hands to the bottom sheet.
            marker.setTag(locations.get(i));
            listOfMarker.add(marker);
            builder.include(latLng);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Every later use of googleMapObject depends on this assignment having run.
        googleMapObject = map;

        googleMapObject.clear();
        // Any info-window click handler is removed, so tapping an info window does nothing.
        googleMapObject.setOnInfoWindowClickListener(null);
        googleMapObject.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMapObject.setOnMarkerClickListener(this);

        googleMapObject.getUiSettings().setCompassEnabled(false);
        googleMapObject.getUiSettings().setZoomControlsEnabled(false);
        googleMapObject.getUiSettings().setMapToolbarEnabled(false);

        // Registers this activity for camera events; onCameraIdle is what sends the locations
        // request after the camera settles.
        googleMapObject.setOnCameraChangeListener(this);
        googleMapObject.setOnCameraIdleListener(this);

    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap at its intrinsic size and wraps it as a marker
     * icon; if the bitmap cannot be allocated the error is logged and null is returned to the
     * caller.
     */
    private BitmapDescriptor getBitmapDescriptor(Drawable vectorDrawable) {
        try {
            Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bm);
        } catch (OutOfMemoryError e) {
            Log.e("DRB", e.toString());
        }
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Recolors every marker: the one whose tag equals the tapped marker's gets
        // map_pin_button_color, and all others revert to map_pin_primary_color, so only one pin is
        // highlighted at a time.
        for (int i = 0; i < listOfMarker.size(); i++){
            if (listOfMarker.get(i).getTag().equals(marker.getTag())){
                listOfMarker.get(i).setIcon(getBitmapDescriptor(getResources().getDrawable(R.drawable.map_pin_button_color)));
            }else {
                listOfMarker.get(i).setIcon(getBitmapDescriptor(getResources().getDrawable(R.drawable.map_pin_primary_color)));
            }
        }

        bottomSheetDialogFragment = new BottomSheetFragment();

        // The tag is the CarWashLocation that makeMarkers attached.
        CarWashLocation carWashLocation = (CarWashLocation) marker.getTag();

        Bundle bundle = new Bundle();
        bundle.putParcelable(IntentKeys.CAR_WASH_DETAIL.getKey(), carWashLocation);
        if (mLastLocation != null)
        {
            bundle.putString("lat", String.valueOf(mLastLocation.getLatitude()));
            bundle.putString("lng", String.valueOf(mLastLocation.getLongitude()));
        }
        else
        {
            bundle.putString("lat", "0.0");
            bundle.putString("lng", "0.0");
        }
        bottomSheetDialogFragment.setArguments(bundle);
        bottomSheetDialogFragment.show(getSupportFragmentManager(),bottomSheetDialogFragment.getTag());
        // Returning false lets the map also run its default marker behavior, moving the camera to
        // the marker and showing its info window.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is null while the permission request is still pending, so nothing connects
        // until it has been built.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //stop location updates when Activity is no longer active
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // A second disconnect on stop; any exception, including one from a client that was
            // never built, is logged rather than thrown.
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // only the first location fix moves the camera
        if (!locationChanged) {
            locationChanged = true;

            mLastLocation = location;

            //move map camera
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12);
            // setMyLocationEnabled throws SecurityException without location permission; returning
            // here keeps the stored fix but skips the camera move.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Registers the camera listeners again before animating, so the idle that follows the
            // move reaches onCameraIdle.
            googleMapObject.setOnCameraChangeListener(this);
            googleMapObject.setOnCameraIdleListener(this);
            googleMapObject.setMyLocationEnabled(true);
            // When this animation ends, onCameraIdle fires and sends the request with the stored
            // fix.
            googleMapObject.animateCamera(center);
        }
    }

    /**
     * Returns true when Play services are available; otherwise it shows Play services' own error
     * dialog and returns false.
     */
    private boolean servicesAvailable() {
        final int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (ConnectionResult.SUCCESS == resultCode) {

            return true;
        }
        else
        {
            Dialog errorDialog =
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            errorDialog.show();
            return false;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs on each successful connection, including every reconnect from onStart, so updates
        // are requested and a one-minute removal is scheduled each time.
        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            // The settings check is asynchronous and its result is not awaited, so location
            // updates are requested below whatever the outcome.
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        // Nothing extra is needed here because updates are requested after the
                        // settings check regardless of its result.
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().

                                status.startResolutionForResult(MapActivity.this, REQ_CODE_START_RES_FOR_RESULT);

                            } catch (IntentSender.SendIntentException e) {
                                Log.e("DRB", e.toString());
                            }
                            break;
                        // No dialog is possible in this case, so updates are left to whatever the
                        // device can deliver.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.

                            break;
                    }
                }
            });
            // Location updates are requested only when Play services are available.
            if (servicesAvailable()) {

                // The permission check is required before requestLocationUpdates, which fails with
                // SecurityException without either fine or coarse location.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Fixes are delivered to onLocationChanged on this activity.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

                //stop location updates call after one minute
                ScheduledExecutorService scheduledExecutorService =
                        Executors.newScheduledThreadPool(1);
                // The removal runs on the executor's own thread, 60000 ms after the updates start.
                // Each connection creates a new executor, shut down so that its thread ends once the
                // removal has run.
                scheduledExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor thread and stops updates for this activity, leaving
                        // mLastLocation as the first fix.
                        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, MapActivity.this);
                    }
                }, ONE_MIN, TimeUnit.MILLISECONDS);
                scheduledExecutorService.shutdown();

            }
        }catch (Exception e)
        {
            // Any exception from the settings check or the update request is printed and the
            // connection is otherwise left as it is.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the settings dialog only hides the progress bar; no request is sent from
        // here.
        if (requestCode == REQ_CODE_START_RES_FOR_RESULT && resultCode == RESULT_CANCELED) {
            CustomProgressBar.hideProgressBar();
        } else if (requestCode == REQ_CODE_START_RES_FOR_RESULT && resultCode == RESULT_OK) {
            // After the user accepts the settings change, a stored fix triggers the request at
            // once; without one the client connects again so onConnected can request updates.
            if (mLastLocation != null)
            {
                callGetCarWashLocationsAPI(mLastLocation);
            }
            else
            {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Nothing is handled here, so after a failed connection no updates arrive, mLastLocation stays
     * null and onCameraIdle never sends a request.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraIdle() {
        // Fires after every camera movement; it sends the request only when there is a connection,
        // none has started yet and a fix exists, and it shows the no-internet dialog on each idle
        // while offline.
        if (CheckInternet.isInternetOn(MapActivity.this)) {
            if (!isCallingAPI) {

                if (mLastLocation != null)
                {
                    callGetCarWashLocationsAPI(mLastLocation);
                }
            }
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }
}
