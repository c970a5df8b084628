/*
 * Shows three user statistics, visits, shares and donations, each a labeled element inside this
 * panel. init inflates the layout, finds the elements, sets their labels and clears their numbers.
 * loadDataToPanel starts three independent background tasks on the app's cached thread pool; each
 * fetches one count from a backend and, back on the UI thread, writes it into its element. The
 * tasks may finish in any order, and a failed fetch prints its stack trace and leaves that number
 * unchanged. In the layout editor only the inflation runs.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.CouponsBackend;
import com.evdeto.backend.UserBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class UserStaticsPanelView extends LinearLayout
{

    /**
     * Filled by init outside edit mode and read by the tasks' onPostExecute on the UI thread.
     */
    UserStaticsElement visitsElement, sharesElement, donationsElement;

    public UserStaticsPanelView(Context context)
    {
        super(context);
        init();
    }

    public UserStaticsPanelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UserStaticsPanelView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserStaticsPanelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // Inflating with this panel as root attaches the layout's children directly under it.
        inflate(this.getContext(), R.layout.user_statics_panel, this);
        // In an IDE preview the lookups and label text are skipped, so the panel renders as bare
        // layout.
        if(!isInEditMode())
        {
            this.visitsElement = (UserStaticsElement) this.findViewById(R.id.user_statics_panel_visits);
            this.sharesElement = (UserStaticsElement) this.findViewById(R.id.user_statics_panel_shares);
            this.donationsElement = (UserStaticsElement) this.findViewById(R.id.user_statics_panel_donations);

            visitsElement.getText().setTextWithCD(R.string.visits);
            sharesElement.getText().setTextWithCD(R.string.shares);
            donationsElement.getText().setTextWithCD(R.string.donations);

            // Numbers start empty, so nothing shows until a load succeeds, and a failed load keeps
            // the field empty.
            visitsElement.getNumber().setTextWithCD("");
            sharesElement.getNumber().setTextWithCD("");
            donationsElement.getNumber().setTextWithCD("");
        }
    }

    /**
     * Each call starts three new tasks; executeOnExecutor with the cached pool lets them run at
     * once instead of on AsyncTask's serial default. Calling twice starts six, and for each
     * element the last one to finish sets the text.
     */
    public void loadDataToPanel()
    {
        new LoadNumberOfVisits().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        new LoadNumberOfShares().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        new LoadNumberOfDonations().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
    }

    /**
     * As an inner class it reaches visitsElement through the enclosing panel, which it holds for
     * as long as it runs.
     */
    class LoadNumberOfVisits extends AsyncTask<Void, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Void... params)
        {
            try
            {
                // Visits are counted for the user within the current business; shares and
                // donations below are counted for the user alone.
                return UserBackend.getNumberOfVisits(Tools.getUserId(), Tools.getBusinessId());
            } catch (ServerException e)
            {
                e.printStackTrace();
            } catch (UserSessionNotValidException e)
            {
                e.printStackTrace();
            }
            // Both caught exceptions end here, and null tells onPostExecute there is nothing to
            // show.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            // For a count of 12 the text becomes "12"; String.format uses the default locale, so
            // digits follow that locale. A null result leaves the old text.
            if (integer != null)
            {
                visitsElement.getNumber().setTextWithCD(String.format("%d", integer));
            }
        }
    }

    class LoadNumberOfShares extends AsyncTask<Void, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Void... params)
        {
            try
            {
                // Same pattern as visits: a count on success, null on either server or session
                // failure.
                return CouponsBackend.getNumberOfSharesMadeByUser(Tools.getUserId());
            } catch (ServerException e)
            {
                e.printStackTrace();
            } catch (UserSessionNotValidException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            if (integer != null)
            {
                sharesElement.getNumber().setTextWithCD(String.format("%d", integer));
            }
        }
    }

    class LoadNumberOfDonations extends AsyncTask<Void, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Void... params)
        {
            try
            {
                // Donations use the same backend class as shares, keyed only by the user id.
                return CouponsBackend.getNumberOfDonationsMadeByUser(Tools.getUserId());
            } catch (ServerException e)
            {
                e.printStackTrace();
            } catch (UserSessionNotValidException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            if (integer != null)
            {
                // Written on the UI thread, independently of the other two counts.
                donationsElement.getNumber().setTextWithCD(String.format("%d", integer));
            }
        }
    }
}
