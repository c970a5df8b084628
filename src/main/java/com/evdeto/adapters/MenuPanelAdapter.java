/*
 * Supplies an expandable list in which each group is a menu category and each child is one of that
 * category's rated menu items, with categories gathered into sections whose menu title is pinned
 * while scrolling. The constructor takes parallel lookups: the ordered category list, items per
 * category id, the section of each category id, the first group position of each section, and the
 * menus indexed by section. Each category holds a rate mode that decides whether its children show
 * prices or thumbs-up and thumbs-down buttons. The header toggle and collapsing a group change
 * that mode, and thumb clicks send the new rating through MenuProvider. setElv must be called
 * before rows are built, because child rows and every group header after group 0 read the list's
 * animation and resources.
 */
package com.evdeto.adapters;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.MenuListView;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItemRate;
import com.evdeto.provider.MenuProvider;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the list's data adapter, its scroll listener and the pinned-header adapter of
 * MenuListView, so all three callbacks share the same category and section lookups.
 */
public class MenuPanelAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener, MenuListView.PinnedHeaderAdapter {
	private static String TAG = MenuPanelAdapter.class.getSimpleName();

	/**
	 * Used to inflate rows, resolve colors and strings with its theme, and as the context passed
	 * to the rating request.
	 */
	private BaseActivityAnalytics _context;
	/**
	 * Starts at -1; only stored and returned through its getter and setter.
	 */
	private int lastExpandIdx = -1;
	/**
	 * Gives the group order; a group position indexes straight into this list.
	 */
	private ArrayList<MenuCategory> _categories;

	/**
	 * Read here only for logging in getChildView.
	 */
	protected String mCurrentCategoryId = ""; // default
	/**
	 * Stays null until setElv is called; getChildView and onGroupCollapsed dereference it
	 * directly.
	 */
	private ExpandableListView elv = null;

	/**
	 * Public so callers can switch it; while true, each bound child row gets the staggered slide
	 * animation.
	 */
	public boolean duringExpandable = false;

	/**
	 * Keyed by category id; a category with no entry has zero children.
	 */
	private HashMap<String, ArrayList<MenuItemRate>> _categoriesIdToItems;
	/**
	 * Maps a category id to its section index, which also indexes _listMenuRoot.
	 */
	private HashMap<String, Integer> _headerToSection;
	/**
	 * Maps a section index to the group position of its first category; a missing key means no
	 * such section.
	 */
	private HashMap<Integer, Integer> _sectionToPosition;
	private ArrayList<Menu> _listMenuRoot;

	public ArrayList<Menu> getMenus() {
		return _listMenuRoot;
	}

	public MenuPanelAdapter(BaseActivityAnalytics context, ArrayList<MenuCategory> categories,
			HashMap<String, ArrayList<MenuItemRate>> categoriesIdToItems, HashMap<String, Integer> headerToSections, HashMap<Integer, Integer> sectionsToPostions,
			ArrayList<Menu> menus) {
		this._context = context;
		_categories = categories;
		_categoriesIdToItems = categoriesIdToItems;
		_headerToSection = headerToSections;
		_sectionToPosition = sectionsToPostions;
		_listMenuRoot = menus;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Tools.Log("getChild", "groupPosition:" + groupPosition + " childPosition:" + childPosition);
		String id = "";
		if (_categories.size() > groupPosition) {
			id = _categories.get(groupPosition).getId();
		} else {
			id = _categories.get(_categories.size() - 1).getId();
		}

		return _categoriesIdToItems.get(id).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Tools.Log("getChildView", "groupPosition:" + groupPosition + " childPosition:" + childPosition);
		// Forces the list's layout animation to 1000 ms on every bind; the layout transition
		// durations below are only logged.
		LayoutAnimationController lac = elv.getLayoutAnimation();
		if (lac != null) {
			lac.getAnimation().setDuration(1000);
			Tools.Log("LayoutAnimationController", "getAnimation getDuration:" + lac.getAnimation().getDuration());
		}
		LayoutTransition lt = parent.getLayoutTransition();
		if (lt != null) {
			Tools.Log("LayoutTransition", "Duration APPEARING:" + lt.getDuration(LayoutTransition.APPEARING));
			Tools.Log("LayoutTransition", "Duration CHANGE_APPEARING:" + lt.getDuration(LayoutTransition.CHANGE_APPEARING));
			Tools.Log("LayoutTransition", "Duration CHANGE_DISAPPEARING:" + lt.getDuration(LayoutTransition.CHANGE_DISAPPEARING));
			 Tools.Log("LayoutTransition", "Duration DISAPPEARING:" + lt.getDuration(LayoutTransition.DISAPPEARING));
		}
		final String childText = getStringChild(groupPosition, childPosition);
		Tools.Log("getChildView", "childText:" + childText);
		Tools.Log("convertView", "mCurrentCategoryId:" + mCurrentCategoryId);

		// A recycled row is reused as is, so every visibility, color and text below is set on both
		// sides of each branch to clear the previous item's state.
		if (convertView == null) {
			convertView = infalInflater.inflate(R.layout.menu2_item_panel, parent, false);
		}

		TextViewFont txtName = (TextViewFont) convertView.findViewById(R.id.menu2_item_panel_tv_name);
		// Tags the row with the item's id so click handlers elsewhere can identify it.
		convertView.setTag(((MenuItemRate) getChild(groupPosition, childPosition)).getId());

		txtName.setTextWithCD(childText);

		// From API 23 the color is resolved against the activity theme; older versions use the
		// untheme'd lookup.
		if (Build.VERSION.SDK_INT >= 23) {
			txtName.setTextColor(_context.getResources().getColor(R.color.MenuItemTitle, _context.getTheme()));
		} else {
			txtName.setTextColor(_context.getResources().getColor(R.color.MenuItemTitle));
		}
		// Text direction comes from the language of the menu that owns this category's section.
		txtName.setTextDirection(getMenuForPosition(groupPosition).getLanguage());
		// content direction 1 means right-to-left text, so the row is mirrored
		boolean rotateAll = txtName.getmContentDirection() == 1;
		int rotation = 0;
		if (rotateAll) {
			rotation = 180;
		}
		TextViewFont txtDetails = (TextViewFont) convertView.findViewById(R.id.menu2_item_panel_tv_details);
		String desc = ((MenuItemRate) getChild(groupPosition, childPosition)).getMenuItem().getDescription();
		// An empty description hides the details line entirely so it takes no space.
		if (Tools.isStringEmpty(desc)) {
			txtDetails.setVisibility(View.GONE);
		} else {
			txtDetails.setVisibility(View.VISIBLE);
			txtDetails.setTextWithCD(desc);
			if (Build.VERSION.SDK_INT >= 23) {
				txtDetails.setTextColor(_context.getResources().getColor(R.color.MenuItemContent, _context.getTheme()));
			} else {
				txtDetails.setTextColor(_context.getResources().getColor(R.color.MenuItemContent));
			}
		}

		MenuCategory mc = (MenuCategory) getGroup(groupPosition);
		MenuItemRate mi = (MenuItemRate) getChild(groupPosition, childPosition);

		// The rate mode is stored per category, so all children of one group show the same mode.
		boolean rateIsActive = mc.isRateIsActive();
		TextView amount = (TextView) convertView.findViewById(R.id.menu2_item_panel_tv_amount);
		TextView amountTa = (TextView) convertView.findViewById(R.id.menu2_item_panel_tv_amount_ta);
		View thumbs = convertView.findViewById(R.id.menu2_item_panel_thumbs);

		// Rate mode hides both price columns and the block under them and shows the thumb buttons
		// instead.
		if (rateIsActive) {
			amount.setVisibility(View.GONE);
			amountTa.setVisibility(View.GONE);
			thumbs.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.menu2_item_panel_ll_to_hide).setVisibility(View.GONE);
			ImageView ivUp = (ImageView) convertView.findViewById(R.id.menu2_item_panel_thumbup);
			ImageView ivDown = (ImageView) convertView.findViewById(R.id.menu2_item_panel_thumbdown);
			// Both thumbs start neutral; the switch below tints only the one that matches the
			// stored rate.
			if (Build.VERSION.SDK_INT >= 23) {
				ivUp.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateFilter, _context.getTheme()));
				ivDown.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateFilter, _context.getTheme()));
			} else {
				ivUp.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateFilter));
				ivDown.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateFilter));
			}
			ivUp.setTag(mi);
			ivDown.setTag(mi);
			// Each listener gets both image views and the item, so one click can reset both tints
			// and then highlight the new choice.
			ivUp.setOnClickListener(new LikeDislikeClick(1, new InfoForLike(ivUp, ivDown, mi)));
			ivDown.setOnClickListener(new LikeDislikeClick(-1, new InfoForLike(ivUp, ivDown, mi)));
			// A rate of 1 tints thumbs-up, -1 tints thumbs-down, and any other value leaves both
			// neutral.
			switch (mi.getRate()) {
			case 1:
				if (Build.VERSION.SDK_INT >= 23) {
					ivUp.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateUp, _context.getTheme()));
				} else {
					ivUp.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateUp));
				}
				break;
			case -1:
				if (Build.VERSION.SDK_INT >= 23) {
					ivDown.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateDown, _context.getTheme()));
				} else {
					ivDown.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateDown));
				}
				break;
			default:
				break;
			}
		} else {
			// Price mode shows the sit-in and take-away prices of the item.
			convertView.findViewById(R.id.menu2_item_panel_ll_to_hide).setVisibility(View.VISIBLE);
			thumbs.setVisibility(View.GONE);
			amount.setVisibility(View.VISIBLE);
			amountTa.setVisibility(View.VISIBLE);
			amount.setText(((MenuItemRate) getChild(groupPosition, childPosition)).getMenuItem().getPrice());
			amountTa.setText(((MenuItemRate) getChild(groupPosition, childPosition)).getMenuItem().getTakeAwayPrice());
		}

		// Relative to the row's own size, X stays at one width while Y moves from one height above
		// to one height below.
		TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		// Duration grows with the child index: with a 100 ms resource, child 0 takes 100 ms and
		// child 2 takes 300 ms, so rows arrive one after another.
		ta.setDuration((childPosition + 1) * convertView.getResources().getInteger(R.integer.time_to_expand_menu_item_ms));
		// A rotation of 180 mirrors the content block; the text and amount views get the same
		// rotation so that, where they sit inside it, their text is turned back to read normally.
		convertView.findViewById(R.id.ll_to_flip_fot_content).setRotationY(rotation);
		txtName.setRotationY(rotation);
		txtDetails.setRotationY(rotation);
		amount.setRotationY(rotation);
		amountTa.setRotationY(rotation);
		if (duringExpandable) {
			convertView.setAnimation(ta);
		}
		convertView.findViewById(R.id.menu2_item_panel_bottom_line).setVisibility(View.VISIBLE);
		// The last child's bottom line takes the header-line color to close the group; other
		// children get a grey separator.
		if (isLastChild) {
			if (Build.VERSION.SDK_INT >= 23) {
				convertView.findViewById(R.id.menu2_item_panel_bottom_line).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine, _context.getTheme()));
			} else {
				convertView.findViewById(R.id.menu2_item_panel_bottom_line).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
			}
		} else {
			if (Build.VERSION.SDK_INT >= 23) {
				convertView.findViewById(R.id.menu2_item_panel_bottom_line).setBackgroundColor(getElv().getResources().getColor(R.color.Grey, _context.getTheme()));
			} else {
				convertView.findViewById(R.id.menu2_item_panel_bottom_line).setBackgroundColor(getElv().getResources().getColor(R.color.Grey));
			}
		}
		return convertView;
	}

	/**
	 * Bundles both thumb views with the item they rate so a click handler can update the item and
	 * recolor both buttons.
	 */
	class InfoForLike {
		private ImageView ivLike;
		private ImageView ivDislike;
		private MenuItemRate menuItemRate;

		public InfoForLike(ImageView ivLike, ImageView ivDislike, MenuItemRate menuItemRate) {
			setIvLike(ivLike);
			setIvDislike(ivDislike);
			setMenuItemRate(menuItemRate);
		}

		public ImageView getIvLike() {
			return ivLike;
		}

		public void setIvLike(ImageView ivLike) {
			this.ivLike = ivLike;
		}

		public ImageView getIvDislike() {
			return ivDislike;
		}

		public void setIvDislike(ImageView ivDislike) {
			this.ivDislike = ivDislike;
		}

		public MenuItemRate getMenuItemRate() {
			return menuItemRate;
		}

		public void setMenuItemRate(MenuItemRate menuItemRate) {
			this.menuItemRate = menuItemRate;
		}
	}

	/**
	 * Click handler for one thumb button; clickedValue is 1 for thumbs-up and -1 for thumbs-down.
	 */
	class LikeDislikeClick implements View.OnClickListener {
		private InfoForLike likeInfo;
		private static final int LIKE = 1;
		private static final int DISLIKE = -1;
		private static final int UNRATED = 0;

		private int clickedValue;

		public LikeDislikeClick(int like, InfoForLike infoForLike) {
			clickedValue = like;
			likeInfo = infoForLike;

		}

		@Override
		public void onClick(View v) {
			MenuItemRate mi = likeInfo.getMenuItemRate();
			likeInfo.getIvDislike().setColorFilter(v.getResources().getColor(R.color.MenuItemRateFilter));
			likeInfo.getIvLike().setColorFilter(v.getResources().getColor(R.color.MenuItemRateFilter));

			// clicking the current rating again resets it
			switch (mi.getRate()) {
			// Examples: rate 1 and up clicked gives 0; rate 1 and down clicked gives -1; rate 0
			// and down clicked gives -1.
			case LIKE:
				if (clickedValue == LIKE) {
					mi.setRate(UNRATED);
				} else {
					mi.setRate(clickedValue);
				}
				break;
			case DISLIKE:
				if (clickedValue == DISLIKE) {
					mi.setRate(UNRATED);
				} else {
					mi.setRate(clickedValue);
				}
				break;
			case UNRATED:
				mi.setRate(clickedValue);
				break;
			// A stored rate outside -1, 0 and 1 is left unchanged, though it is still sent below.
			default:
				break;

			}

			// The item was already changed in memory, so the tint below shows the new rate
			// whatever the server replies.
			MenuProvider.getInstance().updateItemRate(_context, new LikeDislikeRunnable(), mi, new DefaultServerExceptionRunnable(_context, null, false, "LikeDislikeClick"));

			// The tint follows the rate just set: 0 leaves both thumbs neutral after the reset
			// above.
			switch (mi.getRate()) {
			case LIKE:
				likeInfo.getIvLike().setColorFilter(v.getResources().getColor(R.color.MenuItemRateUp));
				break;
			case DISLIKE:
				likeInfo.getIvDislike().setColorFilter(v.getResources().getColor(R.color.MenuItemRateDown));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Both callbacks are empty, so the adapter does nothing with the result of a rate update.
	 */
	class LikeDislikeRunnable extends DataRunnable<Boolean> {

		@Override
		public void onRun() {
		}

		@Override
		public void onRunNull() {

		}
	}

	private String getStringChild(int groupPosition, int childPosition) {
		// The name shown on a child row, with the same out-of-range group fallback as getChild.
		return ((MenuItemRate) getChild(groupPosition, childPosition)).getMenuItem().getName();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Unlike getChild, there is no fallback here: an out-of-range group throws, and a category
		// without an items entry counts as 0.
		return _categoriesIdToItems.containsKey(_categories.get(groupPosition).getId()) ? _categoriesIdToItems.get(_categories.get(groupPosition).getId()).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		Tools.Log("getGroupCount", "getGroupCount:" + _categories.size());
		return _categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		MenuCategory mc = (MenuCategory) getGroup(groupPosition);
		Tools.Log("getGroupView", "groupPosition:" + groupPosition + " isExpanded:" + isExpanded);
		final String headerTitle = mc.getName();
		Tools.Log("getGroupView", "headerTitle:" + headerTitle);
		// A newly inflated header starts with every part hidden; the branches below decide what
		// becomes visible.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.menu2_subheader_panel, parent, false);
			if (Build.VERSION.SDK_INT >= 23) {
				convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuBG, _context.getTheme()));
			} else {
				convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuBG));
			}
			convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_cross_line).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_category_title).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_sit).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_ta).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_category_panel_rate_prices).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_panel_rl).setVisibility(View.GONE);
		}

		final TextView amount = (TextView) convertView.findViewById(R.id.menu2_subheader_panel_sit);
		final TextView amountTa = (TextView) convertView.findViewById(R.id.menu2_subheader_panel_ta);
		// The add control is always hidden first and may later be set to INVISIBLE for the first
		// group of a section.
		convertView.findViewById(R.id.menu2_subheader_panel_add).setVisibility(View.GONE);

		// Group 0 shows none of its header parts, and the section, pin and direction handling
		// below is skipped for it.
		if (groupPosition == 0) {
			convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.GONE);
			convertView.findViewById(R.id.menu2_subheader_panel_cross_line).setVisibility(View.GONE);
			convertView.findViewById(R.id.menu2_subheader_panel_category_title).setVisibility(View.GONE);
			convertView.findViewById(R.id.menu2_subheader_panel_panel_rl).setVisibility(View.GONE);
			convertView.findViewById(R.id.menu2_subheader_panel_bottom_line).setVisibility(View.GONE);
			convertView.findViewById(R.id.menu2_subheader_panel_rl).setVisibility(View.GONE);
			amount.setVisibility(View.GONE);
			amountTa.setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.menu2_subheader_panel_rl).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.GONE);
			convertView.findViewById(R.id.menu2_subheader_panel_category_title).setVisibility(View.VISIBLE);
			amount.setVisibility(View.VISIBLE);
			amountTa.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_bottom_line).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_category_title).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.VISIBLE);
			// Only from this branch on is getElv used in this method, so group 0 can be bound
			// before the list is set.
			if (Build.VERSION.SDK_INT >= 23) {
				convertView.findViewById(R.id.menu2_subheader_panel_top).findViewById(R.id.line_view)
						.setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine, _context.getTheme()));
			} else {
				convertView.findViewById(R.id.menu2_subheader_panel_top).findViewById(R.id.line_view)
						.setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
			}

			// An expanded header gets the light background, the sit and take-away labels and the
			// rate or prices toggle.
			if (isExpanded) {
				convertView.findViewById(R.id.menu2_subheader_panel_bottom_line).setVisibility(View.GONE);

				convertView.findViewById(R.id.menu2_subheader_panel_panel_rl).setVisibility(View.VISIBLE);

				convertView.findViewById(R.id.menu2_subheader_panel_category_panel_rate_prices).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.menu2_subheader_panel_top).findViewById(R.id.line_view).setBackgroundColor(getElv()
						.getResources().getColor(R.color.MenuHeaderLine));
				convertView.setBackgroundColor(_context.getResources().getColor(R.color.LightGrey));
				amount.setText(_context.getResources().getString(R.string.menu_sit));
				amountTa.setText(_context.getResources().getString(R.string.menu_ta));

				// True when at least one item has both a non-empty price and a non-empty take-away
				// price; e.g. items with ("5", "") and ("4", "3") give true, so the two column
				// labels are shown.
				boolean isDoublePrices = false;
				for (MenuItemRate mi : _categoriesIdToItems.get(mc.getId())) {
					if (mi.getMenuItem().getPrice() != null && !mi.getMenuItem().getPrice().equals("") && mi.getMenuItem().getTakeAwayPrice() != null
							&& !mi.getMenuItem().getTakeAwayPrice().equals("")) {
						isDoublePrices = true;
					}
				}
				if (!isDoublePrices) {
					amountTa.setVisibility(View.GONE);
					amount.setVisibility(View.GONE);
					convertView.findViewById(R.id.ll_to_flip_fot_content).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.ll_to_flip_fot_content).setVisibility(View.VISIBLE);
				}

				// The toggle is tagged with its group position so PricesRateSwitcher can find the
				// category on click.
				convertView.findViewById(R.id.menu2_subheader_panel_rl2).setVisibility(View.VISIBLE);
				View rateView = convertView.findViewById(R.id.menu2_subheader_panel_category_panel_rate_prices);
				ImageView thumb = (ImageView) rateView.findViewById(R.id.rate_panel_thumb);
				thumb.setColorFilter(_context.getResources().getColor(R.color.MenuItemRateFilter));
				rateView.setTag(groupPosition);
				ArrayList<View> viewsToGone = new ArrayList<View>();

				// Only with both price columns are the labels handed to the switcher to hide in
				// rate mode; viewsToVisible stays empty.
				if (isDoublePrices) {
					viewsToGone.add(amount);
					viewsToGone.add(amountTa);
				}
				ArrayList<View> viewsToVisible = new ArrayList<View>();

				rateView.setOnClickListener(new PricesRateSwitcher(viewsToGone, viewsToVisible));
				rateView.setBackgroundColor(_context.getResources().getColor(R.color.MenuSubHeaderRatePricesBG));

				// The toggle names the mode it would switch to: in rate mode it reads prices with
				// no thumb, otherwise rate with a thumb.
				if (mc.isRateIsActive()) {
					((TextView) rateView.findViewById(R.id.rate_panel_text)).setText(R.string.prices);
					((TextView) rateView.findViewById(R.id.rate_panel_text)).setTextColor(_context.getResources().getColor(
							R.color.MenuSubHeaderRatePricesText));
					rateView.findViewById(R.id.rate_panel_thumb).setVisibility(View.GONE);

				} else {
					((TextView) rateView.findViewById(R.id.rate_panel_text)).setText(R.string.rate);
					((TextView) rateView.findViewById(R.id.rate_panel_text)).setTextColor(_context.getResources().getColor(
							R.color.MenuSubHeaderRatePricesText));
					rateView.findViewById(R.id.rate_panel_text).setVisibility(View.VISIBLE);
					rateView.findViewById(R.id.rate_panel_thumb).setVisibility(View.VISIBLE);
					((ImageView) rateView.findViewById(R.id.rate_panel_thumb)).setColorFilter(_context.getResources().getColor(
							R.color.MenuSubHeaderRatePricesFilter));

				}

				// In rate mode the price column labels are hidden so they do not sit above the
				// thumbs.
				if (mc.isRateIsActive()) {
					for (View vtg : viewsToGone) {
						vtg.setVisibility(View.GONE);
					}

				}

			} else {
				// A collapsed header drops its panels and labels and keeps only the bottom line on
				// the plain background.
				convertView.findViewById(R.id.menu2_subheader_panel_bottom_line).setVisibility(View.VISIBLE);

				convertView.findViewById(R.id.menu2_subheader_panel_panel_rl).setVisibility(View.GONE);
				convertView.findViewById(R.id.menu2_subheader_panel_rl2).setVisibility(View.GONE);

				convertView.findViewById(R.id.menu2_subheader_panel_category_panel_rate_prices).setVisibility(View.INVISIBLE);
				convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuBG));
				convertView.findViewById(R.id.menu2_subheader_panel_sit).setVisibility(View.GONE);
				convertView.findViewById(R.id.menu2_subheader_panel_ta).setVisibility(View.GONE);
				convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.GONE);

			}

			// Example: with sections starting at groups 1 and 4, group 3 has section 0, first
			// position 1 and next section position 4.
			int section = getSectionForPosition(groupPosition);
			final int firstPostionForSection = getPositionForSection(section);
			final int nextSectionPosition = getPositionForSection(section + 1);
			Tools.Log("getGroupView", "section:" + section + " firstPostionForSection:" + firstPostionForSection + " groupPosition:" + groupPosition);
			// Only the first group of a section shows the inline title of its menu; later groups
			// hide it.
			if (firstPostionForSection == groupPosition) {
				Tools.Log("getGroupView", "firstPostionForSection == groupPosition");
				if (!isExpanded) {
					// INVISIBLE keeps the add control's space in the layout while collapsed.
					convertView.findViewById(R.id.menu2_subheader_panel_add).setVisibility(View.INVISIBLE);
				}

				convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.GONE);

				convertView.findViewById(R.id.menu2_pinheader).setVisibility(View.VISIBLE);

				convertView.findViewById(R.id.menu2_pinheader).findViewById(R.id.title_tv_text).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.menu2_pinheader).findViewById(R.id.title_tv_text)).setText(getMenus().get(section).getName());
				((TextView) convertView.findViewById(R.id.menu2_pinheader).findViewById(R.id.title_tv_text)).setTextColor(getElv().getResources().getColor(
						R.color.MenuHeaderText));
				convertView.findViewById(R.id.menu2_pinheader).findViewById(R.id.title_view_left)
						.setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
				convertView.findViewById(R.id.menu2_pinheader).findViewById(R.id.title_view_right)
						.setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
				convertView.findViewById(R.id.menu2_pinheader).setBackgroundColor(getElv().getResources().getColor(R.color.MenuBG));

			} else {

				convertView.findViewById(R.id.menu2_pinheader).setVisibility(View.GONE);
				convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.GONE);

			}

			// The top line is shown for an expanded first group of a section, and for group 1
			// whether or not it starts a section.
			if (isExpanded && (firstPostionForSection == groupPosition || groupPosition == 1)) {
				convertView.findViewById(R.id.menu2_subheader_panel_top).setVisibility(View.VISIBLE);
			}

			// The last group of a section hides its divider while collapsed. For the last section,
			// getPositionForSection returns -1, so no group matches here.
			if (groupPosition == nextSectionPosition - 1 && !isExpanded) {
				convertView.findViewById(R.id.menu2_subheader_panel_cross_line).setVisibility(View.INVISIBLE);
			} else {
				convertView.findViewById(R.id.menu2_subheader_panel_cross_line).setVisibility(View.VISIBLE);
			}

			// The title is set on every bind because the row may be reused from another category.
			TextViewFont lblListHeader = (TextViewFont) convertView.findViewById(R.id.menu2_subheader_panel_category_title);
			lblListHeader.setTextWithCD(headerTitle);
			lblListHeader.setTextColor(getElv().getResources().getColor(R.color.MenuSubHeaderExpandText));
			lblListHeader.setVisibility(View.VISIBLE);
			lblListHeader.setTextDirection(getMenuForPosition(groupPosition).getLanguage());
			// content direction 1 means right-to-left text, so the header is mirrored
			boolean rotateAll = lblListHeader.getmContentDirection() == 1;
			int rotation = 0;
			if (rotateAll) {
				rotation = 180;
			}

			// Mirrors the header blocks for right-to-left menus, as in getChildView.
			convertView.findViewById(R.id.menu2_subheader_panel_category_panel_rate_prices).findViewById(R.id.rate_panel_text).setRotationY(rotation);
			convertView.findViewById(R.id.ll_to_flip_fot_content).setRotationY(rotation);
			convertView.findViewById(R.id.menu2_subheader_panel_category_rl).setRotationY(rotation);
			lblListHeader.setRotationY(rotation);
			amount.setRotationY(rotation);
			amountTa.setRotationY(rotation);

		}
		return convertView;
	}

	/**
	 * Switches one category between showing prices and showing thumb ratings when its header
	 * toggle is clicked.
	 */
	class PricesRateSwitcher implements View.OnClickListener {
		private ArrayList<View> viewsToGone;
		private ArrayList<View> viewsToVisible;

		public PricesRateSwitcher(ArrayList<View> viewsToGone, ArrayList<View> viewsToVisible) {
			this.viewsToGone = viewsToGone;
			this.viewsToVisible = viewsToVisible;
		}

		@Override
		public void onClick(View v) {
			View thumb = v.findViewById(R.id.rate_panel_thumb);
			TextView text = (TextView) v.findViewById(R.id.rate_panel_text);
			// The tag is the Integer group position set in getGroupView.
			int gPosition = (Integer) v.getTag();
			MenuCategory mc = (MenuCategory) getGroup(gPosition);
			if (thumb.getVisibility() == View.VISIBLE) {
				text.setText(R.string.prices);
				thumb.setVisibility(View.GONE);
				mc.setRateIsActive(true);

				for (View vtg : viewsToGone) {
					vtg.setVisibility(View.GONE);
				}

				for (View vtv : viewsToVisible) {
					vtv.setVisibility(View.VISIBLE);
				}

			} else {
				text.setText(R.string.rate);
				thumb.setVisibility(View.VISIBLE);
				mc.setRateIsActive(false);

				for (View vtg : viewsToVisible) {
					vtg.setVisibility(View.GONE);
				}

				for (View vtg : viewsToGone) {
					vtg.setVisibility(View.VISIBLE);
				}
			}

			// Rebinding all rows makes the children of this category switch between prices and
			// thumbs.
			notifyDataSetChanged();

		}
	}

	@Override
	public boolean hasStableIds() {

		// Ids are positions, so they are not stable across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	@Override
	public int getChildTypeCount() {
		// One child layout, so any recycled child view can be reused for any item.
		return 1;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	public int getLastExpandIdx() {

		return lastExpandIdx;
	}

	public void setLastExpandIdx(int lastExpandIdx) {
		this.lastExpandIdx = lastExpandIdx;

	}

	@Override
	public int getPinnedHeaderState(int groupPosition, int count) {
		// 0 when there is nothing to pin, 2 on the last group before the next section, otherwise 1
		int nextSectionPosition;
		int section = 0;
		Tools.Log("getPinnedHeaderState", "groupPosition:" + groupPosition);
		// An empty list or a position before the first group has nothing to pin.
		if (getGroupCount() == 0 || groupPosition < 0) {
			return 0;
		}
		// Example: sections start at groups 1 and 4; group 3 gives section 0, next position 4, so
		// 3 == 4 - 1 returns 2; group 5 finds no section 2 and returns 1.
		section = getSectionForPosition(groupPosition);
		nextSectionPosition = getPositionForSection(section + 1);
		Tools.Log("getPinnedHeaderState", "section:" + section + " nextSectionPosition:" + nextSectionPosition);
		// For the last section, getPositionForSection returns -1, so no group gets state 2.
		if (nextSectionPosition != -1 && groupPosition == nextSectionPosition - 1) {
			return 2;
		}
		return 1;
	}

	/**
	 * A section with no mapping, including the one after the last, resolves to -1.
	 */
	private int getPositionForSection(int section) {
		Tools.Log("getPositionForSection", "section:" + section);
		// The key check avoids unboxing the null that a missing key would return.
		if (_sectionToPosition.containsKey(section)) {
			return _sectionToPosition.get(section);
		} else {
			return -1;
		}

	}

	private int getSectionForPosition(int groupPosition) {
		// Shares getChild's fallback to the last category for positions past the end.
		Tools.Log("getSectionForPosition", "groupPosition:" + groupPosition);
		int section = 0;
		String id = "";
		if (_categories.size() > groupPosition) {
			id = _categories.get(groupPosition).getId();
		} else {
			id = _categories.get(_categories.size() - 1).getId();
		}

		// Every category id must have a section entry; a missing id makes the get return null and
		// unboxing throw.
		section = _headerToSection.get(id);
		return section;
	}

	public Menu getMenuForPosition(int position) {
		// The section index is used directly as an index into the menu list, so menus must be
		// ordered by section.
		int section = getSectionForPosition(position);
		Menu menu = getMenus().get(section);
		return menu;
	}

	public String getHeaderStringForPosition(int position) {
		// Same lookup as getMenuForPosition, returning only the menu's name.
		int section = getSectionForPosition(position);
		Menu menu = getMenus().get(section);
		return menu.getName();
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		if (Build.VERSION.SDK_INT >= 23) {
			header.setBackgroundColor(getElv().getResources().getColor(R.color.MenuBG, _context.getTheme()));
		} else {
			header.setBackgroundColor(getElv().getResources().getColor(R.color.MenuBG));
		}
		TextView tv = (TextView) header.findViewById(R.id.title_tv_text);
		final int section = getSectionForPosition(position);
		String title = getMenus().get(section).getName();
		// Without a title view the header keeps only its background; text, divider colors and tag
		// are skipped.
		if (tv != null) {
			tv.setText(title);
			if (Build.VERSION.SDK_INT >= 23) {
				tv.setTextColor(getElv().getResources().getColor(R.color.MenuHeaderText, _context.getTheme()));
			} else {
				tv.setTextColor(getElv().getResources().getColor(R.color.MenuHeaderText));
			}

			tv.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= 23) {
				header.findViewById(R.id.title_view_left).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine, _context.getTheme()));
			} else {
				header.findViewById(R.id.title_view_left).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
			}
			if (Build.VERSION.SDK_INT >= 23) {
				header.findViewById(R.id.title_view_right).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine, _context.getTheme()));
			} else {
				header.findViewById(R.id.title_view_right).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
			}
			// The header is tagged with the title text it now shows.
			header.setTag(title);

		}

	}

	/**
	 * Flat position of the first visible row from the latest onScroll, read when scrolling stops.
	 */
	private int firstVisible = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Tools.Log("onScroll", "firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount);

		if (view instanceof MenuListView) {
			long pos = ((MenuListView) view).getExpandableListPosition(firstVisibleItem);
			int gpos = ExpandableListView.getPackedPositionGroup(pos);
			firstVisible = firstVisibleItem;
			Tools.Log("onScroll", "packedPosition:" + pos + " groupPosition:" + gpos);
			((MenuListView) view).configureHeaderView(gpos, totalItemCount);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops with flat row 0 at the top, the list is moved so row 1 is shown
		// instead.
		if (scrollState == SCROLL_STATE_IDLE){

			ExpandableListView elv = (ExpandableListView) view;
			
			if(firstVisible == 0){
				// The cast applies before dividing: a 101.5 px dimension becomes 101, then 101 / 2
				// + 40 = 90 px from the top.
				elv.setSelectionFromTop(1, (int) view.getResources().getDimension(R.dimen.menu_sub_header_min_height)/2+40);
			}
		}
	}

	/**
	 * Null until setElv is called.
	 */
	public ExpandableListView getElv() {
		return elv;
	}

	public void setElv(ExpandableListView elv) {
		this.elv = elv;
	}

	@Override
	public void onGroupExpanded(int groupPos) {
		Tools.Log("onGroupExpandedStart", "groupPos:" + groupPos);
		Tools.Log("onGroupExpandedEnd", "groupPos:" + groupPos);
	}

	@Override
	public void onGroupCollapsed(int groupPos) {
		Tools.Log("onGroupCollapsedStart", "groupPos:" + groupPos);
		Tools.Log("onGroupCollapsed", "elv.getFirstVisiblePosition():" + elv.getFirstVisiblePosition());
		Tools.Log("onGroupCollapsed", "elv.getLastVisiblePosition():" + elv.getLastVisiblePosition());
		MenuCategory mc = (MenuCategory) getGroup(groupPos);
		mc.setRateIsActive(false);
		Tools.Log("onGroupCollapsedStartEnd", "groupPos:" + groupPos);
	}
	
	/**
	 * Adds items only for a category with no entry; an existing list is kept rather than merged,
	 * and no data-change notification is sent, so the caller must refresh the list.
	 */
	public void addItemsToCategory(String categoryId, ArrayList<MenuItemRate> items){
		Tools.Log(TAG, "addItemsToCategory categoryId:" + categoryId);
		if(!_categoriesIdToItems.containsKey(categoryId)){
			_categoriesIdToItems.put(categoryId, items);
		}
	}

}
