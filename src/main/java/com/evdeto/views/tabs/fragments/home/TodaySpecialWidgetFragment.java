package com.evdeto.views.tabs.fragments.home;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MessageBackend;
import com.evdeto.design.ImageViewEx;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.MessageForUser;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.List;

/**
 * Home widget that shows the first message for the current user and business. It shows the title
 * and text first, then loads the message's image in a second task.
 */
public class TodaySpecialWidgetFragment extends FragmentWTab {

    public static TodaySpecialWidgetFragment newInstance() {
        TodaySpecialWidgetFragment f = new TodaySpecialWidgetFragment();
        // The flag is set on the instance before it is returned, so it is already in place at the
        // first lifecycle call.
        f.hideHeaderState = true;
        return f;
    }

    /**
     * Called when the fragment is being created.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the
     *      state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the layout of the fragment.
     *
     * @param inflater           Does the hard work of inflating the view specified in the XML file.
     * @param container          A <code>ViewGroup</code> that is the group to attach this layout.
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this will be that state.
     * @return the inflated view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        /** Creates the view by inflating it from an XML file. This file contains * the specification of the contents of the fragment. */View v = inflater.inflate(R.layout.widget_facebook, container, false);

        TextViewFont title = (TextViewFont) v.findViewById(R.id.widget_facebook_title);
        // Title and content start empty. If no message loads, they stay empty.
        title.setText("");

        TextViewFont content = (TextViewFont) v.findViewById(R.id.widget_facebook_content);
        content.setText("");

        // Runs on the app's shared cached pool rather than AsyncTask's default serial executor, so
        // it does not queue behind other tasks.
        new LoadSpecialToday().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

        return v;
    }

    /**
     * Fetches the messages for Tools.getUserId() and Tools.getBusinessId(). Only the first message
     * in the list is ever shown.
     */
    class LoadSpecialToday extends AsyncTask<Void, Void, List<MessageForUser>> {

        /**
         * A background process that will be run when the <code>execute</code> method is invoked and
         * the <code>Params</code> are available from there. The original thread is not blocked while
         * this method is being executed, so long processes should be performed in this method.
         *
         * @param params The data necessary for this background process.
         * @return the messages for the current user and business, or null on failure.
         */
        @Override
        protected List<MessageForUser> doInBackground(Void... params) {
            // Stays null if either exception is caught. onPostExecute treats null like an empty
            // list.
            List<MessageForUser> messageList = null;
            try {
                messageList = MessageBackend.GetMessagesForUserBybusiness(Tools.getUserId(), Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return messageList;
        }

        /**
         * A code that will be run when <code>doInBackground</code> is finished. Here we should apply
         * any data updates that occurred in background process.
         *
         * @param messages the messages loaded in the background process.
         */
        @Override
        protected void onPostExecute(List<MessageForUser> messages) {
            super.onPostExecute(messages);
            if(getView() == null){ return; }
            // With a null or empty list, the views are left empty and no image is requested.
            if(messages != null && messages.size() > 0){
                // A null title leaves the cleared, empty title in place.
                if(messages.get(0).getMessage().getTitle() != null){
                    TextViewFont title = (TextViewFont) getView().findViewById(R.id.widget_facebook_title);
                    title.setText(messages.get(0).getMessage().getTitle());
                }

                TextViewFont content = (TextViewFont) getView().findViewById(R.id.widget_facebook_content);
                // A null text leaves the content empty and at its layout size.
                if(messages.get(0).getMessage().getMessage() != null){
                    // longer texts get a smaller font
                    if(messages.get(0).getMessage().getMessage().length() > 60){
                        // The test is strictly greater than 60. A 61-character text gets size 18,
                        // while a text of exactly 60 characters gets 20.
                        content.setTextSize(18);
                    }else{
                        content.setTextSize(20);
                    }
                    content.setText(messages.get(0).getMessage().getMessage());
                }

                // Starts only after the text is set, so the text shows without waiting for the
                // image. The id comes from the same first message.
                new LoadImageForMessage().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                    messages.get(0).getMessage().getId());
            }
        }
    }

    /**
     * Loads the image for the single message id passed as the first parameter.
     */
    class LoadImageForMessage extends AsyncTask<String, Void, Drawable> {

        /**
         * A background process that will be run when the <code>execute</code> method is invoked and
         * the <code>Params</code> are available from there. The original thread is not blocked while
         * this method is being executed, so long processes should be performed in this method.
         *
         * @param params The id of the message.
         * @return the image of the message, or null on failure.
         */
        @Override
        protected Drawable doInBackground(String... params) {
            // Stays null if the server call fails. onPostExecute then shows black.
            Drawable d = null;
            try {
                d = MediaBackend.GetMessageDrawable(params[0]);
            } catch (ServerException e) {
                e.printStackTrace();
            }
            return d;
        }

        /**
         * A code that will be run when <code>doInBackground</code> is finished. Here we should apply
         * any data updates that occurred in background process.
         *
         * @param drawable the image loaded in the background process.
         */
        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            if(getView() == null){ return; }
            // A null drawable sets the image to black rather than keeping whatever was shown
            // before.
            if(drawable != null){
                ((ImageViewEx) getView().findViewById(R.id.widget_facebook_wv)).setImageDrawable(drawable);
            }else{
                ((ImageViewEx) getView().findViewById(R.id.widget_facebook_wv)).setImageResource(android.R.color.black);
            }
        }
    }
}
