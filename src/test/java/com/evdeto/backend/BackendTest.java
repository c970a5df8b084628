/*
 * Calls the backend classes against the server the test runner starts and compares the parsed
 * models with the raw JSON that server holds, read through AppTestSupport.server().data(). The
 * first test signs a user up, loads branches and menus, then runs the menu logic on the latte's
 * order data from that same server. The others check that a 404 reply surfaces as ServerException
 * and that the session id stored in preferences decides whether a call is refused.
 */
package com.evdeto.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdeto.AppRunner;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.logic.menu.MenuItemOrderDataLogic;
import com.evdeto.logic.menu.MenuItemServingOptionLogic;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.SelectedMenuItemServingOption;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Backend calls answered by the stand-in server: parsed models, server errors, a refused session. */
@RunWith(AppRunner.class)
public class BackendTest {

	@Test
	public void theServersBranchesAndMenuAreParsedIntoTheModel() throws Exception {
		// Signing up stores a session for the calls that follow; business b1 is expected to have
		// three branches.
		String userId = AppTestSupport.signUp("0543400001");
		List<Branch> branches = BusinessBackend.getBranchesForUser("b1", userId);
		assertEquals(3, branches.size());
		// The open flag depends on the current local hour, so the expectation is rebuilt from each
		// row's hours rather than fixed: for example with opensAt 7 and closesAt 22, hour 22
		// already counts as closed.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (Branch b : branches) {
			// Scans the server's raw branch rows for the one with this branch's id, so each model
			// field is checked against what was sent.
			JsonObject row = null;
			for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("branches")) {
				if (e.getAsJsonObject().get("id").getAsString().equals(b.getId())) row = e.getAsJsonObject();
			}
			assertEquals(row.get("name").getAsString(), b.getName());
			assertEquals(row.get("latitude").getAsDouble(), b.getLatitude(), 1e-9);
			assertEquals(row.get("radiusInMeters").getAsDouble(), b.getRadiusInMeters(), 1e-9);
			assertEquals(row.get("innerPosMenuId").getAsString(), b.getInnerPosMenuId());
			assertEquals("open by the branch's hours", hour >= row.get("opensAt").getAsInt() && hour < row.get("closesAt").getAsInt(), b.getIsOpen());
		}

		ArrayList<MenuItem> all = MenuBackend.getItemsForMenuCategory("cat-sandwiches");
		ArrayList<MenuItem> atAirport = MenuBackend.getItemsForMenuCategoryForBranch("cat-sandwiches", "br3");
		// The airport lists one item fewer because the Veggie Wrap, second in the full list, names
		// br3 among its unavailable branches.
		assertEquals(all.size() - 1, atAirport.size());
		assertTrue(all.get(1).getUnavailableInBranches().contains("br3"));
		assertEquals("Veggie Wrap", all.get(1).getName());

		// the latte's order data, priced with the airport's inner-menu prices
		MenuItemOrderData latte = OrderBackend.loadMenuItemOrderDataForMenuItemIdUserAndBranch("mi-latte", "br3");
		// The order data does not fix its price by the branch it was loaded for: the same latte
		// costs 3.5 under pm-main and 4.4 under br3's pm-airport.
		String airportMenu = OrderBackend.getPosInnerMenuIdForBranch("br3");
		assertEquals("pm-airport", airportMenu);
		assertEquals(3.5, MenuItemOrderDataLogic.getInstance().getPrice(latte, "pm-main", false), 1e-9);
		assertEquals(4.4, MenuItemOrderDataLogic.getInstance().getPrice(latte, airportMenu, false), 1e-9);
		// the milk must be chosen: the item fails under its own id
		List<LogicValidation> result = MenuItemOrderDataLogic.getInstance().isApproved(latte, branches, null);
		// The first validation entry carries the latte's own id, not a component id.
		assertEquals(ILogicStatus.NOT_ENOUGH_OPTION_MARKED, result.get(0).getStatus());
		assertEquals("mi-latte", result.get(0).getItemId());
		// Adding oat to the first component's chosen list in place meets its minimum and adds 0.6,
		// so the airport price becomes 5.0.
		latte.getOrderItemComponents().get(0).getChosenOrderItemComponentOptions().add("opt-oat");
		assertTrue(LogicValidation.isAllOk(MenuItemOrderDataLogic.getInstance().isApproved(latte, branches, null)));
		assertEquals(4.4 + 0.6, MenuItemOrderDataLogic.getInstance().getPrice(latte, airportMenu, false), 1e-9);

		// a selection the item does not offer is repaired: first serving option, last priced size
		SelectedMenuItemServingOption selected = latte.getMenuItemServingOptions().getSelectedServingOption();
		// selected is the object held by the serving options themselves, so after fixData the
		// repaired ids are read back through it.
		selected.setSelectedServingOptionId("no-such-option");
		selected.setSelectedMenuSizeId("sz-xl");
		MenuItemServingOptionLogic.getInstance().fixData(latte.getMenuItemServingOptions());
		assertEquals(latte.getMenuItemServingOptions().getServingOptions().get(0).getServingOptionId(), selected.getSelectedServingOptionId());
		assertEquals("sz-l", selected.getSelectedMenuSizeId());
	}

	@Test
	public void aServerErrorBecomesServerException() throws Exception {
		// Both lookups use ids the server has no data for; its 404 is expected to surface as
		// ServerException, not as a null result.
		try {
			BusinessBackend.getBranch("no-such-branch");
			fail("the server answers 404");
		} catch (ServerException expected) {
		}
		try {
			OrderBackend.getOrder("no-such-order", "u0");
			fail("the server answers 404");
		} catch (ServerException expected) {
		}
	}

	@Test
	public void aSessionTheServerDoesNotKnowIsRefused() throws Exception {
		// The session id is read from preferences, so storing one the server does not know makes
		// the branches call throw UserSessionNotValidException.
		AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_session_id, "no-such-session");
		try {
			BusinessBackend.getBranchesForUser("b1", "u0");
			fail("the server refuses the session");
		} catch (UserSessionNotValidException expected) {
		}
		// checkServer is expected to succeed while the unknown session is still stored.
		assertTrue("the server check goes without the session", NetworkTools.checkServer());
		// With an empty session id the same branches call is accepted and returns branches.
		AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_session_id, "");
		assertFalse(BusinessBackend.getBranchesForUser("b1", "u0").isEmpty());
	}
}
