/*
 * Single-page home screen with a user statistics panel, a news card for the newest message
 * addressed to the user, and a feedback entry point. Loading is chained on the shared cached
 * thread pool. LoadMessageForUser fetches the messages, LoadMessageDrawableForUser fetches the
 * first message's image and stores it on that message, and only then does
 * updateCardViewWithMessage show the card and wire its call-to-action button. A MENU_ITEM action
 * loads the item's order data through LoadMenuItemConfigureData, adds one configured item to the
 * shared order and switches to the order tab's bag. A LINK action opens the target in a viewer.
 * The action field is shared between card binding and that task.
 */
package com.evdeto.views.tabs.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MessageBackend;
import com.evdeto.backend.NetworkTools;
import com.evdeto.backend.OrderBackend;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.CallToActionType;
import com.evdeto.model.MessageForUser;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.views.tabs.actions.UpdateOrderState;
import com.evdeto.views.tabs.design.TellUsShitDialog;
import com.evdeto.views.tabs.design.UserStaticsPanelView;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.List;

public class HomeSingleFragment extends FragmentWTab {

    public HomeSingleFragment() {

    }

    public static String getName() {
        return "Home";
    }

    public static HomeSingleFragment newInstance() {
        HomeSingleFragment fragmentFirst = new HomeSingleFragment();
        fragmentFirst.hideHeaderState = false;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The statistics panel loads its own data right after inflation, independent of the
        // message chain.
        View view = inflater.inflate(R.layout.fragment_home_single, container, false);
        ((UserStaticsPanelView)view.findViewById(R.id.fragment_home_single_statics_panel)).loadDataToPanel();

        // Binding with null hides the card, so it stays invisible until the message and image
        // chain ends.
        updateCardViewWithMessage(view,null);
        new LoadMessageForUser().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

        // The talk-to-us view repeats the FeedbackWidgetFragment.onAction flow: show the dialog,
        // open the keyboard, and hide the keyboard on cancel.
        View vTalkToUs = view.findViewById(R.id.fragment_home_single_talk_to_us);

        vTalkToUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be an AppCompatActivity, or this cast throws
                // ClassCastException.
                TellUsShitDialog dialog = new TellUsShitDialog((AppCompatActivity) getActivity(), R.style.PauseDialog, 0);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        GuiUtils.hideKeyboard((AppCompatActivity) getActivity());
                    }
                });

                dialog.show();

                GuiUtils.showKeyboard(getContext());
            }
        });
        return view;
    }

    @Override
    public void updateView() {
        // The order state check runs whether or not a view exists.
        if (AppWrapper.getAppWrapper().getOrderIdToCheck()!=null) {
            new UpdateOrderState((BaseActivityAnalytics) getActivity())
                    .executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                            AppWrapper.getAppWrapper().getOrderIdToCheck());
        }
        // Before onCreateView, or after the view is destroyed, only the order check runs. The
        // message and statistics refresh needs a view.
        if (getView()!=null)
            updateView(getView());
    }


    /**
     * Each call starts its own message chain. When several overlap, whichever finishes last
     * decides what the card shows.
     */
    public void updateView(View view){
        new LoadMessageForUser().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        ((UserStaticsPanelView)view.findViewById(R.id.fragment_home_single_statics_panel)).loadDataToPanel();
    }

    /**
     * Binds one message to the card. Null hides the card with INVISIBLE, which keeps its space in
     * the layout. When the message payload is null, only the image is updated and the previous
     * texts stay.
     */
    public void updateCardViewWithMessage(View view, final MessageForUser messageForUser){
        CardView cardView = (CardView) view.findViewById(R.id.fragment_home_single_card);
        ImageView imageView = ((ImageView)cardView.findViewById(R.id.fragment_home_single_card_news_image));
        TextViewFont title = ((TextViewFont)cardView.findViewById(R.id.fragment_home_single_card_news_title));
        TextViewFont desc = ((TextViewFont)cardView.findViewById(R.id.fragment_home_single_card_news_desc));
        // The button is stored in the field on every binding, so LoadMenuItemConfigureData
        // re-enables the button from the most recent binding.
        action = ((TextViewFont)cardView.findViewById(R.id.fragment_home_single_card_action));
        if (messageForUser==null){
            cardView.setVisibility(View.INVISIBLE);
        }
        else {
            cardView.setVisibility(View.VISIBLE);
            if (messageForUser.getDrawable() == null) {
                // A message with no image, including one whose download failed, shows a plain
                // black image.
                imageView.setImageResource(android.R.color.black);
            } else {
                imageView.setImageDrawable(messageForUser.getDrawable());
            }
            if (messageForUser.getMessage() != null) {
                title.setTextWithCD(messageForUser.getMessage().getTitle());
                desc.setTextWithCD(messageForUser.getMessage().getMessage());

                if (messageForUser.getMessage().getCallToAction()!=null) {
                    // The target type is used below as an index into CallToActionType.values(). A
                    // missing type, or one at or above MAX_VALUE's value, hides the button.
                    if (messageForUser.getMessage().getCallToAction().getActionTargetType()==null
                            || messageForUser.getMessage().getCallToAction().getActionTargetType()>= CallToActionType.MAX_VALUE.getValue()){
                        //No usable call to action, hide it
                        action.setVisibility(View.INVISIBLE);
                    }
                    else {
                        action.setVisibility(View.VISIBLE);
                        //Controls actions
                        CallToActionType cta = CallToActionType.values()[messageForUser.getMessage().getCallToAction().getActionTargetType()];

                        // Only MENU_ITEM and LINK set a label and listener here. Any other
                        // constant below MAX_VALUE shows the button without changing its text or
                        // listener.
                        switch (cta){
                            case MENU_ITEM:
                                action.setTextWithCD(R.string.order_call_to_action);
                                action.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Disabling the clicked button and showing the full-screen
                                        // loading blocks repeat taps while the item data loads.
                                        // Both are undone in
                                        // LoadMenuItemConfigureData.onPostExecute, or right below
                                        // when no id is present.
                                        view.setEnabled(false);
                                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),"").show();
                                        // For MENU_ITEM, the target id holds the menu item id. For
                                        // LINK, the same field holds the URL.
                                        String menuItemId = messageForUser.getMessage().getCallToAction().getActionTargetId();
                                        if (menuItemId!=null) {
                                            new LoadMenuItemConfigureData().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),menuItemId);
                                        }
                                        else {
                                            // With no id, no task runs, so the loading state is
                                            // undone at once.
                                            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),"").cancel();
                                            view.setEnabled(true);
                                        }
                                    }
                                });
                                break;
                            case LINK:
                                action.setTextWithCD(R.string.open_call_to_action);
                                action.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The URL is read when tapped, from the message captured
                                        // at binding. A null URL makes the tap do nothing.
                                        String urlStr = messageForUser.getMessage().getCallToAction().getActionTargetId();
                                        if (urlStr!=null) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                                            try {
                                                // With no activity able to handle the URI, the
                                                // exception is logged and the tap has no visible
                                                // effect.
                                                startActivity(browserIntent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the action view from the latest binding. It is set by the null binding in
     * onCreateView, so it is non-null once the view exists.
     */
    private TextViewFont action;
    /**
     * Used by async callbacks. It does nothing when the fragment no longer has a view, so late
     * results are dropped.
     */
    public void updateCardViewWithMessage(MessageForUser messageForUser){
        if (getView()==null) return;
        updateCardViewWithMessage(getView(),messageForUser);
    }


    /**
     * The mfu field carries the message from the background step to onPostExecute, where it is
     * checked again and bound.
     */
    class LoadMessageDrawableForUser extends AsyncTask<MessageForUser, Void, Drawable>{
        MessageForUser mfu;
        @Override
        protected Drawable doInBackground(MessageForUser... messageForUsers) {
            mfu = messageForUsers[0];
            // Messages without an id get no image request and are never shown on the card.
            if (mfu==null || mfu.getMessage()==null || mfu.getMessage().getId()==null) return null;
            try {
                // A ServerException gives a null drawable, and the card is then shown with a black
                // image.
                return MediaBackend.GetMessageDrawable(mfu.getMessage().getId());
            } catch (ServerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            // This repeats the background guard so a message without an id is skipped here too.
            if (mfu==null || mfu.getMessage()==null || mfu.getMessage().getId()==null) return;
            mfu.setDrawable(drawable);
            // The card becomes visible only here, after the image attempt, whether or not it
            // succeeded.
            updateCardViewWithMessage(mfu);
        }
    }

    class LoadMessageForUser extends AsyncTask<Void, Void, List<MessageForUser>>{

        @Override
        protected List<MessageForUser> doInBackground(Void... voids) {
            try {
                // Server and session errors are logged and give null.
                return MessageBackend.GetMessagesForUserBybusiness(Tools.getUserId(),Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MessageForUser> messageForUserList) {
            super.onPostExecute(messageForUserList);
            // A failed or empty result leaves the card as it was: hidden on first load, or showing
            // the earlier message on refresh.
            if (messageForUserList!=null && messageForUserList.size()>0) {
                // Only the first message is shown. A null entry or a null payload ends the chain
                // here.
                MessageForUser mfu = messageForUserList.get(0);
                if (mfu!=null && mfu.getMessage()!=null ) {
                    new LoadMessageDrawableForUser().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),mfu);
                }
            }
        }
    }

    /**
     * Turns a menu item id into order data, then adds it to the current order and opens the bag.
     * Both onPostExecute branches close the loading and re-enable the button that onClick
     * disabled.
     */
    class LoadMenuItemConfigureData extends AsyncTask<String, Void, MenuItemOrderData>{

        @Override
        protected MenuItemOrderData doInBackground(String... strings) {
            String menuItemId = strings[0];
            if (menuItemId ==null) return null;
            // The lookup uses getBusinessIdToOrder, not getBusinessId, so it reads the map for the
            // ordering business. A cache miss goes to the server. Server and session errors give
            // null.
            try {
                // Use a copy of the cached data when present, otherwise load it from the server
                return (AppWrapper.getAppWrapper().getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).containsKey(menuItemId))?
                        NetworkTools.Json.getObjectFromJson(NetworkTools.Json.createJsonStringFromObject(AppWrapper.getAppWrapper()
                        .getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).get(menuItemId)), MenuItemOrderData.class):
                        OrderBackend.loadMenuItemOrderDataForMenuItemId(menuItemId);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MenuItemOrderData menuItemOrderData) {
            super.onPostExecute(menuItemOrderData);
            // On success, one included item with count 1 and the loaded configuration is built.
            if (menuItemOrderData!=null){
                OrderMenuItem orderMenuItem = new OrderMenuItem();
                orderMenuItem.setIsIncludedInOrder(true);
                orderMenuItem.setCount(1);
                orderMenuItem.setConfiguredMenuItemOrderData(menuItemOrderData);

                // The item is appended to the order in AppWrapper's order tab data, so the bag tab
                // sees it on the next display.
                AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().add(orderMenuItem);
                FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"").cancel();
                // This re-enables the button from the latest binding, not necessarily the view
                // that was clicked.
                action.setEnabled(true);
                //Open bag
                try {
                    ((HomeActivity)getActivity()).selectTab(TabType.ORDER);
                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
                    ((HomeActivity)getActivity()).headerStateForTab(true);

                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    // By now selectTab has already run, so the order tab is selected but its inner
                    // page and header are unchanged. The added item stays in the order.
                    indexForTabTypeNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }
            }
            else {
                // On failure, nothing is added and the loading and button are restored so the user
                // can tap again.
                FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"").cancel();
                action.setEnabled(true);
            }
        }
    }
}
