/*
 * Shared static helpers that set up the app's common screen chrome. They cover a header bar with a
 * settings, menu or back button, back text and a hit zone; a four-tab footer with icons, titles, a
 * selected look and a news counter badge; window backgrounds; and the soft keyboard. Every method
 * looks its views up by id on each call and keeps no state of its own, so the caller's layout must
 * contain the expected header and footer children. Resource booleans such as UseDrawerLayout,
 * NewDesign, FixSettingsHeight and AddTabHeaderImage choose between variants at run time, as do
 * the coupons and ordering settings in the shared AppWrapper configuration. Footer setup runs
 * SetFooterIconsAndText to bind listeners and titles, then MarkCurrent to reset every tab and
 * highlight one.
 */
package com.evdeto.whitelabel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.enums.MainActivityTabs;

@SuppressWarnings("deprecation")
public class GuiUtils {
	/**
	 * Looks the view up in the activity's content and hands it to the View overload; if the id is
	 * not in the layout the lookup yields null and the overload fails on it.
	 */
	public static void setColorBGToMain(AppCompatActivity act, int resource,
			int colorResource) {
		View v = act.findViewById(resource);
		setColorBGToMain(v, colorResource);
	}

	/**
	 * Looks the view up by id and hands it to the View overload, which applies the shared
	 * background drawable.
	 */
	public static void setImageBGToMain(AppCompatActivity act, int resource) {
		View v = act.findViewById(resource);
		setImageBGToMain(v);
	}

	/**
	 * getColor(int) resolves the colour resource to an ARGB int; it is the deprecated form that
	 * the class-level suppression covers.
	 */
	public static void setColorBGToMain(View v, int colorResource) {
		v.setBackgroundColor(v.getResources().getColor(colorResource));
	}

	/**
	 * Applies the shared background drawable held by AppWrapper; platform levels above 16 use
	 * setBackground, lower ones use the deprecated setBackgroundDrawable, and the annotations keep
	 * lint from flagging either call.
	 */
	@TargetApi(16)
	@SuppressLint("NewApi")
	public static void setImageBGToMain(View v) {
		if (Build.VERSION.SDK_INT > 16) {
			v.setBackground(AppWrapper.getAppWrapper().getBG());
		} else {
			v.setBackgroundDrawable(AppWrapper.getAppWrapper().getBG());
		}
	}

	/**
	 * GONE removes the whole header from layout, so the content below moves up, unlike the
	 * INVISIBLE used for the header's children elsewhere.
	 */
	public static void hideHeader(BaseActivityAnalytics activity,
			int headerResourceId) {
		activity.findViewById(headerResourceId).setVisibility(View.GONE);
	}

	/**
	 * Makes sure the header itself is shown but blanks its background image; INVISIBLE keeps the
	 * image's space, so the logo and buttons don't shift.
	 */
	public static void hideHeaderBG(BaseActivityAnalytics activity,
			int headerResourceId) {
		activity.findViewById(headerResourceId).setVisibility(View.VISIBLE);
		activity.findViewById(headerResourceId)
				.findViewById(R.id.header_iv_bg).setVisibility(View.INVISIBLE);
	}

	/**
	 * Makes sure the header is shown but blanks its logo, keeping the logo's space so the rest of
	 * the header stays in place.
	 */
	public static void hideHeaderIcon(BaseActivityAnalytics activity,
			int headerResourceId) {
		activity.findViewById(headerResourceId).setVisibility(View.VISIBLE);
		activity.findViewById(headerResourceId)
				.findViewById(R.id.header_iv_logo)
				.setVisibility(View.INVISIBLE);
	}

	/**
	 * Looks the header up under a given view rather than the activity root, and restores the
	 * header, logo and background together, so it undoes either hide variant.
	 */
	public static void showHeader(View parent, int headerResourceId) {
		parent.findViewById(headerResourceId).setVisibility(View.VISIBLE);
		parent.findViewById(headerResourceId)
				.findViewById(R.id.header_iv_logo).setVisibility(View.VISIBLE);
		parent.findViewById(headerResourceId).findViewById(R.id.header_iv_bg)
				.setVisibility(View.VISIBLE);

	}

	/**
	 * Parent-view counterpart of the activity overload: the header stays visible and only its
	 * background image is made invisible.
	 */
	public static void hideHeaderBG(View parent, int headerResourceId) {
		parent.findViewById(headerResourceId).setVisibility(View.VISIBLE);
		parent.findViewById(headerResourceId).findViewById(R.id.header_iv_bg)
				.setVisibility(View.INVISIBLE);
	}

	/**
	 * Parent-view counterpart of the activity overload: the header stays visible and only its logo
	 * is made invisible.
	 */
	public static void hideHeaderIcon(View parent, int headerResourceId) {
		parent.findViewById(headerResourceId).setVisibility(View.VISIBLE);
		parent.findViewById(headerResourceId).findViewById(R.id.header_iv_logo)
				.setVisibility(View.INVISIBLE);
	}

	/**
	 * Restores the header, logo and background in one call, so it undoes hideHeader, hideHeaderBG
	 * and hideHeaderIcon alike.
	 */
	public static void showHeader(BaseActivityAnalytics activity,
			int headerResourceId) {
		activity.findViewById(headerResourceId).setVisibility(View.VISIBLE);
		activity.findViewById(headerResourceId)
				.findViewById(R.id.header_iv_logo).setVisibility(View.VISIBLE);
		activity.findViewById(headerResourceId).findViewById(R.id.header_iv_bg)
				.setVisibility(View.VISIBLE);

	}

	/**
	 * Keeps the settings button's left and right margins and sets its top and bottom margins to 50
	 * raw pixels, not dp. This happens only when its layout params support margins; otherwise
	 * nothing changes.
	 */
	public static void setBackToMiddle(BaseActivityAnalytics activity,
			int headerResourceId) {
		View v = activity.findViewById(headerResourceId);
		ImageButton ib = (ImageButton) v.findViewById(R.id.header_ib_set);
		if (ib.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			MarginLayoutParams mp = (MarginLayoutParams) ib.getLayoutParams();
			setMargins(ib, mp.leftMargin, 50, mp.rightMargin, 50);
		}
	}

	/**
	 * Turns the header's leading button into either a drawer opener or a settings launcher, chosen
	 * by the UseDrawerLayout resource flag. The two buttons share one slot: drawer mode shows
	 * header_ib_set_new and hides header_ib_set, and settings mode does the reverse. In both modes
	 * the back text is hidden and loses its listener, and the hit zone gets the same action as the
	 * button, so taps around it act the same.
	 */
	public static void ShowSettings(final AppCompatActivity mainActivity,
			int headerResource, int colorResource) {
		boolean useDrawerLayout = mainActivity.getResources().getBoolean(
				R.bool.UseDrawerLayout);
		if (useDrawerLayout) {
			View v = mainActivity.findViewById(headerResource);
			v.findViewById(R.id.linearLayout1).setBackgroundColor(
					mainActivity.getResources()
							.getColor(android.R.color.transparent));
			((ImageButton) v.findViewById(R.id.header_ib_set))
					.setVisibility(View.INVISIBLE);
			// The drawer listener finds main_dl only at click time, so the drawer must be in the
			// activity's layout when the button is tapped. The gravity passed to openDrawer is
			// read from an integer resource rather than fixed.
			ImageButton ib = (ImageButton) v.findViewById(R.id.header_ib_set_new);
			ib.setImageResource(R.drawable.menu);
			ib.setVisibility(View.VISIBLE);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerLayout dl = (DrawerLayout) mainActivity
							.findViewById(R.id.main_dl);
					dl.openDrawer(mainActivity.getResources().getInteger(
							R.integer.gravity_for_langaugh));
				}
			});
			// The tint applies the caller's colour to the icon image only, not to the button
			// background.
			ib.setColorFilter(mainActivity.getResources().getColor(
					colorResource));
			TextView tv = (TextView) v.findViewById(R.id.header_tv_back);
			tv.setVisibility(View.INVISIBLE);
			tv.setOnClickListener(null);
			// The hit zone repeats the button's drawer action, so a tap anywhere in it opens the
			// drawer as well.
			View hitZone = v.findViewById(R.id.header_hit_zone);
			hitZone.setVisibility(View.VISIBLE);
			hitZone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerLayout dl = (DrawerLayout) mainActivity
							.findViewById(R.id.main_dl);
					dl.openDrawer(mainActivity.getResources().getInteger(
							R.integer.gravity_for_langaugh));
				}
			});
		} else {

			// Without drawer mode the drawer is locked closed, so a swipe cannot open it. main_dl
			// must still be in the layout, or the lock call fails on a null view.
			DrawerLayout dl = (DrawerLayout) mainActivity
					.findViewById(R.id.main_dl);
			dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			View v = mainActivity.findViewById(headerResource);
			v.findViewById(R.id.linearLayout1).setBackgroundColor(
					mainActivity.getResources()
							.getColor(android.R.color.transparent));
			ImageButton ib = (ImageButton) v.findViewById(R.id.header_ib_set);
			v.findViewById(R.id.header_ib_set_new)
					.setVisibility(View.INVISIBLE);
			ib.setImageResource(R.drawable.settings_old);
			ib.setVisibility(View.VISIBLE);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			// The button and the hit zone both open SettingsActivity. NewDesign picks a slide-up
			// enter animation with a still exit; otherwise both directions use the same switcher
			// animation.
			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mainActivity.startActivity(new Intent(mainActivity,
							SettingsActivity.class));
					if (mainActivity.getResources().getBoolean(
							R.bool.NewDesign)) {
						mainActivity.overridePendingTransition(
								R.anim.switcher_enter_from_bottom,
								R.anim.switcher_none);
					} else {
						mainActivity.overridePendingTransition(
								R.anim.switcher, R.anim.switcher);
					}
				}
			});
			ib.setColorFilter(mainActivity.getResources().getColor(
					colorResource));
			TextView tv = (TextView) v.findViewById(R.id.header_tv_back);
			tv.setVisibility(View.INVISIBLE);
			tv.setOnClickListener(null);
			View hitZone = v.findViewById(R.id.header_hit_zone);
			hitZone.setVisibility(View.VISIBLE);
			hitZone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.startActivity(new Intent(mainActivity,
							SettingsActivity.class));
					if (mainActivity.getResources().getBoolean(
							R.bool.NewDesign)) {
						mainActivity.overridePendingTransition(
								R.anim.switcher_enter_from_bottom,
								R.anim.switcher_none);
					} else {
						mainActivity.overridePendingTransition(
								R.anim.switcher, R.anim.switcher);
					}
				}
			});
			// topMargin stays 0 unless FixSettingsHeight is set and the header root is a
			// RelativeLayout. In that case vertical centering is dropped (addRule with 0 removes
			// the rule) and the button is placed at the fix_settings_height dimension from the
			// top.
			int topMargin = 0;
			if (mainActivity.getResources().getBoolean(
					R.bool.FixSettingsHeight)
					&& v instanceof RelativeLayout) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ib
						.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				ib.setLayoutParams(lp);
				topMargin = mainActivity.getResources().getDimensionPixelSize(
						R.dimen.fix_settings_height);
			}

			// A zero at this point means "keep the margin already in the layout", so a
			// fix_settings_height of 0 also falls back to it. Example: a layout margin of 8px and
			// no fix rewrites 8 unchanged; the fix flag with 24px makes the top margin 24.
			if (ib.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				MarginLayoutParams mp = (MarginLayoutParams) ib
						.getLayoutParams();
				if (topMargin == 0) {
					topMargin = mp.topMargin;
				}
				setMargins(ib, mp.leftMargin, topMargin, mp.rightMargin,
						mp.bottomMargin);
			}

		}
	}

	/**
	 * Applies only when the view's params carry margins and silently does nothing otherwise.
	 * requestLayout is needed because editing the params object in place does not start a new
	 * layout pass.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	/**
	 * Turns the header into a back bar. The button shows the whiteback icon tinted with
	 * resourceColor over backgroundColor, the back text shows the back_button string, and the
	 * button, text and hit zone all call the activity's onBackPressed. This overload finds the
	 * header under parent; the AppCompatActivity overload does the same from the activity root.
	 */
	public static void ShowBack(final BaseActivityAnalytics activty,
			View parent, int headerResource, int resourceColor,
			int backgroundColor) {
		View v = parent.findViewById(headerResource);
		v.findViewById(R.id.linearLayout1).setBackgroundColor(
				parent.getResources().getColor(backgroundColor));
		((ImageButton) v.findViewById(R.id.header_ib_set_new))
				.setVisibility(View.INVISIBLE);
		ImageButton ib = (ImageButton) v.findViewById(R.id.header_ib_set);
		// The button background is painted with the same colour as linearLayout1, so the button
		// matches the bar.
		ib.setBackgroundColor(parent.getResources().getColor(backgroundColor));
		ib.setImageResource(R.drawable.whiteback);
		ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ib.setVisibility(View.VISIBLE);
		ib.setColorFilter(parent.getResources().getColor(resourceColor));
		ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activty.onBackPressed();
			}
		});
		TextView tv = (TextView) v.findViewById(R.id.header_tv_back);
		tv.setText(parent.getResources().getString(R.string.back_button));
		tv.setTextColor(parent.getResources().getColor(resourceColor));
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activty.onBackPressed();
			}
		});
		View hitZone = v.findViewById(R.id.header_hit_zone);
		hitZone.setVisibility(View.VISIBLE);
		hitZone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activty.onBackPressed();
			}
		});

		// Same top-margin rule as ShowSettings, but under FixSettingsHeight the linearLayout1 bar
		// also loses its vertical centering, so it can be pushed down together with the button.
		int topMargin = 0;
		if (parent.getResources().getBoolean(R.bool.FixSettingsHeight)
				&& v instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ib
					.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			ib.setLayoutParams(lp);
			topMargin = parent.getResources().getDimensionPixelSize(
					R.dimen.fix_settings_height);
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) v
					.findViewById(R.id.linearLayout1).getLayoutParams();
			lp1.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			v.findViewById(R.id.linearLayout1).setLayoutParams(lp1);
		}

		// The bar gets the button's top margin plus 3 pixels. Example: a topMargin of 24 gives the
		// button 24 and linearLayout1 27. The cast of linearLayout1's params is unchecked and
		// assumes they carry margins too.
		if (ib.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			MarginLayoutParams mp = (MarginLayoutParams) ib.getLayoutParams();
			if (topMargin == 0) {
				topMargin = mp.topMargin;
			}
			setMargins(ib, mp.leftMargin, topMargin, mp.rightMargin,
					mp.bottomMargin);
			ViewGroup.MarginLayoutParams mp1 = (MarginLayoutParams) v
					.findViewById(R.id.linearLayout1).getLayoutParams();
			setMargins(v.findViewById(R.id.linearLayout1), mp1.leftMargin,
					topMargin + 3, mp1.rightMargin, mp1.bottomMargin);

		}
	}

	/**
	 * Activity-root form of the back header, with the same steps and margin rule as the
	 * parent-view overload; a change to one usually needs mirroring in the other.
	 */
	public static void ShowBack(final AppCompatActivity mainActivity,
			int headerResource, int resourceColor, int backgroundColor) {
		View v = mainActivity.findViewById(headerResource);
		v.findViewById(R.id.linearLayout1).setBackgroundColor(
				mainActivity.getResources().getColor(backgroundColor));
		((ImageButton) v.findViewById(R.id.header_ib_set_new))
				.setVisibility(View.INVISIBLE);
		ImageButton ib = (ImageButton) v.findViewById(R.id.header_ib_set);
		ib.setBackgroundColor(mainActivity.getResources().getColor(
				backgroundColor));
		ib.setImageResource(R.drawable.whiteback);
		ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ib.setVisibility(View.VISIBLE);
		ib.setColorFilter(mainActivity.getResources().getColor(resourceColor));
		ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.onBackPressed();
			}
		});
		TextView tv = (TextView) v.findViewById(R.id.header_tv_back);
		tv.setText(mainActivity.getResources().getString(R.string.back_button));
		tv.setTextColor(mainActivity.getResources().getColor(resourceColor));
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.onBackPressed();
			}
		});
		View hitZone = v.findViewById(R.id.header_hit_zone);
		hitZone.setVisibility(View.VISIBLE);
		hitZone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.onBackPressed();
			}
		});

		int topMargin = 0;
		if (mainActivity.getResources()
				.getBoolean(R.bool.FixSettingsHeight) && v instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ib
					.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			ib.setLayoutParams(lp);
			topMargin = mainActivity.getResources().getDimensionPixelSize(
					R.dimen.fix_settings_height);
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) v
					.findViewById(R.id.linearLayout1).getLayoutParams();
			lp1.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			v.findViewById(R.id.linearLayout1).setLayoutParams(lp1);
		}

		if (ib.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			MarginLayoutParams mp = (MarginLayoutParams) ib.getLayoutParams();
			if (topMargin == 0) {
				topMargin = mp.topMargin;
			}
			setMargins(ib, mp.leftMargin, topMargin, mp.rightMargin,
					mp.bottomMargin);
			ViewGroup.MarginLayoutParams mp1 = (MarginLayoutParams) v
					.findViewById(R.id.linearLayout1).getLayoutParams();
			setMargins(v.findViewById(R.id.linearLayout1), mp1.leftMargin,
					topMargin + 3, mp1.rightMargin, mp1.bottomMargin);

		}
	}

	/**
	 * Hides both header buttons, the back text and the hit zone, and removes the listeners from
	 * header_ib_set, the text and the hit zone. INVISIBLE keeps their space, so the header keeps
	 * its height.
	 */
	public static void HideSettingsAndBack(AppCompatActivity mainActivity,
			int headerResource) {
		View v = mainActivity.findViewById(headerResource);
		v.findViewById(R.id.linearLayout1).setBackgroundColor(
				mainActivity.getResources()
						.getColor(android.R.color.transparent));
		ImageButton ib = (ImageButton) v.findViewById(R.id.header_ib_set_new);
		ib.setVisibility(View.INVISIBLE);

		ImageButton ib1 = (ImageButton) v.findViewById(R.id.header_ib_set);
		ib1.setVisibility(View.INVISIBLE);
		ib1.setOnClickListener(null);
		TextView tv = (TextView) v.findViewById(R.id.header_tv_back);
		tv.setVisibility(View.INVISIBLE);
		tv.setOnClickListener(null);
		View hitZone = v.findViewById(R.id.header_hit_zone);
		hitZone.setVisibility(View.INVISIBLE);
		hitZone.setOnClickListener(null);

	}

	/**
	 * Removes both the tab bar and its optional header strip from layout with GONE.
	 */
	public static void HideFooter(BaseActivityAnalytics mainActivity) {
		View v = mainActivity.findViewById(R.id.footer);
		v.setVisibility(View.GONE);
		mainActivity.findViewById(R.id.footer_header).setVisibility(View.GONE);
	}

	/**
	 * The strip above the tabs shows when AddTabHeaderImage is set, or when
	 * AddTabHeaderImageOnlyOnCard is set and the card tab is current. Example: with only the
	 * card-only flag set and currentTab MAPS_TAB, the strip is GONE. A shown strip gets a
	 * transparent background.
	 */
	public static void ShowFooter(MainActivity mainActivity,
			MainActivityTabs currentTab) {

		View v = mainActivity.findViewById(R.id.footer);

		boolean showTabHeader = mainActivity.getResources().getBoolean(
				R.bool.AddTabHeaderImage);
		boolean showTabHeaderCardOnly = mainActivity.getResources().getBoolean(
				R.bool.AddTabHeaderImageOnlyOnCard);
		if (showTabHeader
				|| (showTabHeaderCardOnly && MainActivityTabs.CARD_TAB == currentTab)) {
			mainActivity.findViewById(R.id.footer_header).setVisibility(
					View.VISIBLE);
			mainActivity.findViewById(R.id.footer_header).setBackgroundColor(
					mainActivity.getResources().getColor(
							android.R.color.transparent));
		} else {
			mainActivity.findViewById(R.id.footer_header).setVisibility(
					View.GONE);
		}

		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds each of the four tabs' click listener, icon and title, then gives the card tab the
	 * selected look as the starting selection. Unlike ShowFooter, the header strip here follows
	 * only AddTabHeaderImage.
	 */
	public static void SetFooterIconsAndText(
			BaseActivityAnalytics mainActivity, OnClickListener cardOnClick,
			OnClickListener mapOnClick, OnClickListener newsOnClick,
			OnClickListener menuOnClick) {

		SetFooterIconAndText_Impl(mainActivity, R.id.footer_card,
				R.drawable.card_black, R.string.tab_card_title, cardOnClick,
				MainActivityTabs.CARD_TAB);
		SetFooterIconAndText_Impl(mainActivity, R.id.footer_location,
				R.drawable.location_black, R.string.tab_location_title,
				mapOnClick, MainActivityTabs.MAPS_TAB);

		// With coupons enabled, coupon art and title replace news on the third tab; its listener
		// and NEWS_TAB stay the same.
		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getCouponsEnabled()) {
			SetFooterIconAndText_Impl(mainActivity, R.id.footer_news,
					R.drawable.coupons_black, R.string.tab_coupons_title,
					newsOnClick, MainActivityTabs.NEWS_TAB);
		}

		else {
			SetFooterIconAndText_Impl(mainActivity, R.id.footer_news,
					R.drawable.news_black, R.string.tab_news_title,
					newsOnClick, MainActivityTabs.NEWS_TAB);
		}

		// Ordering changes only the menu tab's title; the icon is menu_black either way.
		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getOrderingEnabled()) {
			SetFooterIconAndText_Impl(mainActivity, R.id.footer_menu,
					R.drawable.menu_black, R.string.order_tab_name,
					menuOnClick, MainActivityTabs.MENU_TAB);
		} else {
			SetFooterIconAndText_Impl(mainActivity, R.id.footer_menu,
					R.drawable.menu_black, R.string.tab_menu_title,
					menuOnClick, MainActivityTabs.MENU_TAB);
		}

		View v = mainActivity.findViewById(R.id.footer);

		boolean showTabHeader = mainActivity.getResources().getBoolean(
				R.bool.AddTabHeaderImage);

		if (showTabHeader) {
			mainActivity.findViewById(R.id.footer_header).setVisibility(
					View.VISIBLE);

			mainActivity.findViewById(R.id.footer_header).setBackgroundColor(
					mainActivity.getResources().getColor(
							android.R.color.transparent));
		} else {
			mainActivity.findViewById(R.id.footer_header).setVisibility(
					View.GONE);
		}

		// Only the card tab is highlighted here. MarkCurrent with a MainActivity and a tab moves
		// the highlight later and clears the old one first.
		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.footer_card);
		MarkCurrent(rl, R.drawable.white_card);
	}

	/**
	 * Resets every tab to the unselected look: a TabBG background, the plain icon tinted with
	 * TabImageColorFilter, and a TabText title. A following highlight of one tab therefore leaves
	 * no earlier highlight behind. Titles and listeners are untouched, and the news icon follows
	 * the coupons setting just as in SetFooterIconsAndText.
	 */
	public static void SetFooterBackground(MainActivity mainActivity) {
		View v = mainActivity.findViewById(R.id.footer);

		boolean showTabHeader = mainActivity.getResources().getBoolean(
				R.bool.AddTabHeaderImage);

		if (showTabHeader) {
			mainActivity.findViewById(R.id.footer_header).setVisibility(
					View.VISIBLE);

			mainActivity.findViewById(R.id.footer_header).setBackgroundColor(
					mainActivity.getResources().getColor(
							android.R.color.transparent));
		} else {
			mainActivity.findViewById(R.id.footer_header).setVisibility(
					View.GONE);
		}

		v.setBackgroundColor(mainActivity.getResources().getColor(
				R.color.TabBG));

		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.footer_card);
		rl.setBackgroundColor(mainActivity.getResources().getColor(
				R.color.TabBG));
		((ImageView) rl.findViewById(R.id.tab_indicator_iv_icon))
				.setImageResource(R.drawable.card_black);
		((ImageView) rl.findViewById(R.id.tab_indicator_iv_icon))
				.setColorFilter(mainActivity.getResources().getColor(
						R.color.TabImageColorFilter));

		((TextView) rl.findViewById(R.id.tab_indicator_tv_title))
				.setTextColor(mainActivity.getResources().getColor(
						R.color.TabText));

		RelativeLayout rl1 = (RelativeLayout) v
				.findViewById(R.id.footer_location);
		rl1.setBackgroundColor(mainActivity.getResources().getColor(
				R.color.TabBG));
		((ImageView) rl1.findViewById(R.id.tab_indicator_iv_icon))
				.setImageResource(R.drawable.location_black);
		((ImageView) rl1.findViewById(R.id.tab_indicator_iv_icon))
				.setColorFilter(mainActivity.getResources().getColor(
						R.color.TabImageColorFilter));
		((TextView) rl1.findViewById(R.id.tab_indicator_tv_title))
				.setTextColor(mainActivity.getResources().getColor(
						R.color.TabText));
		RelativeLayout rl2 = (RelativeLayout) v.findViewById(R.id.footer_news);
		rl2.setBackgroundColor(mainActivity.getResources().getColor(
				R.color.TabBG));
		((ImageView) rl2.findViewById(R.id.tab_indicator_iv_icon))
				.setImageResource(AppWrapper.getAppWrapper()
						.getBusinessAppConfiguration().getCouponsEnabled() ? R.drawable.coupons_black
						: R.drawable.news_black);
		((ImageView) rl2.findViewById(R.id.tab_indicator_iv_icon))
				.setColorFilter(mainActivity.getResources().getColor(
						R.color.TabImageColorFilter));
		((TextView) rl2.findViewById(R.id.tab_indicator_tv_title))
				.setTextColor(mainActivity.getResources().getColor(
						R.color.TabText));

		RelativeLayout rl3 = (RelativeLayout) v.findViewById(R.id.footer_menu);
		rl3.setBackgroundColor(mainActivity.getResources().getColor(
				R.color.TabBG));
		((ImageView) rl3.findViewById(R.id.tab_indicator_iv_icon))
				.setImageResource(R.drawable.menu_black);
		((ImageView) rl3.findViewById(R.id.tab_indicator_iv_icon))
				.setColorFilter(mainActivity.getResources().getColor(
						R.color.TabImageColorFilter));
		((TextView) rl3.findViewById(R.id.tab_indicator_tv_title))
				.setTextColor(mainActivity.getResources().getColor(
						R.color.TabText));
	}

	/**
	 * Gives one tab view the selected look: the given icon tinted with
	 * TabImageColorFilterSelected, a TabTextSelected title and a TabSelectedBG background. It does
	 * not clear the other tabs, so SetFooterBackground must run first when the selection changes.
	 */
	public static void MarkCurrent(View v, int resourceIV) {
		ImageView iv = (ImageView) v.findViewById(R.id.tab_indicator_iv_icon);
		iv.setImageResource(resourceIV);
		iv.setColorFilter(v.getResources().getColor(
				R.color.TabImageColorFilterSelected));

		TextView tv = (TextView) v.findViewById(R.id.tab_indicator_tv_title);
		tv.setTextColor(v.getResources().getColor(R.color.TabTextSelected));

		v.setBackgroundResource(R.color.TabSelectedBG);
	}

	/**
	 * Clears all tabs with SetFooterBackground, then applies the selected look to the matching
	 * tab. For NEWS_TAB the white icon follows the coupons setting. A tab value outside the four
	 * leaves tabView null and resourceId 0, so every tab stays unselected.
	 */
	public static void MarkCurrent(MainActivity activity, MainActivityTabs tab) {
		SetFooterBackground(activity);
		{
			View footerView = activity.findViewById(R.id.footer);
			View tabView = null;
			int resourceId = 0;
			if (tab == MainActivityTabs.CARD_TAB) {
				tabView = footerView.findViewById(R.id.footer_card);
				resourceId = R.drawable.white_card;
			} else if (tab == MainActivityTabs.MAPS_TAB) {
				tabView = footerView.findViewById(R.id.footer_location);
				resourceId = R.drawable.white_location;
			} else if (tab == MainActivityTabs.NEWS_TAB) {
				tabView = footerView.findViewById(R.id.footer_news);
				resourceId = AppWrapper.getAppWrapper()
						.getBusinessAppConfiguration().getCouponsEnabled() ? R.drawable.white_coupons
						: R.drawable.white_news;
			} else if (tab == MainActivityTabs.MENU_TAB) {
				tabView = footerView.findViewById(R.id.footer_menu);
				resourceId = R.drawable.white_menu;
			}
			if ((tabView != null) && (resourceId != 0)) {
				tabView.setBackgroundColor(activity.getResources().getColor(
						R.color.TabSelectedBG));
				ImageView iv = (ImageView) tabView
						.findViewById(R.id.tab_indicator_iv_icon);
				iv.setImageResource(resourceId);
				iv.setColorFilter(tabView.getResources().getColor(
						R.color.TabImageColorFilterSelected));
				TextView tv = (TextView) tabView
						.findViewById(R.id.tab_indicator_tv_title);
				tv.setTextColor(tabView.getResources().getColor(
						R.color.TabTextSelected));
			}
		}

	}

	/**
	 * GONE rather than INVISIBLE, so no empty slot is left where the menu tab was.
	 */
	public static void removMenu(MainActivity mainActivity) {
		View v = mainActivity.findViewById(R.id.footer);
		((RelativeLayout) v.findViewById(R.id.footer_menu))
				.setVisibility(View.GONE);
	}

	/**
	 * The switch uses tab to pick the container that gets the listener, while the icon and title
	 * are set on resourceFather. Callers pass matching pairs, such as footer_card with CARD_TAB.
	 * The icon gets the unselected TabImageColorFilter tint.
	 */
	private static void SetFooterIconAndText_Impl(
			BaseActivityAnalytics mainActivity, int resourceFather,
			int resourceIcon, int resourceTitle, OnClickListener onClick,
			MainActivityTabs tab) {

		View v = mainActivity.findViewById(R.id.footer);
		switch (tab) {
			case CARD_TAB:
				RelativeLayout rl = (RelativeLayout) v
						.findViewById(R.id.footer_card);
				rl.setOnClickListener(onClick);
				break;
			case MAPS_TAB:
				rl = (RelativeLayout) v.findViewById(R.id.footer_location);
				rl.setOnClickListener(onClick);
				break;
			case NEWS_TAB:
				rl = (RelativeLayout) v.findViewById(R.id.footer_news);
				rl.setOnClickListener(onClick);
				break;
			case MENU_TAB:
				rl = (RelativeLayout) v.findViewById(R.id.footer_menu);
				rl.setOnClickListener(onClick);
				break;
		}
		ImageView iv = (ImageView) v.findViewById(resourceFather)
				.findViewById(R.id.tab_indicator_iv_icon);

		iv.setImageResource(resourceIcon);
		iv.setColorFilter(mainActivity.getResources().getColor(
				R.color.TabImageColorFilter));

		TextView tv = (TextView) v.findViewById(resourceFather).findViewById(
				R.id.tab_indicator_tv_title);
		tv.setText(mainActivity.getResources().getString(resourceTitle));
		tv.setTextColor(mainActivity.getResources().getColor(
				R.color.TabText));
	}

	public static boolean CheckNumberIsLegal(String numberString) {
		return true;
	}

	/**
	 * Focuses the view first because the input method attaches to the focused view; a null view
	 * does nothing. SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
	 */
	public static void showKeyboard(Context context, View v) {
		if (v != null) {
			v.requestFocus();
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Without a target view this toggles the keyboard, so calling it while the keyboard is already
	 * open closes it instead.
	 */
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Sets the window's soft-input mode to hidden as well as hiding the keyboard now, so the
	 * window's stored mode also says hidden. A null view does nothing.
	 */
	public static void hideKeyboard(AppCompatActivity activity, View v) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		if (v != null) {

			IBinder windowToken = v.getWindowToken();
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * Uses the focused view's window token, so with no focused view nothing is hidden.
	 * HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED in place.
	 */
	public static void hideKeyboard(AppCompatActivity activity) {

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		View v = activity.getCurrentFocus();
		if (v != null) {

			IBinder windowToken = v.getWindowToken();
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Binds the hit zone inside header_ref to open SettingsActivity, with the switcher animation
	 * in both directions regardless of NewDesign.
	 */
	public static void SetHeader(final BaseActivityAnalytics mainActivity) {
		View v = mainActivity.findViewById(R.id.header_ref).findViewById(
				R.id.header_hit_zone);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.startActivity(new Intent(mainActivity,
						SettingsActivity.class));
				mainActivity.overridePendingTransition(R.anim.switcher,
						R.anim.switcher);
			}
		});
	}

	public static void SetButtonColors(View view, boolean b) {
		view.setActivated(b);
	}

	/**
	 * GONE on the counter container hides the news badge; SetFooterNewsBadge shows it again for a
	 * positive count.
	 */
	public static void HideFooterNewsCounter(AppCompatActivity activity) {
		activity.findViewById(R.id.footer).findViewById(R.id.footer_news)
				.findViewById(R.id.tab_indicator_rl_icon_counter_number)
				.setVisibility(View.GONE);

	}

	/**
	 * Writes the launcher badge count through a badge content provider at a fixed URI. The first
	 * query only probes whether the provider exists and is readable: a null cursor or a
	 * SecurityException ends the method with no change. A nonzero count inserts a row keyed by the
	 * package and its MainActivity class name, while zero instead updates this package's existing
	 * row to 0.
	 */
	public static void UpdateAppBadge(AppCompatActivity activity, int b) {
		Tools.Log("UpdateAppBadge", "b:" + b);
		// for Samsung
		final Uri uri = Uri.parse("content://com.sec.badge/apps");
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(uri, null, null, null,
					null);
			Tools.Log("UpdateAppBadge", "c:" + c);
			// The cursor is closed at once, since only whether it exists matters.
			if (c != null) {
				c.close();
			} else {
				return;
			}
		} catch (SecurityException e) {
			return;
		}

		if (b != 0) {
			ContentValues cv = new ContentValues();
			cv.put("package", activity.getPackageName());
			cv.put("class", activity.getPackageName() + ".MainActivity");
			cv.put("badgecount", b);

			// An IllegalArgumentException from the provider is printed and ignored, so a rejected
			// insert does not stop the caller.
			Tools.Log("UpdateAppBadge", "cv:" + cv.toString());
			try {
				activity.getContentResolver().insert(Uri.parse("content://com.sec.badge/apps"), cv);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("package", activity.getPackageName());
			cv.put("class", activity.getPackageName() + ".MainActivity");
			cv.put("badgecount", 0);
			Tools.Log("UpdateAppBadge", "cv:" + cv.toString());
			try {
				activity.getContentResolver().update(Uri.parse("content://com.sec.badge/apps"), cv,
						"package=?", new String[] { activity.getPackageName() });
			} catch (IllegalArgumentException  e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the counter, with num as its text, only when num is above 0; zero or a negative count
	 * hides it. Example: 3 gives a visible badge reading "3", and 0 sets it to GONE.
	 */
	public static void SetFooterNewsBadge(BaseActivityAnalytics main, int num) {
		if (num > 0) {
			main.findViewById(R.id.footer).findViewById(R.id.footer_news)
					.findViewById(R.id.tab_indicator_rl_icon_counter_number)
					.setVisibility(View.VISIBLE);
			((TextView) main.findViewById(R.id.footer)
					.findViewById(R.id.footer_news)
					.findViewById(R.id.tab_indicator_tv_icon_counter_number))
					.setText(num + "");
		} else {
			main.findViewById(R.id.footer).findViewById(R.id.footer_news)
					.findViewById(R.id.tab_indicator_rl_icon_counter_number)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * isActive() with no argument reports whether any view is active in the input method. When it
	 * is, the keyboard is toggled with an implicit show flag; otherwise it is toggled with a hide
	 * flag that only closes a keyboard shown implicitly.
	 */
	public static void toggleKeyboard(AppCompatActivity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		} else {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Takes the drawable from the caller instead of AppWrapper, with the same platform-level
	 * switch between setBackground and setBackgroundDrawable.
	 */
	public static void setImageBGToMain(BaseActivityAnalytics activity, int resource, Drawable drawable) {
		if (Build.VERSION.SDK_INT > 16) {
			activity.findViewById(resource).setBackground(drawable);
		} else {
			activity.findViewById(resource).setBackgroundDrawable(drawable);
		}
	}
}
