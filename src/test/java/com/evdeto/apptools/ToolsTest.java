/*
 * Checks the Tools helpers on models parsed from JSON: finding the closest branch from the
 * location manager's last known fix, filling distances into branches and charities, the per-branch
 * ordering radius, and a prepaid card's remaining credit, currency symbol and required load. Each
 * test parses its own branch list and builds its locations with at, so distances written into the
 * models by one call are read back by the asserts that follow it. The card test also stores its
 * card in the app's general data, which the no-argument getCurrency reads.
 */
package com.evdeto.apptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.evdeto.AppRunner;
import com.evdeto.backend.NetworkTools;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.model.Branch;
import com.evdeto.model.Charity;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.Price;
import com.evdeto.whitelabel.AppWrapper;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Tools rules the jobs rest on: branches and distances, ordering radius, card amounts and currency. */
@RunWith(AppRunner.class)
public class ToolsTest {

	// the stand-in server's Springfield branches; br3 (the airport) is about 5.8 km north of br1
	private static final String BRANCHES = "[{'id':'br1','latitude':39.7990,'longitude':-89.6440,'radiusInMeters':300},"
			+ "{'id':'br2','latitude':39.7817,'longitude':-89.6501,'radiusInMeters':300},"
			+ "{'id':'br3','latitude':39.8441,'longitude':-89.6779},{'id':'br9'}]";

	/**
	 * The JSON constants use single quotes to stay readable inside Java strings; they become
	 * double quotes before parsing, the form the app's JSON parser reads.
	 */
	private static <T> List<T> parse(String json, Class<T> type) {
		return NetworkTools.Json.getArrayFromJson(json.replace('\'', '"'), type);
	}

	/**
	 * Builds a GPS fix at the given coordinates, stamped with the current time; every other
	 * Location field keeps its default.
	 */
	private static Location at(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void theClosestBranchIsFoundFromTheLastKnownLocation() throws Exception {
		// The first call comes before any permission is granted or any fix is set, so
		// getClosestBranch is expected to throw BranchLocationNullException rather than return a
		// branch or null.
		Context context = AppWrapper.getAppWrapper();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<Branch> branches = parse(BRANCHES, Branch.class);
		try {
			Tools.getClosestBranch(context, null, lm, branches);
			fail("no location yet");
		} catch (BranchLocationNullException expected) {
		}
		// The fix is 0.0013° of latitude (about 145 m) north of br2, so br2 is closest and lies
		// under 200 m away.
		shadowOf(AppWrapper.getAppWrapper()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.7830, -89.6500)); // beside br2
		// getClosestBranch also writes each branch's distance into the given list: br1 is about
		// 1.78 km south and 0.51 km east of the fix, about 1.85 km, and br9, with no coordinates,
		// keeps a null distance instead of failing the call.
		Branch closest = Tools.getClosestBranch(context, null, lm, branches);
		assertEquals("br2", closest.getId());
		assertTrue(closest.getDistanceToBranch() < 200);
		assertEquals(1900, branches.get(0).getDistanceToBranch(), 150);
		assertNull("a branch without coordinates is skipped", branches.get(3).getDistanceToBranch());
		// The first branch returned for the ids br3 and x is expected to equal the branch
		// getBranchFromList finds for br3.
		assertEquals(Tools.getBranchFromList("br3", branches), Tools.getBranchesFromIdList(branches, Arrays.asList("br3", "x")).get(0));

		// Only the first three branches are passed because br9 has no coordinates; from br1's own
		// position br3 is 0.0451° north (about 5.0 km) and 0.0339° west (about 2.9 km), about 5.8
		// km in all.
		Tools.fillDistanceToBranches(context, branches.subList(0, 3), at(39.7990, -89.6440));
		assertEquals(0, branches.get(0).getDistanceToBranch(), 1);
		assertEquals(5800, branches.get(2).getDistanceToBranch(), 300);
		// With br9 in the list this call, unlike getClosestBranch, is expected to throw instead of
		// skipping it.
		try {
			Tools.fillDistanceToBranches(context, branches, at(39.7990, -89.6440));
			fail("br9 has no coordinates");
		} catch (BranchLocationNullException expected) {
		}
		// A charity 0.001° of longitude west of the fix is 0.001 × 111 km × cos 39.8°, about 85 m
		// away; the empty charity has no coordinates and keeps a null distance without throwing.
		List<Charity> charities = parse("[{'latitude':39.7990,'longitude':-89.6450},{}]", Charity.class);
		Tools.fillDistanceToCharity(context, charities, at(39.7990, -89.6440));
		assertEquals(85, charities.get(0).getDistanceToUser(), 5);
		assertNull(charities.get(1).getDistanceToUser());
	}

	@Test
	public void aBranchTakesOrdersOnlyWithinItsRadius() throws Exception {
		Context context = AppWrapper.getAppWrapper();
		List<Branch> branches = parse(BRANCHES, Branch.class);
		// br1's radius is 300 m: 0.0009° of latitude is about 100 m and inside it, 0.0040° is
		// about 445 m and outside it; br3 has no radius and is expected to accept an order from
		// any distance.
		assertTrue(Tools.isBranchIsValidToOrder(context, branches.get(0), at(39.7999, -89.6440))); // 100 m away
		assertFalse(Tools.isBranchIsValidToOrder(context, branches.get(0), at(39.8030, -89.6440))); // 450 m away
		assertTrue("no radius: anywhere", Tools.isBranchIsValidToOrder(context, branches.get(2), at(39.7990, -89.6440)));
		try {
			Tools.isBranchIsValidToOrder(context, branches.get(3), at(39.7990, -89.6440));
			fail("a branch without coordinates");
		} catch (BranchLocationNullException expected) {
		}
	}

	/** The stand-in server's card: pay 45 dollars (currency 1), get 50. */
	private static OpenChargeCardInstance card(double loaded, double used) {
		// The doubles are concatenated straight into the JSON, so 50 is written as 50.0 and 12.5
		// as 12.5.
		return NetworkTools.Json.getObjectFromJson(("{'loadedAmount':" + loaded + ",'usedAmount':" + used + ",'chargeCard':"
				+ "{'price':{'amount':45,'currency':1},'cardAmount':{'amount':50,'currency':1}}}").replace('\'', '"'),
				OpenChargeCardInstance.class);
	}

	@Test
	public void theCardTellsItsCurrencyWhatIsLeftAndWhatToLoad() {
		OpenChargeCardInstance card = card(50, 12.5);
		// What is left is loaded minus used, 50 − 12.5 = 37.5, and a null card has 0 left.
		assertEquals(37.5, Tools.getLeftAmountFromCard(card), 1e-9);
		assertEquals(0, Tools.getLeftAmountFromCard(null), 1e-9);
		assertEquals("$", Tools.getCurrency(card));
		// Without a card the currency falls back to the app's default symbol, not the dollar sign
		// of currency 1.
		assertEquals("\u20aa", Tools.getCurrency((OpenChargeCardInstance) null));
		// The no-argument getCurrency is expected to read the card stored here in the app's
		// general data.
		AppWrapper.getAppWrapper().getGeneralAppData().setOpenChargeCardInstance(card);
		assertEquals("the app's currency is its card's", "$", Tools.getCurrency());

		// 17.5 of credit missing at 45 for 50: pay 15.75, rounded up to 16 dollars
		Price load = Tools.calcRequiredLoadAmountFromCard(card, 17.5);
		assertEquals(16, load.getAmount(), 1e-6);
		assertEquals(1, load.getCurrency());
		// 20 missing costs 20 × 45 / 50 = 18 exactly, so rounding changes nothing.
		assertEquals(18, Tools.calcRequiredLoadAmountFromCard(card, 20).getAmount(), 1e-6);
		// Without a card the ratio is 1, so 17.5 is rounded up to 18.
		assertEquals("without a card credit costs its face value", 18, Tools.calcRequiredLoadAmountFromCard(null, 17.5).getAmount(), 1e-6);
		// Both amounts appear without decimals, each behind the card's currency symbol.
		assertEquals("Pay $45, get $50", Tools.getBuyCreditTextFromCard(card));
	}
}
