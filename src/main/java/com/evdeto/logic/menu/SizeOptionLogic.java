/*
 * Singleton pricing and validation logic for size options, reached through getInstance. isApproved
 * always reports one OK result, getPrice prefers an inner-menu-specific price over the option's
 * base price, and fixData leaves the data as it is.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogic;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.PosMenuSpecificPrice;
import com.evdeto.model.order.SizeOption;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SizeOptionLogic implements ILogic<SizeOption> {

	private static SizeOptionLogic instance = null;

	/**
	 * The instance is created lazily on the first call and then reused by every later call.
	 */
	public static SizeOptionLogic getInstance() {
		if (instance == null)
			instance = new SizeOptionLogic();
		return instance;
	}

	protected SizeOptionLogic() {
	}

	@Override
	public ArrayList<LogicValidation> isApproved(SizeOption data,
			List<Branch> branches, ConcurrentHashMap<String, MenuItem> items) {
		// The data, branches and items arguments are not read; the result is always a one-element
		// list holding an OK status with a null first argument.
		ArrayList<LogicValidation> ret = new ArrayList<LogicValidation>();
		ret.add(new LogicValidation(null, ILogicStatus.OK));
		return ret;
	}

	@Override
	public Double getPrice(SizeOption data, String innerMenuId,
			boolean ignoreIsInclude) {
		// Starts at 0.0, so an option with no matching specific price and a null base price costs
		// 0.0.
		Double price = 0.0;
		boolean innerMenuPrice = false;

		if (data.getPosInnerMenuSpecificPrices() != null
				&& data.getPosInnerMenuSpecificPrices().size() > 0
				&& innerMenuId != null) {
			// The loop does not break, so if several entries share innerMenuId the last one wins;
			// for entries ("a", 5.0) and ("b", 7.0) with innerMenuId "b", the result is 7.0.
			for (PosMenuSpecificPrice pmsp : data
					.getPosInnerMenuSpecificPrices()) {
				if (pmsp.getPosInnerMenuId().equals(innerMenuId)) {
					price = pmsp.getPrice();
					innerMenuPrice = true;
				}
			}
		}
		// The base price is used only when no specific entry matched.
		if (!innerMenuPrice && data.getPrice() != null)
			price = data.getPrice();
		return price;
	}

	@Override
	public void fixData(SizeOption data) {
	}

	@Override
	public boolean isPriceChangeForBranch(SizeOption data) {
		// Returns true for any non-null list, including an empty one.
		return data.getPosInnerMenuSpecificPrices() != null ? true : false;
	}
}
