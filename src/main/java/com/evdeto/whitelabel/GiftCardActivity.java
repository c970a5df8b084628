package com.evdeto.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.provider.CardProvider;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.giftcard.GiftCardFlipperView;

/**
 * Sends a gift card to a friend: hosts GiftCardFlipperView (contact, form, payment, done) in a
 * StackFlipperView, as MainActivity hosts its tabs, and hands it back presses, activity results
 * and permission results. The flow closes the activity itself (GiftCardFlipperView.finish()).
 *
 * A ZooZ load of the gift card (request code RESULT_ZOOZ_LOAD_TO_GIFT_CARD, which
 * GiftCardFormView waits on) is verified with the server here; once the server confirms it, the
 * local broadcast package name + R.string.giftcardverify tells the flipper the payment is
 * verified.
 */
public class GiftCardActivity extends BaseActivityAnalytics {
    private static final String TAG = GiftCardActivity.class.getSimpleName();
    private static final int RESULT_ZOOZ_LOAD_TO_GIFT_CARD = 4894;

    private StackFlipperView stackFlipperView = null;
    private GiftCardFlipperView giftCardFlipperView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguageNoReset(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gift_card);

        stackFlipperView = (StackFlipperView) findViewById(R.id.giftcard_vsf);
        giftCardFlipperView = new GiftCardFlipperView(getApplicationContext(), this, stackFlipperView);
        stackFlipperView.addView(giftCardFlipperView);
        // Shows the flipper, which starts the flow on its contact picker.
        stackFlipperView.setDisplayedChild(0);
        analyticsEvent("GiftCard", "GiftCard", "GiftCardView", "Start", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.Log(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        stackFlipperView.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_ZOOZ_LOAD_TO_GIFT_CARD && resultCode == Activity.RESULT_OK) {
            // The transaction id of the payment is the one kept in pref_transid.
            CardProvider.getInstance().verifyZoozPaymntForGiftCard(this, new GiftCardVerifyRunnable(),
                    AppPreferences.getString(this, R.string.pref_transid), giftCardFlipperView.getGiftCardId(),
                    new DefaultServerExceptionRunnable(this, null, false, TAG + " verifyZoozPaymntForGiftCard"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        stackFlipperView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed");
        analyticsEvent("GiftCard", "GiftCard", "GiftCardView", "BACK Button Pressed", 0);
        // Each step decides: the first one closes the flow, the last one ignores back.
        stackFlipperView.onBackPressed();
    }

    /**
     * A confirmed payment clears the kept transaction id and announces the verification.
     */
    class GiftCardVerifyRunnable extends DataRunnable<Boolean> {

        @Override
        public void onRun() {
            if (getData()) {
                AppPreferences.setString(GiftCardActivity.this, R.string.pref_transid, "");
                String action = getPackageName() + getResources().getString(R.string.giftcardverify);
                Tools.Log(TAG, "send broadcast:" + action);
                LocalBroadcastManager.getInstance(GiftCardActivity.this).sendBroadcast(new Intent(action));
            }
        }

        @Override
        public void onRunNull() {
        }
    }
}
