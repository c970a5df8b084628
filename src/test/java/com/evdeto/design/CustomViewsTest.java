/*
 * Builds each custom view of the design package either from an inflated app layout or directly
 * with an attribute set from attrs, then checks the texts, typefaces, colours, visibilities and
 * sizes it took from those attributes. Every test gets a fresh activity themed with AppTheme as
 * its context, so theme and resource values resolve as in the app. Colours are compared as ints:
 * color resolves a resource colour, background reads a ColorDrawable background, and tint builds
 * the SRC_ATOP filter the views are expected to set on their images. Typefaces are compared by
 * identity with the static fields of TextViewFont and EditTextFont.
 */
package com.evdeto.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.whitelabel.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;

/** The custom views of design/ take their texts, fonts and colours from their XML attributes. */
@RunWith(AppRunner.class)
public class CustomViewsTest {

    /**
     * Replaced before each test, so no view or theme change carries over between tests.
     */
    private Activity context;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume; the theme is applied after
        // that but before any view is built with this context.
        context = Robolectric.buildActivity(Activity.class).setup().get();
        context.setTheme(R.style.AppTheme);
    }

    private static AttributeSet attrs(Object... pairs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return builder.build();
    }

    /**
     * Resolves a colour resource through the activity's resources, for comparison with the int
     * colours the views report.
     */
    private int color(int res) {
        return context.getResources().getColor(res);
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other drawable fails the cast.
     */
    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * assertEquals compares this filter with a view's filter by equals, so a match needs the same
     * colour and the SRC_ATOP mode.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void textViewFontAndEditTextFontTakeTheirFontsFromTheAttributes() {
        // With no fontType the view gets the light typeface; fontType 1 gives regular, 2 gives
        // bold, and fontName 2 with type 2 gives populaire.
        TextViewFont light = new TextViewFont(context, attrs());
        TextViewFont bold = new TextViewFont(context, attrs(R.attr.fontType, "2"));
        TextViewFont regular = new TextViewFont(context, attrs(R.attr.fontType, "1"));
        TextViewFont populaire = new TextViewFont(context, attrs(R.attr.fontType, "2", R.attr.fontName, "2"));
        assertSame(TextViewFont.lightTf, light.getTypeface());
        assertSame(TextViewFont.regularTf, regular.getTypeface());
        assertSame(TextViewFont.boldTf, bold.getTypeface());
        assertSame(TextViewFont.populaireTf, populaire.getTypeface());
        // cleanByLoad drops the XML text for the default string; without it the XML text stays
        assertEquals("", new TextViewFont(context, attrs(android.R.attr.text, "Hello", R.attr.cleanByLoad, "true")).getText().toString());
        // Without cleanByLoad the text given in the attributes stays as it is.
        assertEquals("Hello", new TextViewFont(context, attrs(android.R.attr.text, "Hello")).getText().toString());
        // setTypeAndName keeps the family of the name it is given
        bold.setTypeAndName(1, 0);
        // setTypeAndName(1, 0) switches the former bold view to the regular typeface.
        assertSame(TextViewFont.regularTf, bold.getTypeface());

        // EditTextFont reads its own ETfontType attribute, not fontType; 2 gives bold.
        EditTextFont edit = new EditTextFont(context, attrs(R.attr.ETfontType, "2"));
        assertSame(EditTextFont.boldTf, edit.getTypeface());
        assertTrue("from XML the cursor shows unless withCursor says no", edit.isCursorVisible());
        // withCursor false hides the cursor, and with no ETfontType the typeface falls back to
        // light.
        EditTextFont noCursor = new EditTextFont(context, attrs(R.attr.withCursor, "false"));
        assertSame(EditTextFont.lightTf, noCursor.getTypeface());
        assertTrue(!noCursor.isCursorVisible());
    }

    @Test
    public void buttonWTextShowsTheLinesItsAttributesGive() {
        // a real layout: the word, its colour and the button colour come from the XML
        View screen = LayoutInflater.from(context).inflate(R.layout.pos_thanks, null);
        // The gotocard button in pos_thanks sets only a first line, so the second line and the
        // icon are expected GONE.
        ButtonWText button = (ButtonWText) screen.findViewById(R.id.pos_thanks_button_gotocard);
        assertEquals(View.VISIBLE, button.getFirstLine().getVisibility());
        assertEquals(context.getString(R.string.label_back_to_card), button.getFirstLine().getText().toString());
        assertEquals(color(R.color.CardActiveButtonText), button.getFirstLine().getCurrentTextColor());
        assertEquals(color(R.color.CardActiveButtonBG), background(button));
        assertEquals(View.GONE, button.getSecondLine().getVisibility());
        assertEquals(View.GONE, button.getIcon().getVisibility());
        // Only the horizontal gravity bits are compared, so any vertical gravity the line also has
        // does not matter.
        assertEquals(Gravity.CENTER_HORIZONTAL, button.getFirstLine().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // no first line, a second line, an icon; colours left to their defaults
        ButtonWText other = new ButtonWText(context, attrs(R.attr.ButtonWTextSubContent, "Sub",
                R.attr.ButtonWTextFontType, "2", R.attr.ButtonWTextIconRes, "@drawable/gift"));
        // Only a sub content is given: the first line hides and the second shows "Sub".
        assertEquals(View.GONE, other.getFirstLine().getVisibility());
        assertEquals(View.VISIBLE, other.getSecondLine().getVisibility());
        assertEquals("Sub", other.getSecondLine().getText().toString());
        assertSame("an unset secondary type follows the first", TextViewFont.boldTf, other.getSecondLine().getTypeface());
        assertEquals(View.VISIBLE, other.getIcon().getVisibility());
        // The relative mask keeps the layout-direction bit, so the second line must carry START
        // itself, not LEFT.
        assertEquals(Gravity.START, other.getSecondLine().getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        // With no colours given, the second line defaults to Grey and the button background to
        // DarkGrey.
        assertEquals(color(R.color.Grey), other.getSecondLine().getCurrentTextColor());
        assertEquals(color(R.color.DarkGrey), background(other));

        // An explicit secondary font type overrides following the first: the first line is bold,
        // the second regular.
        ButtonWText secondary = new ButtonWText(context, attrs(R.attr.ButtonWTextContent, "A",
                R.attr.ButtonWTextFontType, "2", R.attr.ButtonWTextFontTypeSecondary, "1"));
        assertSame(TextViewFont.boldTf, secondary.getFirstLine().getTypeface());
        assertSame(TextViewFont.regularTf, secondary.getSecondLine().getTypeface());
    }

    @Test
    public void titleWImageColoursItsLineAndImage() {
        // TWImageFG takes a literal colour and TWImageBG a colour reference; the foreground lands
        // on the line view, the background on the image view, and 10px gives a height of 10.
        TitleWImage title = new TitleWImage(context, attrs(R.attr.TWImageFG, "#FF0000",
                R.attr.TWImageBG, "@color/White", R.attr.TWImageResource, "@drawable/gift", R.attr.TWImageHeight, "10px"));
        // #FF0000 has no alpha part, so it parses as opaque 0xFFFF0000.
        assertEquals(0xFFFF0000, background(title.view));
        assertEquals(color(R.color.White), background(title.iv));
        assertNotNull(title.iv.getDrawable());
        assertEquals(10, title.height);
        // With no attributes the line is Grey, the image has no drawable and the height is 35.
        TitleWImage plain = new TitleWImage(context, attrs());
        assertEquals(color(R.color.Grey), background(plain.view));
        assertNull(plain.iv.getDrawable());
        assertEquals(35, plain.height);
    }

    @Test
    public void circleWContentShowsItsWordInItsColours() {
        // The gift circle in pos_thanks shows its word in DarkGrey and tints the circle image with
        // CardActiveButtonBG.
        View screen = LayoutInflater.from(context).inflate(R.layout.pos_thanks, null);
        CircleWContent circle = (CircleWContent) screen.findViewById(R.id.viral_flow_icons_gift);
        assertEquals(View.VISIBLE, circle.getContent().getVisibility());
        assertEquals(context.getString(R.string.vf_gift), circle.getContent().getText().toString());
        assertEquals(color(R.color.DarkGrey), circle.getContent().getCurrentTextColor());
        assertEquals(tint(color(R.color.CardActiveButtonBG)),
                ((ImageView) circle.findViewById(R.id.viral_flow_circle_bg)).getColorFilter());
        assertNotNull(((ImageView) circle.findViewById(R.id.viral_flow_item_iv)).getDrawable());

        // Only a font type is given: with no word the content is GONE, yet it still takes the bold
        // typeface; its text defaults to Grey and the circle tint to DarkGrey.
        CircleWContent plain = new CircleWContent(context, attrs(R.attr.CircleWContentFontType, "2"));
        assertEquals(View.GONE, plain.getContent().getVisibility());
        assertSame(TextViewFont.boldTf, plain.getContent().getTypeface());
        assertEquals(color(R.color.Grey), plain.getContent().getCurrentTextColor());
        assertEquals(tint(color(R.color.DarkGrey)),
                ((ImageView) plain.findViewById(R.id.viral_flow_circle_bg)).getColorFilter());
    }

    @Test
    public void lineIsOneDpTallInItsColour() {
        // LineColorBG sets the background; without it the line takes TabBG.
        Line line = new Line(context, attrs(R.attr.LineColorBG, "#00FF00"));
        assertEquals(0xFF00FF00, background(line));
        assertEquals(color(R.color.TabBG), background(new Line(context, attrs())));
        // Measured with an exact 50 px height, the line is still expected to report one dp, so the
        // height it was asked for is not kept.
        line.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // One dp is computed as the display density times 1, cut to an int as the view's height.
        int oneDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        assertEquals(oneDp, line.getMeasuredHeight());
    }

    @Test
    public void orderBagAndOrderChooserColourTheirTextsAndArrow() {
        // OrderBagTextColor and OrderBagTextFontType apply to both the amount and the currency
        // text; OrderBagFilterImageColor tints the bag image.
        OrderBag bag = new OrderBag(context, attrs(R.attr.OrderBagTextFontType, "2",
                R.attr.OrderBagTextColor, "#0000FF", R.attr.OrderBagFilterImageColor, "#FF0000"));
        for (int id : new int[] {R.id.order_bag_amount, R.id.order_bag_cs}) {
            TextViewFont text = (TextViewFont) bag.findViewById(id);
            assertEquals(0xFF0000FF, text.getCurrentTextColor());
            assertSame(TextViewFont.boldTf, text.getTypeface());
        }
        assertEquals(tint(0xFFFF0000), ((ImageView) bag.findViewById(R.id.order_bag_iv)).getColorFilter());
        // Without attributes the amount text defaults to Grey.
        OrderBag plainBag = new OrderBag(context, attrs());
        assertEquals(color(R.color.Grey), ((TextView) plainBag.findViewById(R.id.order_bag_amount)).getCurrentTextColor());

        // Title and content have separate font types but share one colour, from
        // OrderChooserFilterImageColor, which also tints the down arrow.
        OrderChooser chooser = new OrderChooser(context, attrs(R.attr.OrderChooserTitleFontType, "2",
                R.attr.OrderChooserContentFontType, "1", R.attr.OrderChooserFilterImageColor, "#FF0000"));
        TextViewFont title = (TextViewFont) chooser.findViewById(R.id.order_chooser_title);
        TextViewFont content = (TextViewFont) chooser.findViewById(R.id.order_chooser_content);
        assertSame(TextViewFont.boldTf, title.getTypeface());
        assertSame(TextViewFont.regularTf, content.getTypeface());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(0xFFFF0000, content.getCurrentTextColor());
        assertEquals(tint(0xFFFF0000), ((ImageView) chooser.findViewById(R.id.order_chooser_down_arrow_iv)).getColorFilter());
    }

    @Test
    public void tooltipShowsItsTextInItsColoursWithOneArrow() {
        // TooltipDirection 3 shows only the right triangle; the other three are INVISIBLE, which
        // keeps their space, rather than GONE.
        Tooltip tooltip = new Tooltip(context, attrs(R.attr.TooltipText, "Tip", R.attr.TooltipTextColor, "#FFFF00",
                R.attr.TooltipBackground, "#0000FF", R.attr.TooltipDirection, "3"));
        TextView text = (TextView) tooltip.findViewById(R.id.tooltip_text);
        assertEquals("Tip", text.getText().toString());
        assertEquals(0xFFFFFF00, text.getCurrentTextColor());
        // The card background is read as a ColorStateList and its default colour is compared.
        assertEquals(0xFF0000FF, ((CardView) tooltip.findViewById(R.id.tooltip_text_area)).getCardBackgroundColor().getDefaultColor());
        // The visible triangle is tinted with the same blue as the card behind the text.
        assertEquals(tint(0xFF0000FF), ((ImageView) tooltip.findViewById(R.id.tooltip_triangle_right)).getColorFilter());
        assertEquals(View.VISIBLE, tooltip.findViewById(R.id.tooltip_triangle_right).getVisibility());
        for (int id : new int[] {R.id.tooltip_triangle_left, R.id.tooltip_triangle_top, R.id.tooltip_triangle_bottom}) {
            assertEquals(View.INVISIBLE, tooltip.findViewById(id).getVisibility());
        }
        // With no attributes the text is white, the card DarkGrey, and the top triangle is the one
        // shown.
        Tooltip plain = new Tooltip(context, attrs());
        assertEquals(0xFFFFFFFF, ((TextView) plain.findViewById(R.id.tooltip_text)).getCurrentTextColor());
        assertEquals(color(R.color.DarkGrey), ((CardView) plain.findViewById(R.id.tooltip_text_area)).getCardBackgroundColor().getDefaultColor());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.tooltip_triangle_top).getVisibility());
    }

    @Test
    public void pageDotsIndicatorHasOneDotPerPageAndOneSelected() {
        // numOfPages 5 creates five dot children.
        PageDotsIndicator dots = new PageDotsIndicator(context, attrs(R.attr.PageDotsIndicator_numOfPages, "5"));
        assertEquals(5, dots.getChildCount());
        // An index past the last page is expected not to throw and to select dot 2 alone out of
        // the five.
        dots.setActiveDotIndex(7);
        for (int i = 0; i < 5; i++) {
            assertEquals("dot " + i, i == 2, dots.getChildAt(i).isSelected());
        }
        // Without the page-count attribute the indicator has three dots.
        assertEquals(3, new PageDotsIndicator(context, attrs()).getChildCount());
    }

    @Test
    public void twoSidedFlipViewHoldsTheSidesItsAttributesName() {
        // the coupon layout names no sides: the coupon's front and back are used
        View item = LayoutInflater.from(context).inflate(R.layout.my_coupons_item_container, null);
        // Each side is recognised by a view id that only that coupon side's layout contains.
        TwoSidedFlipView coupon = (TwoSidedFlipView) item.findViewById(R.id.my_coupons_item_container_flipview);
        assertNotNull(coupon.getFrontView().findViewById(R.id.my_coupons_item_title_label));
        assertNotNull(coupon.getBackView().findViewById(R.id.my_coupons_item_backside_fulldetails_label));

        // Sides are given as layout references; each is inflated and recognised by a view id only
        // that layout holds.
        TwoSidedFlipView flip = new TwoSidedFlipView(context, attrs(R.attr.TwoSidedFlipView_FrontView, "@layout/news_empty",
                R.attr.TwoSidedFlipView_BackView, "@layout/tooltip"));
        assertNotNull(flip.getFrontView().findViewById(R.id.news_empty_tv));
        assertNotNull(flip.getBackView().findViewById(R.id.tooltip_text));
        // Only the current side is attached: switchView swaps it for the other and keeps one
        // child, and a second switch returns to the front.
        assertEquals(1, flip.getChildCount());
        assertSame(flip.getFrontView(), flip.getCurrentView());
        flip.switchView();
        assertEquals(1, flip.getChildCount());
        assertSame(flip.getBackView(), flip.getCurrentView());
        flip.switchView();
        assertSame(flip.getFrontView(), flip.getCurrentView());
    }

    @Test
    public void couponsBatchViewTakesItsSpacerFromTheAttribute() {
        // 12px gives a spacer of 12; without the attribute the spacer is
        // coupon_batch_view_default_spacer, cut to an int.
        assertEquals(12, new CouponsBatchView(context, attrs(R.attr.CouponBatchViewSpacer, "12px")).getSpacer());
        assertEquals((int) context.getResources().getDimension(R.dimen.coupon_batch_view_default_spacer),
                new CouponsBatchView(context, attrs()).getSpacer());
    }
}
