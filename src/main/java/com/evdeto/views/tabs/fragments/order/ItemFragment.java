/*
 * Shows one menu item in the order tab and lets the user configure and add it to the shared order.
 * The screen shows a header image, the name, the price range, a description, a quantity control,
 * and a section of chips for sizes, ingredients and each option component. updateView picks the
 * item's order data (miod) from one of three sources: the edited order line, a JSON copy of the
 * per-business cache, or a background load by LoadMenuItemOrderData that caches the result and
 * calls updateView again. Each section is a RecyclerView driven by IngredientsAdapter and a
 * SpanSizeLookup; chip taps and dialog choices write back into miod, and updateTotal then
 * revalidates it. Only a valid configuration gets an add button, which runs addToOrder and then
 * opens the bag; all shared state lives in AppWrapper's OrderTabData.
 */
package com.evdeto.views.tabs.fragments.order;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.NetworkTools;
import com.evdeto.backend.OrderBackend;
import com.evdeto.configuration.code.CodeConfiguration;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.logic.menu.MenuItemOrderDataLogic;
import com.evdeto.logic.menu.OrderItemComponentOptionLogic;
import com.evdeto.model.menu.Ingredient;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.SizeOption;
import com.evdeto.views.tabs.design.LabelsDialog;
import com.evdeto.views.tabs.design.MarginDecoration;
import com.evdeto.views.tabs.design.OrderTabQuantityController;
import com.evdeto.views.tabs.design.TextViewHolder;
import com.evdeto.views.tabs.design.TextViewTag;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class ItemFragment extends FragmentWTab {

    /**
     * The item configuration being edited; chip changes mutate it and addToOrder puts it into the
     * order line. It stays null until one of the sources in updateView supplies it.
     */
    private MenuItemOrderData miod;
    private View orderTabItemDescription;
    /**
     * Set by updateView when no size could be resolved for the item; updateTotal then blocks
     * adding and shows a size-not-found message instead of the price.
     */
    private boolean noSizeFoundForItem;
    /**
     * Holds the most recently inflated header, so a finished LoadImageForItem puts the image into
     * whichever header is current at that time.
     */
    private View headerImageView;

    /**
     * Every piece of order state (menu item, order, edit index, caches) comes from this one
     * app-wide object, so other order-tab screens see the changes made here.
     */
    private OrderTabData getOrderTabData() {
        return AppWrapper.getAppWrapper().getOrderTabData();
    }

    /**
     * Clears the edit index so the next item opened starts a new order line. It then goes back to
     * the category screen when a category is selected, or to the menus screen otherwise. It
     * returns false after navigating and true only if looking up the tab index throws.
     */
    @Override
    public boolean onBackPressed() {
        try {
            getOrderTabData().setFromOrderIdx(null);
            if (getOrderTabData().getMenuCategory() != null) {
                ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.CATEGORY));
                return false;
            } else {
                ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                return false;
            }
        } catch (IndexForTabTypeNotFound e) {
            e.printStackTrace();
        } catch (ConfigurationNotInit configurationNotInit) {
            configurationNotInit.printStackTrace();
        }
        return true;
    }

    public static ItemFragment newInstance() {
        ItemFragment fragmentFirst = new ItemFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reached only from the add button that updateTotal attaches when validation passes. It builds
     * a line from the current quantity and miod.
     */
    private void addToOrder() {
        try {
            OrderTabQuantityController orderTabQuantityController = (OrderTabQuantityController) getView().findViewById(R.id.order_tab_item_quantity);


            OrderMenuItem orderMenuItem = new OrderMenuItem();
            orderMenuItem.setCount(orderTabQuantityController.getQuantity());
            orderMenuItem.setConfiguredMenuItemOrderData(miod);
            orderMenuItem.setIsIncludedInOrder(true);

            // An order holds items of one business. When the selected business differs from the
            // order's business, the existing lines are dropped before the new one is added. When
            // no business is selected, this check is skipped.
            if (getOrderTabData().getSelectedBusiness() != null && !getOrderTabData().getSelectedBusiness().getId().equals(getOrderTabData().getOrder().getBusinessId())) {
                /** remove previous items from order */
                getOrderTabData().getOrder().getOrderItems().clear();
                getOrderTabData().getOrder().setBusinessId(Tools.getBusinessIdToOrder());
            }

            if (getOrderTabData().getFromOrderIdx() == null) {
                getOrderTabData().getOrder().getOrderItems().add(orderMenuItem);
            } else {
                getOrderTabData().getOrder().getOrderItems().set(getOrderTabData().getFromOrderIdx(), orderMenuItem);
            }

            // Reset before navigating so that opening another item later appends instead of
            // overwriting this line.
            getOrderTabData().setFromOrderIdx(null);
            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));

        } catch (IndexForTabTypeNotFound e) {
            e.printStackTrace();
        } catch (ConfigurationNotInit configurationNotInit) {
            configurationNotInit.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.order_tab_item, container, false);
        view.findViewById(R.id.order_tab_item_inner_header).findViewById(R.id.order_tab_inner_header_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The cart button leaves without adding anything and also drops the edit index, so
        // reopening an item starts fresh.
        view.findViewById(R.id.order_tab_item_inner_header).findViewById(R.id.order_tab_inner_header_cart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    getOrderTabData().setFromOrderIdx(null);
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
                } catch (IndexForTabTypeNotFound e) {
                    e.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }

            }
        });

        final OrderTabQuantityController orderTabQuantityController = (OrderTabQuantityController) view.findViewById(R.id.order_tab_item_quantity);
        // Changing the quantity only recomputes the button label and price; miod is not touched.
        orderTabQuantityController.setOnQuantityChanged(new OrderTabQuantityController.OnQuantityChanged() {

            @Override
            public void run() {
                updateTotal(view);
            }
        });
        // Builds the content right away; when miod is not yet available this shows the loading
        // dialog and the sections appear after LoadMenuItemOrderData calls updateView.
        updateView(view);
        return view;
    }

    /**
     * Rebuilds the whole details list on every call, and does nothing unless the fragment is added
     * and a menu item is selected. Sections are added in a fixed order: header, description, size,
     * ingredients, components, spacer.
     */
    public void updateView(final View view) {
        if (isAdded() && getOrderTabData().getMenuItem() != null) {

            /** set title & branch name */
            String titleStr = AppWrapper.getAppWrapper().getOrderTabData().getMenuItem().getName();
            // The header title is the item name followed by a space and the branch name when a
            // branch is selected, for example "Burger" plus " Central" gives "Burger Central".
            String addToTitle = "";
            if (getOrderTabData().getSelectedBranch() != null) {
                addToTitle += " " + getOrderTabData().getSelectedBranch().getName();
            }

            ((TextViewFont) view.findViewById(R.id.order_tab_item_inner_header).findViewById(R.id.order_tab_inner_header_title)).setText(titleStr + addToTitle);

            /** setup linear layout that contains the content */
            final LinearLayout ll = (LinearLayout) view.findViewById(R.id.order_tab_item_details_ll);
            // Clearing first keeps repeated calls, such as the one after the background load, from
            // stacking duplicate sections.
            ll.removeAllViews();

            /** add item image and description */
            headerImageView = getActivity().getLayoutInflater().inflate(R.layout.order_tab_item_item, ll, false);

            // The image is set here only when useVolley is false: from local storage if it exists,
            // otherwise by a background fetch.
            if (!CodeConfiguration.useVolley) {
                /** set item image */
                if (MediaBackend.isMenuItemDrawableLocalExist(getOrderTabData().getMenuItem().getId())) {
                    ((ImageView) headerImageView.findViewById(R.id.order_tab_item_item_image)).setImageDrawable(MediaBackend.GetMenuItemDrawableLocal(getOrderTabData().getMenuItem().getId()));
                } else {
                    // The result is applied in LoadImageForItem.onPostExecute on a fixed-size
                    // thread pool.
                    new LoadImageForItem().executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), new String[]{getOrderTabData().getMenuItem().getId()});
                }
            }

            ll.addView(headerImageView);

            /** set item name and price */
            ((TextViewFont) headerImageView.findViewById(R.id.order_tab_item_item_name)).setText(getOrderTabData().getMenuItem().getName());
            ((TextViewFont) headerImageView.findViewById(R.id.order_tab_item_item_prices)).setText(getOrderTabData().getMinMaxPriceForItem(getOrderTabData().getMenuItem().getId()));

            /** set item description if needed */
            if (!Tools.isStringEmpty(getOrderTabData().getMenuItem().getDescription())) {
                // Added only when the description is non-empty, so the list has no description row
                // for items without one.
                orderTabItemDescription = getActivity().getLayoutInflater().inflate(R.layout.order_tab_item_description, ll, false);
                ((TextViewFont) orderTabItemDescription.findViewById(R.id.order_tab_item_description_text)).setText(getOrderTabData().getMenuItem().getDescription());
                ll.addView(orderTabItemDescription);
            }

            /** set quantity */
            if (getOrderTabData().getFromOrderIdx() != null) {
                // When editing, the quantity starts at the existing line's count; a new item
                // resets the control.
                final OrderTabQuantityController orderTabQuantityController = (OrderTabQuantityController) view.findViewById(R.id.order_tab_item_quantity);
                orderTabQuantityController.setQuantity(getOrderTabData().getOrder().getOrderItems().get(getOrderTabData().getFromOrderIdx()).getCount());
            } else {
                final OrderTabQuantityController orderTabQuantityController = (OrderTabQuantityController) view.findViewById(R.id.order_tab_item_quantity);
                orderTabQuantityController.resetQuantity();
            }

            /** set options if relevant */
            miod = null;
            // When editing, the order line's own configuration is used. Otherwise a cached entry
            // for this item under the current business is used.
            if (getOrderTabData().getFromOrderIdx() != null) {
                miod = getOrderTabData().getOrder().getOrderItems().get(getOrderTabData().getFromOrderIdx()).getConfiguredMenuItemOrderData();
            } else if (getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).containsKey(getOrderTabData().getMenuItem().getId())) {
                // The JSON round trip produces a separate object, so chip edits change this copy
                // and not the cached entry that later openings start from.
                miod = NetworkTools.Json.getObjectFromJson(NetworkTools.Json.createJsonStringFromObject(getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).get(getOrderTabData().getMenuItem().getId())), MenuItemOrderData.class);
            }

            // Neither source has data, so a loading dialog is shown and the item is fetched. The
            // dialog is cancelled in onPostExecute, which calls updateView again.
            if (miod == null) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "ItemFragment::updateView(view)").show();
                new LoadMenuItemOrderData().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), new String[]{getOrderTabData().getMenuItem().getId()});
            } else {
                /** mark serving option selected by the user */
                if (getOrderTabData().getSelectedServingOption() != null && miod.getMenuItemServingOptions() != null) {
                    // Carries the serving option the user chose elsewhere in the tab into the
                    // item's selected serving option.
                    miod.getMenuItemServingOptions().getSelectedServingOption().setSelectedServingOptionId(getOrderTabData().getSelectedServingOption().getId());
                }

                // A 1000-pixel grey filler view, appended after all sections at the end of this
                // branch.
                final View empty = new View(getContext());
                empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
                empty.setBackgroundColor(0xFFEBEBEB);

                /** size */
                noSizeFoundForItem = false;

                // The order's default serving option decides which serving option's sizes are
                // offered.
                String servingOptionId = null;
                if (getOrderTabData().getOrder() != null && getOrderTabData().getOrder().getDefaultServingOptionId() != null) {
                    servingOptionId = getOrderTabData().getOrder().getDefaultServingOptionId();
                }

                // Starts at 0 when the order has no default, and at -1 when a default id is given
                // and must be matched. For example, default "so2" with options [so1, so2] ends at
                // 1, while "so9" stays -1, no size section is built and noSizeFoundForItem is set.
                int idxOfSo = -1;
                if (servingOptionId == null) {
                    idxOfSo = 0;
                }

                // When serving options are missing, the loop runs over an empty list; if several
                // options match the id, the last one wins.
                for (OrderItemServingOption so : miod.getMenuItemServingOptions() != null && miod.getMenuItemServingOptions().getServingOptions() != null ? miod.getMenuItemServingOptions().getServingOptions() : new ArrayList<OrderItemServingOption>()) {
                    if (so.getServingOptionId().equals(servingOptionId)) {
                        idxOfSo = miod.getMenuItemServingOptions().getServingOptions().indexOf(so);
                    }
                }

                // A serving option with exactly one size gets that size selected automatically. No
                // size section is shown and noSizeFoundForItem stays false.
                if (miod.getMenuItemServingOptions() != null && miod.getMenuItemServingOptions().getServingOptions() != null &&
                        miod.getMenuItemServingOptions().getServingOptions().size() > 0 &&
                        (idxOfSo > -1 && miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions() != null)
                        && miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions().size() == 1) {
                    miod.getMenuItemServingOptions().getSelectedServingOption().setSelectedMenuSizeId(miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions().get(0).getMenuSizeId());
                } else if (miod.getMenuItemServingOptions() != null && miod.getMenuItemServingOptions().getServingOptions() != null &&
                        miod.getMenuItemServingOptions().getServingOptions().size() > 0 &&
                        (idxOfSo > -1 && miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions() != null)
                        && miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions().size() > 0
                        && !Tools.isStringEmpty(miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions().get(0).getMenuSizeRef().getName())) {
                    /***  quick selection and full information will be provided by a dialog (similar to ingredients with multi choices allowed but at least one and no more than one can be chosen) */

                    /** create labels for quick selection */
                    final List<String> labels = new ArrayList<>();
                    final List<String> labelsFull = new ArrayList<>();
                    final List<Double> prices = new ArrayList<>();
                    // This branch needs at least two sizes and a non-empty name on the first one.
                    // labels holds only the currently selected size's name, which becomes the
                    // visible chip; labelsFull and prices list every size in the same order for
                    // the dialog.
                    for (final SizeOption sizeOption : miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions()) {
                        labelsFull.add(sizeOption.getMenuSizeRef().getName());
                        prices.add(sizeOption.getPrice());
                        if (miod.getMenuItemServingOptions().getSelectedServingOption() != null && miod.getMenuItemServingOptions().getSelectedServingOption().getSelectedMenuSizeId() != null && miod.getMenuItemServingOptions().getSelectedServingOption().getSelectedMenuSizeId().equals(sizeOption.getMenuSizeId())) {
                            labels.add(sizeOption.getMenuSizeRef().getName());
                        }
                    }

                    /** Create relative layout that will hold a title & recycler */
                    final RelativeLayout llSizeOption = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.order_tab_item_detail, ll, false);
                    // Width and height are set after inflating so the section fills the row width
                    // and grows with its chips.
                    llSizeOption.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    llSizeOption.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    /** set title */
                    ((TextViewFont) llSizeOption.findViewById(R.id.order_tab_item_detail_title)).setText(R.string.order_size);

                    /** set recycler */
                    final RecyclerView recyclerView = (RecyclerView) llSizeOption.findViewById(R.id.order_tab_item__detail_recycler_view);
                    // Each of the three section types adds the same chip spacing and a non-fixed
                    // size, because the chip count changes as options are chosen or removed.
                    recyclerView.addItemDecoration(new MarginDecoration(getContext()));
                    recyclerView.setHasFixedSize(false);

                    /** provide layout to manager */
                    final GridLayoutManager manager = new GridLayoutManager(getContext(), 20);

                    /** Gridlayout item sizes */
                    manager.setSpanSizeLookup(new SpanSizeLookup(labels, getResources().getString(R.string.order_size), false, true, 1));
                    // Size arguments: single choice, mandatory, one required. With no size
                    // selected, the only chip at position 0 becomes the mandatory placeholder.
                    recyclerView.setLayoutManager(manager);
                    // This component exists only for the dialog, so it enforces exactly one chosen
                    // size. It is not added to miod.
                    OrderItemComponent oic = new OrderItemComponent();
                    oic.setMaxNumOfMarkedOptions(1);
                    oic.setMinNumOfMarkedComponentOptions(1);

                    // Because the section is mandatory, any tap opens the dialog; the chosen name
                    // is written back as the selected menu size id via updateHandlerObject.
                    recyclerView.setAdapter(new IngredientsAdapter(labels, labelsFull, null, true, false, getResources().getString(R.string.order_size), recyclerView, prices, oic, miod.getMenuItemServingOptions().getServingOptions().get(idxOfSo).getSizeOptions(), 1, view));
                    ll.addView(llSizeOption);
                } else {
                    // Covers missing serving options, an unmatched default id, an empty size list
                    // and an empty first size name. updateTotal will refuse to add the item.
                    noSizeFoundForItem = true;
                }

                /** ingredients */
                if (miod.getIngredients() != null && miod.getIngredients().size() > 0) {
                    /***  quick selection and full information will be provided by a dialog (similar to ingredients with multi choices allowed and with or without mandatory) */

                    /** create labels for quick selection */
                    final List<String> labels = new ArrayList<>();
                    final List<String> labelsFull = new ArrayList<>();
                    final List<String> mandatories = new ArrayList<>();
                    // labels holds the currently selected ingredients. mandatories holds names
                    // that a tap cannot remove. A null mandatory flag counts as not mandatory.
                    for (final Ingredient ingredient : miod.getIngredients()) {
                        labelsFull.add(ingredient.getName());
                        if (ingredient.getIsMandatory() != null && ingredient.getIsMandatory()) {
                            mandatories.add(ingredient.getName());
                        }
                        if (ingredient.getIsSelected()) {
                            labels.add(ingredient.getName());
                        }
                    }

                    /** Create relative layout that will hold a title & recycler */
                    final RelativeLayout llIngredients = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.order_tab_item_detail, ll, false);
                    llIngredients.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    llIngredients.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    /** set title */
                    ((TextViewFont) llIngredients.findViewById(R.id.order_tab_item_detail_title)).setText(R.string.order_ingredients_title);

                    /** set recycler */
                    final RecyclerView recyclerView = (RecyclerView) llIngredients.findViewById(R.id.order_tab_item__detail_recycler_view);
                    recyclerView.addItemDecoration(new MarginDecoration(getContext()));
                    recyclerView.setHasFixedSize(false);

                    /** provide layout to manager */
                    final GridLayoutManager manager = new GridLayoutManager(getContext(), 20, GridLayoutManager.VERTICAL, false);

                    /** Gridlayout item sizes */
                    manager.setSpanSizeLookup(new SpanSizeLookup(labels, getResources().getString(R.string.order_ingredients_title), true, false, 0));
                    // Ingredients are multi-choice and not mandatory, so the grid always ends with
                    // a "+" chip that opens the dialog.
                    recyclerView.setLayoutManager(manager);

                    // Without prices or a component, the dialog shows plain ingredient names. Taps
                    // on chips mark them for removal instead of opening the dialog.
                    recyclerView.setAdapter(new IngredientsAdapter(labels, labelsFull, mandatories, false, true, getResources().getString(R.string.order_ingredients_title), recyclerView, null, null, miod.getIngredients(), 0, view));
                    ll.addView(llIngredients);
                }

                /** option components */
                if (miod.getOrderItemComponents() != null) {
                    // One titled chip section per component. labels lists the options whose ids
                    // are already in the component's chosen list.
                    for (final OrderItemComponent orderItemComponent : miod.getOrderItemComponents()) {
                        String title = orderItemComponent.getTitle();
                        final ArrayList<String> labels = new ArrayList<>();
                        final ArrayList<String> labelsFull = new ArrayList<>();
                        final List<Double> prices = new ArrayList<>();
                        for (final OrderItemComponentOption option : orderItemComponent.getComponentOptions()) {
                            labelsFull.add(option.getTitle());
                            // Prices are resolved per option for the current inner menu id and
                            // follow labelsFull's order, so index i describes the same option in
                            // both.
                            prices.add(OrderItemComponentOptionLogic.getInstance().getPrice(option, getOrderTabData().getPosInnerMenuId(), false));

                            if (orderItemComponent.getChosenOrderItemComponentOptions() != null && orderItemComponent.getChosenOrderItemComponentOptions().contains(option.getId())) {
                                labels.add(option.getTitle());
                            }
                        }

                        /** Create relative layout that will hold a title & recycler */
                        final RelativeLayout llOption = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.order_tab_item_detail, ll, false);
                        llOption.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        llOption.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        /** set title */
                        ((TextViewFont) llOption.findViewById(R.id.order_tab_item_detail_title)).setText(title);

                        /** set recycler */
                        final RecyclerView recyclerView = (RecyclerView) llOption.findViewById(R.id.order_tab_item__detail_recycler_view);
                        recyclerView.addItemDecoration(new MarginDecoration(getContext()));
                        recyclerView.setHasFixedSize(false);

                        /** provide layout to manager */
                        final GridLayoutManager manager = new GridLayoutManager(getContext(), 20);

                        /** Gridlayout item sizes */
                        boolean isMandatory = false;
                        // A positive minimum makes the section mandatory, which means every tap on
                        // it opens the dialog.
                        if (orderItemComponent.getMinNumOfMakredComponentOptions() != null && orderItemComponent.getMinNumOfMakredComponentOptions() > 0) {
                            isMandatory = true;
                        }
                        boolean isMulti = false;
                        // Multi-choice when both maxima are null, when both are set and below 1,
                        // or when either is above 1. For example, max 3 gives true; max 1 with
                        // included null gives false; max 0 with included null gives false.
                        if ((orderItemComponent.getMaxNumOfMarkedOptions() == null && orderItemComponent.getMaxNumOfMarkedOptionsIncluded()==null) || (orderItemComponent.getMaxNumOfMarkedOptions() != null && orderItemComponent.getMaxNumOfMarkedOptionsIncluded() != null && orderItemComponent.getMaxNumOfMarkedOptions() < 1 && orderItemComponent.getMaxNumOfMarkedOptionsIncluded() < 1) || (orderItemComponent.getMaxNumOfMarkedOptions() != null && orderItemComponent.getMaxNumOfMarkedOptions() > 1) || (orderItemComponent.getMaxNumOfMarkedOptionsIncluded() != null && orderItemComponent.getMaxNumOfMarkedOptionsIncluded() > 1)) {
                            isMulti = true;
                        }
                        // The required count is passed only for mandatory sections; for others it
                        // is 0, so the mandatory placeholder chip never appears.
                        manager.setSpanSizeLookup(new SpanSizeLookup(labels, title, isMulti, isMandatory, isMandatory == true ? orderItemComponent.getMinNumOfMakredComponentOptions() : 0));
                        recyclerView.setLayoutManager(manager);
                        recyclerView.setAdapter(new IngredientsAdapter(labels, labelsFull, null, isMandatory, isMulti, title, recyclerView, prices, orderItemComponent, orderItemComponent.getComponentOptions(), isMandatory == true ? orderItemComponent.getMinNumOfMakredComponentOptions() : 0, view));
                        ll.addView(llOption);
                    }
                }

                // Totals are recomputed only after all sections exist, since their construction
                // sets miod's selected size and noSizeFoundForItem.
                ll.addView(empty);
                updateTotal(view);
            }
        }
    }

    /**
     * The no-argument refresh used by the tab framework and by LoadMenuItemOrderData; it needs the
     * fragment's root view to exist.
     */
    @Override
    public void updateView() {
        if (isAdded() && getView() != null) {
            updateView(getView());
        }
    }

    /**
     * Runs after every chip change, dialog choice and quantity change. It shows the quantity
     * first; a failing check may hide it again.
     */
    private void updateTotal(View view) {
        final OrderTabQuantityController orderTabQuantityController = (OrderTabQuantityController) view.findViewById(R.id.order_tab_item_quantity);
        orderTabQuantityController.showQuantity();

        if (miod != null) {
            // Validates the whole configuration against the current business's branches and its
            // menu items.
            List<LogicValidation> validations = MenuItemOrderDataLogic.getInstance().isApproved(miod, getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), getOrderTabData().getMenuItemToId(Tools.getBusinessIdToOrder()));
            boolean showPrice = true;
            // The list is examined only when its first entry is not OK; then every entry is
            // handled. Each known failure removes the add listener and hides the price, and a
            // later failure's text replaces an earlier one. A missing-option entry without a
            // component hides the price but leaves the title text and quantity unchanged.
            if (validations != null && validations.size() > 0 && validations.get(0).getStatus() != ILogicStatus.OK) {
                for (LogicValidation lv : validations) {
                    switch (lv.getStatus()) {
                        case NOT_ENOUGH_OPTION_MARKED:
                            orderTabQuantityController.getTitleContainer().setOnClickListener(null);
                            if (lv.getOrderItemComponent() != null) {
                                orderTabQuantityController.hideQuantity();
                                orderTabQuantityController.setTitleText(getResources().getString(R.string.order_tab_bag_item_missing_option) + " " + lv.getOrderItemComponent().getTitle());
                            }
                            showPrice = false;
                            break;
                        case TOO_MANY_OPTION_MARKED:
                            orderTabQuantityController.getTitleContainer().setOnClickListener(null);
                            if (lv.getOrderItemComponent() != null) {
                                orderTabQuantityController.hideQuantity();
                                orderTabQuantityController.setTitleText(getResources().getString(R.string.order_tab_bag_item_over_option) + " " + lv.getOrderItemComponent().getTitle());
                            }
                            showPrice = false;
                            break;
                        case SIZE_OPTION_INVALID:
                            orderTabQuantityController.getTitleContainer().setOnClickListener(null);
                            orderTabQuantityController.hideQuantity();
                            orderTabQuantityController.setTitleText(getResources().getString(R.string.order_tab_bag_item_missing_option) + " " + getResources().getString(R.string.order_size));
                            showPrice = false;
                            break;
                        default:
                            break;
                    }
                }
            }

            // The add listener is attached only here, so an invalid configuration has no way to
            // call addToOrder.
            if (showPrice) {
                orderTabQuantityController.getTitleContainer().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ItemFragment.this.addToOrder();
                    }
                });
                // Unit price times quantity, for example 12.5 × 3 = 37.5, which the "%2.2f"
                // pattern after the currency prefix renders as 37.50.
                double price = (MenuItemOrderDataLogic.getInstance().getPrice(miod, getOrderTabData().getPosInnerMenuId(), false) * orderTabQuantityController.getQuantity());
                orderTabQuantityController.setTitleText(String.format(getResources().getString(R.string.order_tab_item_add_to_card), String.format(Tools.getCurrency() + "%2.2f", price)));
            }
        }

        // Checked last so it overrides a valid price: the listener set just above is removed again
        // when no size was found.
        if (noSizeFoundForItem) {
            orderTabQuantityController.getTitleContainer().setOnClickListener(null);
            orderTabQuantityController.hideQuantity();
            if (getOrderTabData().getSelectedServingOption() != null) {
                orderTabQuantityController.setTitleText(String.format(getResources().getString(R.string.size_for_item_not_found), getOrderTabData().getSelectedServingOption().getServingOptionTag()));
            } else {
                orderTabQuantityController.setTitleText(getResources().getString(R.string.size_for_item_not_found_no_so));
            }
        }
    }

    /**
     * Maps each chip to a width on a 20-span grid, estimated from its label's character count, so
     * short labels share a row.
     */
    class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private List<String> labels;
        private String title;
        private final boolean isMulti;
        private final boolean isMandatory;
        /**
         * Estimated row count, derived from the running total of spans returned for label chips.
         */
        private int numberOfLines = 0;
        private int accumulateSpans = 0;
        private int mandatoryAmount = 0;

        /**
         * Called after the dialog replaces the adapter's list, so the lookup and the adapter keep
         * sharing one list. That shared list is why removals in the adapter also change these
         * widths.
         */
        public void setLabels(List<String> labels) {
            this.labels = labels;
        }

        public int getNumberOfLines() {
            return numberOfLines;
        }

        public SpanSizeLookup(final List<String> labels, String title, boolean isMulti, boolean isMandatory, int mandatoryAmount) {
            this.labels = labels;
            this.title = title;
            this.isMulti = isMulti;
            this.isMandatory = isMandatory;
            this.mandatoryAmount = mandatoryAmount;
        }

        @Override
        public int getSpanSize(int position) {
            // A label chip takes length/2 + 3 spans, capped at 20: "Tomato" (6 chars) gives 6, and
            // a 40-char label gives 23, capped to 20. A trailing chip past the labels takes 3
            // spans, or the mandatory text plus title width when it is the mandatory placeholder.
            int ret;
            if (position >= labels.size()) {
                if (isMandatory && position < mandatoryAmount) {
                    ret = (getResources().getString(R.string.item_fragment_mandatory).length() + title.length()) / 2 + 3;
                    ret = Math.min(ret, 20);
                } else {
                    ret = 3;
                }
            } else {
                ret = labels.get(position).length() / 2 + 3;
                ret = Math.min(ret, 20);
                /** calculate number of lines */
                accumulateSpans += ret;
                numberOfLines = accumulateSpans / 20 + ((accumulateSpans % 20) > 0 ? 1 : 0);
            }
            return ret;
        }
    }

    /**
     * T is the element type of objectsToHandle: Ingredient, SizeOption or
     * OrderItemComponentOption. updateHandlerObject uses the first element's type to decide where
     * selections are written.
     */
    class IngredientsAdapter<T> extends RecyclerView.Adapter<TextViewHolder> implements View.OnClickListener {

        private List<String> labels;
        private final List<String> labelsFull;
        private final List<String> mandatories;
        private final boolean isMandatory;
        private final boolean isMulti;
        private final String title;
        /**
         * Positions tapped once and marked for removal. A second tap, or the delayed
         * RemoveItemRunnable, removes them; created on the first tap.
         */
        private ArrayList<Integer> candidatePositions;
        private final RecyclerView rv;
        private View item;
        /**
         * Lock shared by onClick and RemoveItemRunnable around changes to labels and
         * candidatePositions.
         */
        private final Object syncRemoveObject;
        private final List<Double> prices;
        private final OrderItemComponent orderItemComponent;
        private List<T> objectsToHandle;
        private int mandatoryAmount = 0;
        private final View view;
        private int itemHeight = 0;

        /**
         * Reports the layout height of the last bound chip, or 0 before any chip has been bound.
         */
        public int getItemHeight() {
            if (item != null) {
                return item.getLayoutParams().height;
            } else {
                return itemHeight;
            }
        }

        public IngredientsAdapter(final List<String> labels, final List<String> labelsFull, final List<String> mandatories, boolean isMandatory, boolean isMulti, String title, final RecyclerView rv, final List<Double> prices, final OrderItemComponent orderItemComponent, List<T> objectsToHandle, int mandatoyrAmount, View view) {
            this.syncRemoveObject = new Object();
            this.labels = labels;
            this.labelsFull = labelsFull;
            this.mandatories = mandatories;
            this.isMandatory = isMandatory;
            this.isMulti = isMulti;
            this.title = title;
            this.rv = rv;
            this.prices = prices;
            this.orderItemComponent = orderItemComponent;
            this.objectsToHandle = objectsToHandle;
            this.mandatoryAmount = mandatoyrAmount;
            this.view = view;
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_tab_item_ingredient_item, parent, false);
            // Wrap-content width lets each chip fit its text inside the spans the lookup assigns.
            view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            return new TextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, int position) {
            // Positions below labels.size show a label; position labels.size is the trailing chip.
            // A multi section starts it as "+", the mandatory check can turn it into the
            // placeholder, and position 0 otherwise falls back to "+". For example, an empty
            // single-choice component with minimum 1 shows only the mandatory placeholder.
            String label = null;
            TextViewTag.TagFrameType type = TextViewTag.TagFrameType.TAG_FRAME_TYPE_REGULAR;

            if (position == labels.size()) {
                if (isMulti) {
                    label = "+";
                    type = TextViewTag.TagFrameType.TAG_FRAME_TYPE_ADD;
                }

                if (isMandatory && position < this.mandatoryAmount) {
                    label = getResources().getString(R.string.item_fragment_mandatory) + " " + title;
                    type = TextViewTag.TagFrameType.TAG_FRAME_TYPE_MANDATORY;
                } else {
                    if (position == 0) {
                        type = TextViewTag.TagFrameType.TAG_FRAME_TYPE_ADD;
                        label = "+";
                    }
                }

            } else {
                label = labels.get(position);
            }

            // Position and type are stored on the row so onClick can find which chip was tapped.
            holder.rl.setTag(R.string.pref_position, position);

            // Only regular label chips take the remove-candidate style; "+" and mandatory chips
            // keep their look even if their position is marked.
            Boolean isRemoveCandidate = candidatePositions != null && candidatePositions.contains(position);
            if (isRemoveCandidate != null && isRemoveCandidate && type == TextViewTag.TagFrameType.TAG_FRAME_TYPE_REGULAR) {
                type = TextViewTag.TagFrameType.TAG_FRAME_TYPE_REMOVE_CANDIDATE;
            }
            holder.rl.setTag(R.string.pref_position_type, type);
            holder.textView.setTagFrameType(type);
            holder.textView.setText(label);
            holder.rl.setOnClickListener(this);
            item = holder.textView;
        }

        @Override
        public int getItemCount() {
            // Multi sections always add the trailing chip. Single sections show their chosen
            // labels, or one placeholder chip when nothing is chosen.
            return isMulti == true ? labels.size() + 1 : (labels.size() == 0 ? 1 : labels.size());
        }

        /**
         * Mandatory sections always open the dialog. Otherwise a first tap on a label marks it and
         * schedules removal in 2 seconds, a second tap removes it at once, and a tap past the
         * labels opens the dialog. Mandatory ingredients return before any refresh.
         */
        @Override
        public void onClick(View view) {
            if (isMandatory) {
                openFullLabelsDialog();
            } else {
                final int position = (int) view.getTag(R.string.pref_position);
                if (candidatePositions == null) {
                    candidatePositions = new ArrayList<>();
                }
                synchronized (syncRemoveObject) {
                    if (candidatePositions.contains(position)) {
                        if (position < labels.size()) {
                            // remove(int) removes by index here, while the candidate list must be
                            // removed by value, hence Integer.valueOf; remove(position) there
                            // would remove by index.
                            labels.remove(position);
                            candidatePositions.remove(Integer.valueOf(position));
                            // Keeps other marks pointing at the same labels after the list
                            // shrinks: candidates [1, 3] after removing 1 become [2].
                            shiftCandidatesAfter(position);
                            notifyItemRemoved(position);
                        }
                    } else {
                        if (position < labels.size()) {
                            /** mandatory labels can't be removed */
                            if (mandatories != null && mandatories.contains(labels.get(position))) {
                                return;
                            }
                            candidatePositions.add(position);
                            // The runnable stores the label at tap time, so it still finds its
                            // chip if other removals shift positions before it runs.
                            this.view.getHandler().postDelayed(new RemoveItemRunnable(position), 2 * 1000);
                        } else {
                            openFullLabelsDialog();
                        }
                    }
                }
                // Refreshes every chip after the targeted removal so candidate styles and the
                // trailing chip match the new list; then writes back and retotals.
                notifyDataSetChanged();
                updateHandlerObject();
                updateTotal(this.view);
            }
        }

        /**
         * The dialog edits a copy, so cancelling leaves labels unchanged; the chosen list replaces
         * them only when the dialog is closed by its action.
         */
        private void openFullLabelsDialog() {
            final ArrayList<String> labelsCopy = new ArrayList<String>();
            for (final String str : labels) {
                labelsCopy.add(str);
            }

            boolean showPrice = true;
            // Prices are hidden in the dialog for the size section, identified by its first
            // handled object being a SizeOption.
            if (objectsToHandle != null && objectsToHandle.get(0) != null && objectsToHandle.get(0) instanceof SizeOption) {
                showPrice = false;
            }

            final LabelsDialog lb = new LabelsDialog(ItemFragment.this.getContext(), labelsFull, labelsCopy, mandatories, title, prices, orderItemComponent, showPrice);
            lb.show();
            lb.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (lb.isDismissedByAction()) {
                        // The old positions no longer apply to the new list, so marks are cleared.
                        // A pending RemoveItemRunnable then finds its label unmarked and does
                        // nothing.
                        IngredientsAdapter.this.labels = lb.getChosenLabels();
                        if (candidatePositions != null) {
                            candidatePositions.clear();
                        }
                        SpanSizeLookup spanSizeLookup = (SpanSizeLookup) ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
                        // Gives the lookup the same new list so chip widths match what the adapter
                        // shows.
                        spanSizeLookup.setLabels(IngredientsAdapter.this.labels);
                        notifyDataSetChanged();
                        updateHandlerObject();
                        updateTotal(view);
                    }
                }
            });
        }

        /**
         * Writes the current labels back into the model by matching names. Ingredients are
         * selected exactly when their name is listed. Each listed size sets the selected size id,
         * and nothing changes when none matches. Chosen component option ids are rebuilt from
         * scratch.
         */
        private void updateHandlerObject() {
            if (objectsToHandle != null && objectsToHandle.get(0) != null) {
                if (objectsToHandle.get(0) instanceof Ingredient) {
                    List<Ingredient> ingredients = (List<Ingredient>) objectsToHandle;
                    for (Ingredient ingredient : ingredients) {
                        if (labels.contains(ingredient.getName())) {
                            ingredient.setIsSelected(true);
                        } else {
                            ingredient.setIsSelected(false);
                        }
                    }
                } else if (objectsToHandle.get(0) instanceof SizeOption) {
                    List<SizeOption> sizeOptions = (List<SizeOption>) objectsToHandle;
                    for (SizeOption sizeOption : sizeOptions) {
                        if (labels.contains(sizeOption.getMenuSizeRef().getName())) {
                            miod.getMenuItemServingOptions().getSelectedServingOption().setSelectedMenuSizeId(sizeOption.getMenuSizeId());
                        }
                    }
                } else if (objectsToHandle.get(0) instanceof OrderItemComponentOption) {
                    List<OrderItemComponentOption> orderComponentOptionItems = (List<OrderItemComponentOption>) objectsToHandle;
                    if (orderItemComponent.getChosenOrderItemComponentOptions() == null) {
                        orderItemComponent.setChosenOrderItemComponentOptions(new ArrayList<String>());
                    }
                    orderItemComponent.getChosenOrderItemComponentOptions().clear();
                    for (OrderItemComponentOption orderItemComponentOption : orderComponentOptionItems) {
                        if (labels.contains(orderItemComponentOption.getTitle())) {
                            orderItemComponent.getChosenOrderItemComponentOptions().add(orderItemComponentOption.getId());
                        }
                    }
                }

            }

        }

        /**
         * Decrements every marked position above the removed one so each mark stays on the same
         * label.
         */
        private void shiftCandidatesAfter(int removedPosition) {
            for (int i = 0; i < candidatePositions.size(); i++) {
                if (candidatePositions.get(i) > removedPosition) {
                    candidatePositions.set(i, candidatePositions.get(i) - 1);
                }
            }
        }

        /**
         * Performs the delayed removal of a chip marked by a first tap, and does nothing if the
         * chip was already removed or unmarked.
         */
        class RemoveItemRunnable implements Runnable {

            private final int position;
            private final String label;

            public RemoveItemRunnable(int position) {
                this.position = position;
                this.label = labels.get(position);
            }

            @Override
            public void run() {
                synchronized (syncRemoveObject) {
                    // Before removing, this looks up the label's current position and checks that
                    // it is still marked. By the time it runs, a second tap or the dialog may already
                    // have removed or cleared it.
                    int current = labels.indexOf(label);
                    if (current >= 0 && candidatePositions.contains(current)) {
                        labels.remove(current);
                        candidatePositions.remove(Integer.valueOf(current));
                        shiftCandidatesAfter(current);
                        notifyItemRemoved(current);
                        // Same follow-up as a tap: the model and the total are updated after the
                        // chip disappears.
                        updateHandlerObject();
                        updateTotal(view);
                    }
                }
            }
        }
    }

    /**
     * Fetches the item image for the current business in the background. A ServerException yields
     * null, which shows a black placeholder; nothing is set if no header has been inflated.
     */
    class LoadImageForItem extends AsyncTask<String, Void, Drawable> {

        String itemId;

        @Override
        protected Drawable doInBackground(String... params) {
            try {
                itemId = params[0];
                return MediaBackend.GetMenuItemDrawable(itemId, Tools.getBusinessIdToOrder());
            } catch (ServerException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            if (ItemFragment.this.headerImageView != null) {
                if (drawable != null) {
                    ((ImageView) headerImageView.findViewById(R.id.order_tab_item_item_image)).setImageDrawable(drawable);
                } else {
                    ((ImageView) headerImageView.findViewById(R.id.order_tab_item_item_image)).setImageResource(android.R.color.black);
                }
            }
        }
    }

    /**
     * Returns the cached entry if present when the task runs, otherwise loads it from the backend.
     * A session error hands the activity to UserSessionNotValidException.Handle and yields null.
     */
    class LoadMenuItemOrderData extends AsyncTask<String, Void, MenuItemOrderData> {

        String itemId;

        @Override
        protected MenuItemOrderData doInBackground(String... params) {
            itemId = params[0];
            MenuItemOrderData ret = null;
            try {
                if (getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).containsKey(itemId)) {
                    ret = getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).get(itemId);
                } else {
                    ret = OrderBackend.loadMenuItemOrderDataForMenuItemId(itemId);
                }

            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(MenuItemOrderData menuItemOrderData) {
            super.onPostExecute(menuItemOrderData);
            if (getActivity() != null) {
                // The loading dialog shown in updateView is cancelled when the fragment is still
                // attached.
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "ItemFragment::LoadMenuItemOrderData::onPostExecute").cancel();
            }
            // With no data, the screen keeps only the header and description rows built so far,
            // and the loading dialog is already gone.
            if (menuItemOrderData == null) {
                return;
            }
            // The result is cached per business under the item id, so reopening the item skips the
            // backend call. A null result is not stored.
            getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).put(itemId, menuItemOrderData);
            // Stores a separate copy as in updateView, so edits never reach the cached entry.
            miod = NetworkTools.Json.getObjectFromJson(NetworkTools.Json.createJsonStringFromObject(menuItemOrderData), MenuItemOrderData.class);
            // With the cache now filled, updateView builds the option sections from a fresh copy
            // of the cached entry.
            updateView();
        }
    }
}
