/*
 * Adapts a branch's menu to an expandable list: each group row is a menu category and each child
 * row is one of its items. The raw items per category id are filtered for the current branch into
 * a second map, and all child lookups and counts read only that filtered map. Groups map to
 * sections through the category id, and each section selects one entry of the menu list for
 * language and header text. It also listens for scrolling and tells a MenuListView which group
 * should drive its pinned header. setElv must be called before rows are bound, because both row
 * builders read the list view's resources.
 */
package com.evdeto.adapters;

import android.animation.LayoutTransition;
import android.util.SparseIntArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.design.MenuListView;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves three roles at once: row source for the list, scroll listener, and the source of
 * pinned-header state for MenuListView.
 */
public class OrderMenuAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener, MenuListView.PinnedHeaderAdapter {

    private static String TAG = MenuPanelAdapter.class.getSimpleName();
    /**
     * Starts at -1 and is only read and written through its getter and setter; nothing in this
     * adapter acts on it.
     */
    private int lastExpandIdx = -1;
    protected String mCurrentCategoryId = "";
    private BaseActivityAnalytics _context;
    /**
     * Stays null until setElv; getChildView, getGroupView and onGroupCollapsed all dereference it.
     */
    private ExpandableListView elv = null;
    private ArrayList<MenuCategory> _categories; // header titles
    // items per category id
    private HashMap<String, ArrayList<MenuItem>> _categoriesIdToItems;
    /**
     * Either a new map of filtered copies or the very same object as _categoriesIdToItems,
     * depending on the HideUnavailableItems resource; see filterData.
     */
    private HashMap<String, ArrayList<MenuItem>> _categoriesIdToItemsAfterFilter;
    /**
     * Category id to section index. The section index is used directly as an index into
     * _listMenuRoot.
     */
    private HashMap<String, Integer> _headerToSection;
    /**
     * Section index to the group position where that section begins.
     */
    private SparseIntArray _sectionToPosition;
    private ArrayList<Menu> _listMenuRoot;
    /**
     * Public switch read on every child bind; while true each child row gets the slide animation
     * built in getChildView.
     */
    public boolean duringExpandable = false;
    private String _branchId;

    /**
     * Keeps the caller's collections by reference and filters once, so the filtered map exists
     * before the list first asks for child counts.
     */
    public OrderMenuAdapter(BaseActivityAnalytics context, ArrayList<MenuCategory> categories, HashMap<String, ArrayList<MenuItem>> categoriesIdToItems, HashMap<String, Integer> headerToSections,
                            SparseIntArray sectionsToPostions, ArrayList<Menu> menus, String branchId) {
        this._context = context;
        this._categories = categories;
        this._categoriesIdToItems = categoriesIdToItems;
        this._headerToSection = headerToSections;
        this._sectionToPosition = sectionsToPostions;
        _listMenuRoot = menus;
        _branchId = branchId;
        _categoriesIdToItemsAfterFilter = new HashMap<>();
        filterData(_branchId);
    }


    /**
     * Changing the branch refilters and notifies, so rows redraw with the new availability.
     */
    public void updateBranch(String branchId) {
        _branchId = branchId;
        filterData(_branchId);
    }

    public ArrayList<Menu> getMenus() {
        return _listMenuRoot;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        Tools.Log("getChild",
                "groupPosition:" + groupPosition
                        + " childPosition:" + childPosititon);
        String id;
        if (_categories.size() > groupPosition) {
            id = _categories.get(groupPosition).getId();
        } else {
            id = _categories.get(_categories.size() - 1).getId();
        }
        return _categoriesIdToItemsAfterFilter.get(id).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final LayoutInflater infalInflater = (LayoutInflater) _context
                .getSystemService(_context.LAYOUT_INFLATER_SERVICE);

        Tools.Log("getChildView", "groupPosition:" + groupPosition
                + " childPosition:" + childPosition);
        // When the list has a layout animation, its duration is forced to 1000 ms on every child
        // bind; the layout transition below is only logged.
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
        // With a single child type, any recycled view already has the ordermenu_item layout.
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.ordermenu_item, parent,
                    false);
        }
        convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuSubHeaderExpandBG));
        final TextViewFont txtName = (TextViewFont) convertView
                .findViewById(R.id.ordermenu_item_panel_tv_name);

        // The row's tag holds the item id, so the row view alone identifies its item.
        convertView.setTag(((MenuItem) getChild(groupPosition, childPosition)).getId());

        txtName.setTextWithCD(childText);
        // Title and detail colours are set again on every bind because the unavailable-branch path
        // below swaps them, and recycled rows keep the swapped colours otherwise.
        txtName.setTextColor(_context.getResources().getColor(R.color.MenuItemTitle));
        // Text direction comes from the menu of the section this group belongs to.
        txtName.setTextDirection(this.getMenuForPosition(groupPosition).getLanguage());

        // content direction 1 is right-to-left
        final boolean rotateAll = txtName.getmContentDirection() == 1;

        int rotation = 0;
        if (rotateAll) {
            rotation = 0;
        }
        final TextViewFont txtDetails = (TextViewFont) convertView
                .findViewById(R.id.ordermenu_item_panel_tv_details);

        txtDetails.setTextColor(_context.getResources().getColor(R.color.MenuItemContent));
        String desc = ((MenuItem) getChild(groupPosition, childPosition)).getDescription();
        // If the current branch is listed as unavailable for this item, the description becomes
        // the not-available message and the title and detail colours are swapped. When hiding is
        // on and the map was filtered with this branch, such items are already removed, so this
        // mainly applies when hiding is off.
        if (((MenuItem) getChild(groupPosition, childPosition)).getUnavailableInBranches() != null
                && ((MenuItem) getChild(groupPosition, childPosition)).getUnavailableInBranches().size() > 0) {
            for (String brId : ((MenuItem) getChild(groupPosition, childPosition)).getUnavailableInBranches()) {
                if (brId.equals(_branchId)) {
                    desc = convertView.getResources().getString(R.string.order_not_available_branch);
                    txtDetails.setTextColor(_context.getResources().getColor(R.color.MenuItemTitle));
                    txtName.setTextColor(_context.getResources().getColor(R.color.MenuItemContent));
                }
            }
        }
        // An empty description collapses the details line entirely (GONE) rather than leaving
        // blank space.
        if (Tools.isStringEmpty(desc)) {
            txtDetails.setVisibility(View.GONE);
        } else {
            txtDetails.setVisibility(View.VISIBLE);
            txtDetails.setTextWithCD(desc);
        }

        // Horizontally the row stays shifted by one own width for the whole run; vertically it
        // moves from one own height above to one own height below.
        final TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 1.0f);

        // Lower rows animate longer: childPosition 2 with a resource value of 100 ms gives (2 + 1)
        // × 100 = 300 ms.
        ta.setDuration((childPosition + 1) * convertView.getResources().getInteger(R.integer.time_to_expand_menu_item_ms));

        // Rotation is 0 here, which clears any Y rotation a recycled view may carry.
        txtName.setRotationY(rotation);
        txtDetails.setRotationY(rotation);

        if (duringExpandable)
            convertView.setAnimation(ta);

        // The divider is always shown; only its colour differs, with the header-line colour on a
        // group's last child and the subheader-line colour elsewhere.
        convertView.findViewById(R.id.ordermenu_item_panel_bottom_line).setVisibility(View.VISIBLE);

        if (isLastChild) {
            convertView.findViewById(R.id.ordermenu_item_panel_bottom_line).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
        } else {

            convertView.findViewById(R.id.ordermenu_item_panel_bottom_line).setBackgroundColor(getElv().getResources().getColor(R.color.MenuSubHeaderLine));
        }

        return convertView;
    }

    private String getStringChild(int groupPosition, int childPosition) {
        return ((MenuItem) getChild(groupPosition, childPosition)).getName();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return _categoriesIdToItemsAfterFilter.containsKey(_categories
                .get(groupPosition).getId()) ? _categoriesIdToItemsAfterFilter
                .get(_categories.get(groupPosition).getId()).size() : 0;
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        MenuCategory mc = (MenuCategory) getGroup(groupPosition);
        Tools.Log("getGroupView", "groupPosition:" + groupPosition
                + " isExpanded:" + isExpanded);
        String headerTitle = mc.getName();

        Tools.Log("getGroupView", "headerTitle:" + headerTitle);
        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) _context
                    .getSystemService(_context.LAYOUT_INFLATER_SERVICE);
            try {
                convertView = infalInflater.inflate(
                        R.layout.ordermenu_subheader, parent, false);
            } catch (InflateException e) {
                Tools.Log(e);
            }
            convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuBG));
        }

        // Every bind first resets the strips, their colours and the title to visible, because
        // recycled headers keep the state of whatever group used them before.
        convertView.findViewById(R.id.ordermenu_subheader_panel_category_title).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.ordermenu_subheader_panel_top).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.ordermenu_subheader_panel_bottom).setVisibility(View.VISIBLE);
        ((View) convertView.findViewById(R.id.ordermenu_subheader_panel_top).findViewById(R.id.line_view)).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
        ((View) convertView.findViewById(R.id.ordermenu_subheader_panel_bottom)).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));

        // Expanded groups show a grey bottom strip and the expanded background. Collapsed groups
        // hide the bottom strip with INVISIBLE, which keeps its space, and use MenuBG.
        if (isExpanded) {
            convertView.findViewById(R.id.ordermenu_subheader_panel_bottom).setVisibility(View.VISIBLE);
            ((View) convertView.findViewById(R.id.ordermenu_subheader_panel_bottom)).setBackgroundColor(_context.getResources().getColor(R.color.Grey));
            convertView.findViewById(R.id.ordermenu_subheader_panel_top).setVisibility(View.VISIBLE);
            ((View) convertView.findViewById(R.id.ordermenu_subheader_panel_top).findViewById(R.id.line_view)).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));

            convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuSubHeaderExpandBG));

        } else {
            convertView.findViewById(R.id.ordermenu_subheader_panel_bottom).setVisibility(View.INVISIBLE);
            ((View) convertView.findViewById(R.id.ordermenu_subheader_panel_bottom)).setBackgroundColor(_context.getResources().getColor(R.color.MenuHeaderLine));
            convertView.findViewById(R.id.ordermenu_subheader_panel_top).setVisibility(View.VISIBLE);
            ((View) convertView.findViewById(R.id.ordermenu_subheader_panel_top).findViewById(R.id.line_view)).setBackgroundColor(getElv().getResources().getColor(R.color.MenuHeaderLine));
            convertView.setBackgroundColor(_context.getResources().getColor(R.color.MenuBG));

        }

        // The first group of a section always shows both strips. With sections starting at groups
        // 0, 3 and 6, group 3 is section 1, whose first position is 3, so it matches.
        int section = getSectionForPosition(groupPosition);
        int firstPostionForSection = getPositionForSection(section);
        Tools.Log("getGroupView", "section:" + section + " firstPostionForSection:" + firstPostionForSection + " groupPosition:" + groupPosition);
        if (firstPostionForSection == groupPosition) {
            convertView.findViewById(R.id.ordermenu_subheader_panel_top).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ordermenu_subheader_panel_bottom).setVisibility(View.VISIBLE);
        }

        TextViewFont lblListHeader = (TextViewFont) convertView
                .findViewById(R.id.ordermenu_subheader_panel_category_title);

        lblListHeader.setTextWithCD(headerTitle);
        lblListHeader.setTextColor(getElv().getResources().getColor(R.color.MenuSubHeaderExpandText));
        lblListHeader.setVisibility(View.VISIBLE);
        lblListHeader.setTextDirection(this.getMenuForPosition(groupPosition).getLanguage());

        // content direction 1 is right-to-left
        final boolean rotateText = lblListHeader.getmContentDirection() == 1;

        // For right-to-left content the container is turned 180° around Y, which mirrors its
        // layout, and the title is turned 180° as well, so the two rotations cancel and the text
        // still reads normally.
        int rotation = 0;
        if (rotateText) {
            rotation = 180;
        }
        convertView.findViewById(R.id.ordermenu_subheader_panel_category_rl).setRotationY(rotation);
        lblListHeader.setRotationY(rotation);

        // These two overrides run last, after the section-start rule. The final group hides its
        // bottom strip, but with a single category that group is also the only one, and the later
        // check makes the strip visible again.
        if (groupPosition == _categories.size() - 1) {
            convertView.findViewById(R.id.ordermenu_subheader_panel_bottom).setVisibility(View.INVISIBLE);
        }

        if (_categories.size() == 1) {
            convertView.findViewById(R.id.ordermenu_subheader_panel_bottom).setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Goes from group position to category id to section, and then uses the section as the index
     * into the menu list.
     */
    public Menu getMenuForPosition(int position) {
        final int section = getSectionForPosition(position);
        return getMenus().get(section);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only one child layout exists, so recycling never has to match child types.
     */
    @Override
    public int getChildTypeCount() {
        return 1;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    public int getLastExpandIdx() {
        return this.lastExpandIdx;
    }

    public void setLastExpandIdx(int lastExpandIdx) {
        this.lastExpandIdx = lastExpandIdx;
    }

    @Override
    public int getPinnedHeaderState(int groupPosition, int count) {
        Tools.Log("getPinnedHeaderState", "groupPosition:" + groupPosition);
        // No data or invalid position: don't show pinned header (0)
        if (getGroupCount() == 0 || groupPosition < 0) {
            return 0;
        }

        final int section = getSectionForPosition(groupPosition);
        // With sections starting at groups 0, 3 and 6, group 5 sits right before section 2 and
        // gets state 2. For the final section, there is no next section and the next position is
        // -1.
        final int nextSectionPosition = _sectionToPosition.indexOfKey(section + 1) >= 0
                ? getPositionForSection(section + 1) : -1;
        Tools.Log("getPinnedHeaderState", "section:" + section + " nextSectionPosition:" + nextSectionPosition);
        // Last group before the next section: header is pushed up (2)
        if (nextSectionPosition != -1 && groupPosition == nextSectionPosition - 1) {
            return 2;
        }

        // Otherwise header is visible (1)
        return 1;
    }

    /**
     * A section with no entry, or one mapped to -1, falls back to the last group index: with 8
     * categories that is 7. getPinnedHeaderState checks indexOfKey first, so it never reaches this
     * fallback.
     */
    private int getPositionForSection(int section) {
        Tools.Log("getPositionForSection", "section:" + section);
        return _sectionToPosition.get(section, -1) != -1 ? _sectionToPosition.get(section) : _categories.size() - 1;

    }


    /**
     * Clamps out-of-range positions to the last category, like getChild, and relies on every
     * category id having an entry in _headerToSection.
     */
    private int getSectionForPosition(int groupPosition) {
        Tools.Log("getSectionForPosition", "groupPosition:" + groupPosition);
        String id;
        if (_categories.size() > groupPosition) {
            id = _categories.get(groupPosition).getId();
        } else {
            id = _categories.get(_categories.size() - 1).getId();
        }
        return _headerToSection.get(id);
    }

    /**
     * The header text is the name of the section's menu, not of the category.
     */
    public String getHeaderStringForPosition(int position) {
        final int section = getSectionForPosition(position);
        return getMenus().get(section).getName();
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Tools.Log("onScroll", "firstVisibleItem:" + firstVisibleItem +
                " visibleItemCount:" + visibleItemCount +
                " totalItemCount:" + totalItemCount);
        if (view instanceof MenuListView) {
            // Tell list view to update pinned header itself
            final MenuListView listView = (MenuListView) view;
            final long packedPosition = listView.getExpandableListPosition(firstVisibleItem);
            final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            Tools.Log("onScroll", "packedPosition:" + packedPosition +
                    " groupPosition:" + groupPosition);

            listView.configureHeaderView(groupPosition, totalItemCount);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public ExpandableListView getElv() {
        return elv;
    }

    /**
     * Must be set before the list binds any rows.
     */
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
        final MenuCategory cat = (MenuCategory) getGroup(groupPos);

        cat.setRateIsActive(false);
        Tools.Log("onGroupCollapsedStartEnd", "groupPos:" + groupPos);
    }

    /**
     * Only the first list given for a category id is stored, and later lists for the same id are
     * ignored. The refilter and notify still run each time. The map written to is the one passed
     * into the constructor, so the caller sees the addition too.
     */
    public void addItemsToCategory(String categoryId, ArrayList<MenuItem> menuItems) {
        Tools.Log(TAG, "addItemsToCategory categoryId:" + categoryId);

        if (!_categoriesIdToItems.containsKey(categoryId)) {
            _categoriesIdToItems.put(categoryId, menuItems);
        }
        filterData(_branchId);
    }

    /**
     * With HideUnavailableItems on, a new map is built per call. Each non-null list is copied
     * without the items whose unavailable-branch list contains branchId: for items A (unavailable
     * in b1) and B with branch b1, the copy is [B]. Categories whose list is null get no entry and
     * report 0 children. With the flag off, the filtered field is the raw map itself, so later
     * additions show without a copy. The list is notified in both cases.
     */
    public void filterData(String branchId) {
        boolean isHideUnavailable = AppWrapper.getAppWrapper().getResources().getBoolean(R.bool.HideUnavailableItems);
        if (isHideUnavailable) {
            _categoriesIdToItemsAfterFilter = new HashMap<>();
            if (_categoriesIdToItems != null) {
                Iterator<Map.Entry<String, ArrayList<MenuItem>>> it = _categoriesIdToItems.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ArrayList<MenuItem>> pair = it.next();
                    if (pair.getValue() != null) {
                        ArrayList<MenuItem> result = new ArrayList<>();
                        for (MenuItem mi : pair.getValue()) {
                            if (mi.getUnavailableInBranches() != null && mi.getUnavailableInBranches().contains(branchId)) {
                                continue;
                            }
                            result.add(mi);
                        }
                        _categoriesIdToItemsAfterFilter.put(pair.getKey(), result);
                    }
                }
            }
        } else {
            _categoriesIdToItemsAfterFilter = _categoriesIdToItems;
        }
        notifyDataSetChanged();
    }


}
