/*
 * Shows a font text view as a rounded tag whose text color, background frame and a sibling remove
 * icon follow one of four states. Every constructor calls init, which gives the tag a white
 * rounded background before any state is set. setTagFrameType then switches state, looking up the
 * remove icon in the parent RelativeLayout on its first call and caching it. Each branch picks
 * between theme-aware and older resource calls by platform level: getDrawable with a theme from
 * API 21, getColor with a theme from API 23.
 */
package com.evdeto.views.tabs.design;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

public class TextViewTag extends TextViewFont
{
    /**
     * The switch in setTagFrameType matches on the constant itself; the stored int is not read
     * there.
     */
    public enum TagFrameType
    {
        TAG_FRAME_TYPE_REGULAR(0),
        TAG_FRAME_TYPE_ADD(1),
        TAG_FRAME_TYPE_MANDATORY(2),
        TAG_FRAME_TYPE_REMOVE_CANDIDATE(3);

        /**
         * Holds 0 to 3 in declaration order.
         */
        int value;

        TagFrameType(int value)
        {
            this.value = value;
        }
    }

    /**
     * Cached remove icon; null until the first setTagFrameType call, and it stays null if the
     * parent has no view with that id, in which case the visibility steps are skipped.
     */
    private ImageView iv;

    public void setTagFrameType(TagFrameType type)
    {
        if(iv == null)
        {
            // Looked up only once, so later calls keep using this icon even if the tag is attached
            // to a different parent.
            iv = ((RelativeLayout)getParent()).findViewById(R.id.order_tab_item_ingredient_item_remove);
        }
        // Each branch sets both the text color and the background, so moving from any state to
        // another leaves nothing of the previous look behind.
        switch (type)
        {
            case TAG_FRAME_TYPE_REGULAR:
                // API 23 and up resolve the color against the current theme; older levels use the
                // one-argument form.
                if(Build.VERSION.SDK_INT >= 23)
                {
                    ((TextViewFont) this).setTextColor(this.getResources().getColor(R.color.TextViewTag_Regular, getContext().getTheme()));
                }
                else
                {
                    ((TextViewFont) this).setTextColor(this.getResources().getColor(R.color.TextViewTag_Regular));
                }
                // Drawables take the theme from API 21; earlier levels fall back to the
                // one-argument call.
                if(Build.VERSION.SDK_INT >= 21)
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white, getContext().getTheme()));
                }
                else
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white));
                }
                if(iv != null)
                {
                    // Only the remove-candidate state shows the icon; every other state hides it
                    // while still keeping its space in the layout.
                    iv.setVisibility(View.INVISIBLE);
                }
                break;
            case TAG_FRAME_TYPE_ADD:
                if(Build.VERSION.SDK_INT >= 21)
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white_green_frame, getContext().getTheme()));
                }
                else
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white_green_frame));
                }
                if(Build.VERSION.SDK_INT >= 23)
                {
                    ((TextViewFont) this).setTextColor(this.getResources().getColor(R.color.TextViewTag_Add, getContext().getTheme()));
                }
                else
                {
                    ((TextViewFont) this).setTextColor(this.getResources().getColor(R.color.TextViewTag_Add));
                }
                if(iv != null)
                {
                    iv.setVisibility(View.INVISIBLE);
                }
                break;
            // Mandatory and remove candidate share the red frame; they differ in text color and in
            // whether the remove icon shows.
            case TAG_FRAME_TYPE_MANDATORY:
                if(Build.VERSION.SDK_INT >= 23)
                {
                    ((TextViewFont) this).setTextColor(this.getResources().getColor(R.color.TextViewTag_Mandatory, getContext().getTheme()));
                }
                else
                {
                    ((TextViewFont) this).setTextColor(this.getResources().getColor(R.color.TextViewTag_Mandatory));
                }
                if(Build.VERSION.SDK_INT >= 21)
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white_red_frame, getContext().getTheme()));
                }
                else
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white_red_frame));
                }
                if(iv != null)
                {
                    iv.setVisibility(View.INVISIBLE);
                }
                break;
            case TAG_FRAME_TYPE_REMOVE_CANDIDATE:
                if(Build.VERSION.SDK_INT >= 21)
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white_red_frame, getContext().getTheme()));
                }
                else
                {
                    this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white_red_frame));
                }
                // An ARGB literal, opaque black, set directly rather than from a color resource.
                this.setTextColor(0xFF000000);
                if(iv != null)
                {
                    iv.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * All three constructors end in init, so a tag looks like the regular state even before
     * setTagFrameType is called.
     */
    public TextViewTag(Context context) {
        super(context);
        init(context, null);
    }

    public TextViewTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewTag(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Sets only the background; the text color stays whatever the base class or XML attributes
     * gave it until a state is applied. Both parameters are unused here.
     */
    private void init(Context context, AttributeSet attrs)
    {
        if(Build.VERSION.SDK_INT >= 21)
        {
            this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white, getContext().getTheme()));
        }
        else
        {
            this.setBackground(this.getResources().getDrawable(R.drawable.round_rectangle_white));
        }
    }
}
