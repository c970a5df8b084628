/*
 * Builds a tile that shows the newest post from the business's Facebook feed and opens the
 * business's Facebook page when tapped. onCreateView blanks the tile's texts, starts
 * LoadFacebookMessages on the shared cached thread pool and routes taps on the whole tile to
 * onAction. When the feed returns, the title is filled in and the first message is shown, with a
 * font size picked from its length. onAction builds a fb: URI if the app package can be found, and
 * the plain page URL if it cannot.
 */
package com.evdeto.views.tabs.fragments.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.SocialAccessBackend;
import com.evdeto.design.ImageViewEx;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.FacebookMessage;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.List;

public class FacebookWidgetFragment extends FragmentWTab {

    public FacebookWidgetFragment() {

    }

    public static FacebookWidgetFragment newInstance() {
        FacebookWidgetFragment fragmentFirst = new FacebookWidgetFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title and content start empty and are filled only in
        // LoadFacebookMessages.onPostExecute.
        View view = inflater.inflate(R.layout.widget_facebook, container, false);

        ((TextViewFont)view.findViewById(R.id.widget_facebook_title)).setText("");
        ((TextViewFont)view.findViewById(R.id.widget_facebook_content)).setText("");
        new LoadFacebookMessages().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction(view);
            }
        });
        return view;
    }

    @Override
    public void onAction(View view) {
        Intent i;
        String facebookUrl = getString(R.string.facebook_page);
        try
        {
            // Open in the Facebook app when it is installed, otherwise in the browser
            getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            i = new Intent(Intent.ACTION_VIEW,Uri.parse("fb:"+facebookUrl.replace("https:","")));
        }
        catch (Exception e)
        {
            // The package lookup throws when the package is absent. Because any Exception is
            // caught, every failure of that probe falls back to opening the raw URL.
            i =  new Intent(Intent.ACTION_VIEW,Uri.parse(facebookUrl));
        }
        startActivity(i);
    }


    class LoadFacebookMessages extends AsyncTask<Void, Void, List<FacebookMessage>> {


        @Override
        protected List<FacebookMessage> doInBackground(Void... voids) {
            try {
                // Only the business id is sent. Server and session errors are logged and become
                // null, so the content stays blank.
                return SocialAccessBackend.getFacebookFeedForBusiness(Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FacebookMessage> facebookMessages) {
            super.onPostExecute(facebookMessages);
            // The view may be gone if the fragment's view was destroyed while the request ran.
            if (getView() == null) {
                return;
            }
            ((TextViewFont)getView().findViewById(R.id.widget_facebook_title)).setText("Facebook");
            // Only the first message is used. A null list, an empty list or a null message text
            // leaves the content empty.
            if (facebookMessages!=null && facebookMessages.size()>0 && facebookMessages.get(0).getMessage()!=null) {
                TextViewFont tv = ((TextViewFont) getView().findViewById(R.id.widget_facebook_content));
                // Longer text gets smaller type: over 60 characters gives 18, 41 to 60 gives 22,
                // and 40 or fewer gives 25. For example, a 50-character post gets size 22.
                // setTextSize(float) takes sp units.
                if (facebookMessages.get(0).getMessage().length()>60) {
                    tv.setTextSize(18);
                }
                else if (facebookMessages.get(0).getMessage().length()>40) {
                    tv.setTextSize(22);
                }
                else {
                    tv.setTextSize(25);
                }
                tv.setText(facebookMessages.get(0).getMessage());
            }
        }
    }

    class LoadIamgeForFacebookMessage extends AsyncTask<String, Void, Drawable>{


        @Override
        protected Drawable doInBackground(String... strings) {
            // Both strings[0] and strings[1] must be passed to execute, or indexing throws.
            return MediaBackend.downloadImageFromUrl(strings[0],strings[1]);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            // With no drawable, the image view is filled with plain black.
            if (drawable!=null){
                ((ImageViewEx)getView().findViewById(R.id.widget_facebook_wv)).setImageDrawable(drawable);
            }
            else {
                ((ImageViewEx)getView().findViewById(R.id.widget_facebook_wv)).setImageResource(android.R.color.black);
            }
        }
    }
}
