/*
 * Tests the map tab of HomeActivity under TabManagerConfiguration. openMapTab grants the
 * fine-location permission, goes from the launcher to the main screen, selects the map tab by the
 * index TabManager gives, keeps its MapFragment and waits for the branch list's adapter. Markers,
 * list rows and the details panel are compared with the server's branches of the app's business
 * id, which serverBranches reads. placeDeviceNear gives the location manager a last known GPS fix,
 * so the location button can select the branch nearest to it. The tests cover selecting a branch,
 * calling it, navigating to it, searching, tapping a row or marker, and the order in which back
 * steps undo these.
 */
package com.evdeto.views.tabs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.sahut.MainActivity;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.views.tabs.manager.TabManagerConfiguration;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class MapFragmentTest {

    private HomeActivity home;
    private MapFragment tab;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useTabConfiguration(TabManagerConfiguration.class);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.useTabConfiguration(null);
    }

    /** Signs up, starts the app at its launcher and opens the MAP tab of the main screen. */
    private void openMapTab(String phone) throws Exception {
        AppTestSupport.signUp(phone);
        // The permission is granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The tab is found by its type, so the test holds however the configuration orders its
        // tabs.
        int index = TabManager.getInstance().getIndexForTabType(TabType.MAP);
        ((TabLayout) home.findViewById(R.id.home_tabs_bottom)).getTabAt(index).select();
        // tab stays null if no MapFragment is found; if there are several, the last one found is
        // kept.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment) tab = (MapFragment) f;
        }
        AppTestSupport.waitFor("the branches", () -> list().getAdapter() != null);
    }

    private GoogleMap map() {
        List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentByTag("mapFragment")).getMapAsync(maps::add);
        return maps.get(0);
    }

    private ListView list() {
        return (ListView) tab.getView().findViewById(R.id.fragment_map_tab_lv);
    }

    private EditText search() {
        return (EditText) tab.getView().findViewById(R.id.fragment_map_tab_sv);
    }

    /** The address the details panel shows, or null while it is hidden. */
    private String shownAddress() {
        // The panel counts as hidden whenever it is not VISIBLE, so both GONE and INVISIBLE give
        // null.
        View details = tab.getView().findViewById(R.id.ll1);
        return details.getVisibility() != View.VISIBLE ? null
                : ((TextView) details.findViewById(R.id.branch_desc_tv_address)).getText().toString();
    }

    /** The server's branches of this business by name. */
    public static Map<String, JSONObject> serverBranches() throws Exception {
        // The Gson data is copied into org.json through its string form. Only branches whose
        // businessId matches the business_id resource are kept, and a later branch with a name
        // already seen replaces the earlier one.
        JSONArray all = new JSONObject(AppTestSupport.server().data().toString()).getJSONArray("branches");
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.getString("businessId").equals(RuntimeEnvironment.getApplication().getString(R.string.business_id))) {
                byName.put(b.getString("name"), b);
            }
        }
        return byName;
    }

    /** Gives the device a GPS fix a few hundred metres from the branch. */
    public static void placeDeviceNear(JSONObject branch) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // An offset of 0.002 degrees in latitude is about 222 m (one degree is about 111 km). The
        // longitude offset adds a smaller east-west distance that depends on the latitude.
        here.setLatitude(branch.getDouble("latitude") + 0.002);
        here.setLongitude(branch.getDouble("longitude") - 0.002);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is only stored as the last known location with GPS enabled; no location update
        // is sent, so the app must read it when asked.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private void click(int id) throws Exception {
        tab.getView().findViewById(id).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void theClosestBranchIsSelectedAndCanBeCalledAndNavigatedTo() throws Exception {
        openMapTab("0591300001");
        Map<String, JSONObject> branches = serverBranches();
        List<Marker> markers = map().getMarkers();
        // There must be one marker per branch; each marker's title is the branch name, and its
        // position must match to within 1e-9 degrees.
        assertEquals(branches.size(), markers.size());
        for (Marker m : markers) {
            JSONObject b = branches.get(m.getTitle());
            assertEquals(b.getDouble("latitude"), m.getPosition().latitude, 1e-9);
            assertEquals(b.getDouble("longitude"), m.getPosition().longitude, 1e-9);
        }

        // no location on the device yet: nothing is selected
        click(R.id.fragment_map_tab_location);
        assertNull(shownAddress());

        JSONObject airport = branches.get("Sahut Airport");
        placeDeviceNear(airport);
        // With the fix now in place the button must select the nearby branch, fill the details
        // panel and move the camera to it.
        click(R.id.fragment_map_tab_location);
        assertEquals(airport.getString("address"), shownAddress());
        assertEquals(airport.getDouble("latitude"), map().getLastCameraUpdate().target.latitude, 1e-9);
        // Selecting a branch must leave every marker on the map.
        assertEquals(branches.size(), map().getMarkers().size());

        click(R.id.branch_desc_call_title);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries a tel: URI built from the branch's phoneNumber.
        assertEquals("tel:" + airport.getString("phoneNumber"), dial.getDataString());
        click(R.id.branch_desc_nav_iv);
        Intent nav = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The expected geo URI puts the coordinates in the q parameter, in the string form Java
        // gives a double.
        assertEquals("geo:0,0?q=" + airport.getDouble("latitude") + "," + airport.getDouble("longitude"),
                nav.getDataString());

        // The first back only hides the details panel; the screen stays open.
        home.onBackPressed();
        AppTestSupport.settle();
        assertNull(shownAddress());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aSearchNarrowsTheListAndARowOrAMarkerSelectsTheBranch() throws Exception {
        openMapTab("0591300002");
        Map<String, JSONObject> branches = serverBranches();
        // Focusing the search field shows the list with every branch.
        search().requestFocus();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(branches.size(), list().getAdapter().getCount());

        search().setText("River");
        AppTestSupport.settle();
        // "River" must narrow the list to a single row. Tapping it fills the search field with
        // that branch's full name and shows its address.
        assertEquals(1, list().getAdapter().getCount());
        shadowOf(list()).performItemClick(0);
        AppTestSupport.settle();
        assertEquals(branches.get("Sahut Riverside").getString("address"), shownAddress());
        assertEquals("Sahut Riverside", search().getText().toString());

        for (Marker m : map().getMarkers()) {
            // clickMarker must report the click as handled, and that marker's branch is then
            // shown.
            if (m.getTitle().equals("Sahut Downtown")) assertTrue(map().clickMarker(m));
        }
        AppTestSupport.settle();
        assertEquals(branches.get("Sahut Downtown").getString("address"), shownAddress());

        // back clears the selection, then hides the list, then leaves
        home.onBackPressed();
        AppTestSupport.settle();
        assertNull(shownAddress());
        // The field is focused again so that the list is showing before the second back.
        search().requestFocus();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, list().getVisibility());
        home.onBackPressed();
        AppTestSupport.settle();
        // The list is hidden as INVISIBLE, not GONE, and only the third back finishes the screen.
        assertEquals(View.INVISIBLE, list().getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
