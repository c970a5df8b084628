/*
 * Card-style view that holds a front and a back layout and flips between them with an animation,
 * keeping only the visible side attached as a child. Both sides are inflated once in init from
 * layout resources named by XML attributes, with coupon layouts as defaults. switchView adds the
 * hidden side, fires the matching listener, advances the flipper and then detaches the side that
 * is no longer shown.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

public class TwoSidedFlipView extends ViewFlipper 
{
	private View frontView;
	private View backView;
	private OnClickListener flipListenerToBack,flipListenerToFront;

	public View getFrontView(){return frontView;}
	public View getBackView(){return backView;}

	
	
	
	public TwoSidedFlipView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}

	public TwoSidedFlipView(Context context) 
	{
		super(context);
		init(context,null);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// Sides are created only when attributes are present, so a view built with the
		// one-argument constructor has null front and back views.
		if (attrs != null)
		{
			int front= R.layout.my_coupons_item,back= R.layout.my_coupons_item_backside;
			
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwoSidedFlipView, 0, 0);

			try
			{
				// In the layout editor the attribute values are ignored and the default layouts
				// are used.
				if(!isInEditMode())
				{
					front = typedArray.getResourceId(R.styleable.TwoSidedFlipView_TwoSidedFlipView_FrontView, front);
					back = typedArray.getResourceId(R.styleable.TwoSidedFlipView_TwoSidedFlipView_BackView, back);
				}
			}
			catch (Exception e)
			{
				Tools.Log(e);
			}

			finally
			{
				typedArray.recycle();
			}
			
			frontView = inflate(getContext(), front, null);
			backView = inflate(getContext(), back, null);
			
			try
			{
				// Only the front is attached at start; the back is added on the first flip.
				addView(frontView);
			}
			
			catch(Exception e)
			{
				Tools.Log(e);
			}
		}
		
	}
	
	public void switchView()
	{
		// The listeners receive a null View, so they must not use the argument; they run before
		// showNext.
		if(getCurrentView().equals(frontView))
		{
			addView(backView);
			
			setInAnimation(getContext(), R.anim.flip_left_in);
			setOutAnimation(getContext(), R.anim.flip_left_out);
			
			if(flipListenerToBack!=null)flipListenerToBack.onClick(null);
		}
		
		else if(getCurrentView().equals(backView))
		{
			addView(frontView);
	        
			setInAnimation(getContext(), R.anim.flip_left_in);
			setOutAnimation(getContext(), R.anim.flip_left_out);
			
			if(flipListenerToFront !=null) flipListenerToFront.onClick(null);
		}
		
		// With two children, showNext moves to the side just added. If the current view is neither
		// side, nothing is added and the flipper just advances.
		showNext();
			
		
        // Removing the side now off screen keeps one child, so the next switchView can add the
        // other side again without duplicating it.
        if(getCurrentView().equals(frontView))
        {
			removeView(backView);
        }
        
        else if(getCurrentView().equals(backView))
        {
			removeView(frontView);
        }
	}
	
	public void setOnSwitchView(OnClickListener clickListenerToBack,OnClickListener clickListenerToFront)
	{
		this.flipListenerToBack = clickListenerToBack;
		this.flipListenerToFront = clickListenerToFront;
	}
	
	
}
