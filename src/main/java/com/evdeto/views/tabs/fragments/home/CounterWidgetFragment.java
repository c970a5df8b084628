/*
 * Shows a single visit count in a home-screen widget tile. onCreateView inflates the tile and
 * starts LoadNumberOfVisits on the app's shared cached thread pool. That task asks the backend for
 * the count for the current user and business off the main thread. It then writes the number into
 * the tile's counter text view.
 */
package com.evdeto.views.tabs.fragments.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.UserBackend;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class CounterWidgetFragment extends FragmentWTab {

    public CounterWidgetFragment() {

    }

    public static String getName() {
        return "Home";
    }

    public static CounterWidgetFragment newInstance() {
        CounterWidgetFragment fragmentFirst = new CounterWidgetFragment();
        // Widget tiles set hideHeaderState to true, while the full home fragments set it to false.
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.widget_counter, container, false);
        // The count arrives later on the main thread, and by then the fragment may have lost its
        // view, so onPostExecute checks for that.
        new LoadNumberOfVisits().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        return view;
    }

    class LoadNumberOfVisits extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Server and session errors are logged and become a null result, which leaves the
                // tile's text as the layout defines it.
                return UserBackend.getNumberOfVisits(Tools.getUserId(),Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // A null integer means the request failed. A null getView() means the view was
            // destroyed before the task finished.
            if (integer!=null && getView()!=null){
                TextViewFont number = (TextViewFont) getView().findViewById(R.id.widget_counter_number);
                // %d prints a plain decimal with no grouping, so 1234 is shown as "1234".
                number.setText(String.format("%d",integer));
            }
        }
    }
}
