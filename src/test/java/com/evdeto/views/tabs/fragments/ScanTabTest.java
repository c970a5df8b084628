/*
 * Opens the main screen with the default tabs through HomeTabsTest's helpers, switches to the scan
 * tab at the index TabManager gives it, and waits for its image to become a bitmap. The bitmap
 * must match the QR code that QRCodeEncoder builds from the user id at half the screen width, and
 * must differ from the code of another id. tearDown ends the opened screens through
 * HomeTabsTest.closeAll.
 */
package com.evdeto.views.tabs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.qrcode.QRCodeEncoder;
import com.evdeto.views.tabs.HomeTabsTest;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ScanTabTest {

    @After
    public void tearDown() {
        HomeTabsTest.closeAll();
    }

    @Test
    public void theScanTabShowsAQrCodeOfTheUsersId() throws Exception {
        String userId = AppTestSupport.signUp("0591000005");
        HomeActivity home = HomeTabsTest.home(HomeTabsTest.startIntent());
        HomeTabsTest.clickTab(home, R.id.home_tabs_bottom, TabManager.getInstance().getIndexForTabType(TabType.SCAN));
        ScanFragment scan = (ScanFragment) HomeTabsTest.shown(home);
        ImageView code = scan.getView().findViewById(R.id.fragment_scan_iv);
        AppTestSupport.waitFor("the code", () -> code.getDrawable() instanceof BitmapDrawable);
        assertEquals("Scan your personal Sahut code:", ((TextView) scan.getView().findViewById(R.id.fragment_scan_title)).getText().toString());
        Point screen = new Point();
        home.getWindowManager().getDefaultDisplay().getSize(screen);
        // The size is half the display width, falling back to 1000 when the width is 0 or less; a
        // 480-pixel width gives 240, and the fallback gives 500.
        Bitmap expected = QRCodeEncoder.encodeAsBitmap(userId, (screen.x <= 0 ? 1000 : screen.x) / 2);
        assertTrue(expected.sameAs(((BitmapDrawable) code.getDrawable()).getBitmap()));
        // The bitmap for userId + "0" must not match, which shows that the comparison can tell
        // different ids apart.
        assertTrue(!QRCodeEncoder.encodeAsBitmap(userId + "0", (screen.x <= 0 ? 1000 : screen.x) / 2)
                .sameAs(((BitmapDrawable) code.getDrawable()).getBitmap()));
    }
}
