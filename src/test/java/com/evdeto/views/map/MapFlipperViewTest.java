/*
 * A Robolectric test of the old main screen's Map footer tab. It signs up, grants fine location,
 * opens MainActivity and switches to the map tab, capturing the GoogleMap through getMapAsync to
 * count markers against the branches MapFragmentTest.serverBranches reads from the server, keyed
 * by name. It then moves the device near one branch, asks for the closest, checks the details and
 * the dial intent, and finally searches the branch list and opens one result.
 */
package com.evdeto.views.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.evdeto.AppRunner;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.tabs.fragments.MapFragmentTest;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The old main screen's Map footer tab: MapFlipperView with MapGeneralView and MapSearchView. */
@RunWith(AppRunner.class)
public class MapFlipperViewTest {

    private MainActivity main;

    /** The page the map flipper shows now. */
    private View page() {
        // Relies on the main stack's current view being a ViewFlipper whose shown child is the map
        // tab's page.
        View flipper = ((StackFlipperView) main.findViewById(R.id.main_vsf)).getCurrentView();
        return ((ViewFlipper) flipper).getCurrentView();
    }

    private String shownAddress() {
        // Null while the details panel is hidden, so a hidden panel is told apart from an empty
        // address.
        View details = page().findViewById(R.id.ll1);
        return details.getVisibility() != View.VISIBLE ? null
                : ((TextView) details.findViewById(R.id.branch_desc_tv_address)).getText().toString();
    }

    private void click(int id) throws Exception {
        page().findViewById(id).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void theMapFooterTabFindsTheClosestBranchAndSearchesBranches() throws Exception {
        AppTestSupport.signUp("0591300003");
        // Granted before the activity is built, so the screen can ask for the device position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        AppTestSupport.settle();
        main.findViewById(R.id.footer_location).performClick();
        AppTestSupport.settle();
        Map<String, JSONObject> branches = MapFragmentTest.serverBranches();
        List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(maps::add);
        assertEquals(branches.size(), maps.get(0).getMarkers().size());

        JSONObject riverside = branches.get("Sahut Riverside");
        MapFragmentTest.placeDeviceNear(riverside);
        click(R.id.map_where_tv);
        // With the device placed near the riverside branch, the closest-branch action shows that
        // branch's address.
        assertEquals(riverside.getString("address"), shownAddress());
        // Showing the closest branch keeps every marker on the map.
        assertEquals(branches.size(), maps.get(0).getMarkers().size());
        click(R.id.branch_desc_call_iv);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call icon starts a dial intent for the shown branch's phone number.
        assertEquals("tel:" + riverside.getString("phoneNumber"), dial.getDataString());

        click(R.id.map_search_search_hint);
        ListView list = (ListView) page().findViewById(R.id.map_lv);
        // The search page starts listing every branch.
        assertEquals(branches.size(), list.getAdapter().getCount());
        ((SearchView) page().findViewById(R.id.map_search_searchbar)).setQuery("Air", false);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        AppTestSupport.settle();
        assertEquals(branches.get("Sahut Airport").getString("address"), shownAddress());
    }
}
