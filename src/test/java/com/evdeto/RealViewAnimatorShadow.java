package com.evdeto;

import android.widget.ViewAnimator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow moves the displayed child itself, past the app's
 * setDisplayedChild overrides (StackFlipperView, BaseFlipperView). On a device showNext and
 * showPrevious go through setDisplayedChild; this shadow keeps that.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {

    @RealObject private ViewAnimator realAnimator;

    @Implementation
    protected void showNext() {
        realAnimator.setDisplayedChild(realAnimator.getDisplayedChild() + 1);
    }

    @Implementation
    protected void showPrevious() {
        realAnimator.setDisplayedChild(realAnimator.getDisplayedChild() - 1);
    }
}
