/*
 * Sets one of four bundled fonts from two integer attributes, and can switch layout direction
 * based on the script of its text. The typefaces are static and load from assets once, when the
 * first instance is initialised outside edit mode; later instances reuse them. Name 0 with type 0,
 * 1 or 2 picks light, regular or bold, and name 2 picks populaire. Any other value keeps the
 * default typeface. The setTextWithCD overloads set visibility, then run direction detection, then
 * set the text. Detection only acts when directionByContent is true, and it records +1 or -1 in
 * mContentDirection.
 */
package com.evdeto.design;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

/**
 * TextView with customized type and name (can set any handy font file)
 * name = 0 --> almoni-dl
 * name = 2 --> populaire
 *
 */
@SuppressLint("NewApi")
public class TextViewFont extends TextView {

    /**
     * Static, so shared by every instance and never reloaded. They stay null until init has run
     * once outside edit mode.
     */
    static Typeface lightTf;
    static Typeface regularTf;
    static Typeface boldTf;
    static Typeface populaireTf;

    private int mType = 0;
    private int mName = 0;
    
    private boolean mDirectionByContent = false;
    private boolean cleanByLoad = false;
    
    private int mContentDirection = 0;
    

	public TextViewFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TextViewFont(Context context) {
        this(context, null);
    }
	
	public TextViewFont(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * Stores the type but leaves mName unchanged. A type outside 0 to 2 with name 0, or a name
	 * other than 0 or 2, changes nothing. The typeface is whatever the static cache holds, which
	 * may still be null.
	 */
	public void setTypeAndName(int type, int name){
		mType = type;
		if (name == 0){
			
			switch (mType) {
			case 0:
				this.setTypeface(lightTf);
				break;
			case 1:
				this.setTypeface(regularTf);
				break;
			case 2:
				this.setTypeface(boldTf);
				break;				

			default:
				break;
			}
		
		} else if(name == 2){
			
			//Populaire
			
			this.setTypeface(populaireTf);
			
		}
	}
	
	
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.TextViewFont, 0, 0);
			try {
				TypedValue tv = new TypedValue();
				if (typedArray.getValue(0, tv)){
					mType = tv.data;
				}
				
				// Missing attributes default to type 0 and name 0 (light almoni-dl), with
				// directionByContent and cleanByLoad both false.
				mType = typedArray.getInteger(R.styleable.TextViewFont_fontType, 0);
				mName = typedArray.getInteger(R.styleable.TextViewFont_fontName, 0);
				mDirectionByContent = typedArray.getBoolean(R.styleable.TextViewFont_directionByContent, false);
				cleanByLoad = typedArray.getBoolean(R.styleable.TextViewFont_cleanByLoad, false);
					
				
			} finally {
				typedArray.recycle();
			}
		}

		// In edit mode no assets are loaded and no typeface is set, so the layout editor shows the
		// default font.
		if (isInEditMode()) {

		} else {

			if (lightTf == null) {
				lightTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/almoni-dl-aaa-light.otf");
			}

			if (regularTf == null) {
				regularTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/almoni-dl-aaa-regular.otf");
			}

			if (boldTf == null) {
				boldTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/almoni-dl-aaa-bold.otf");
			}
			
			if (populaireTf == null){
				populaireTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/populaire.otf");
			}
			
			
			Tools.Log(TextViewFont.class.getSimpleName(), "type:" + mType + " name:" + mName);

			
			// Runs during construction, so only a cleanByLoad value from XML replaces the XML text
			// with default_str. Setting the flag later through setCleanByLoad has no effect here.
			if (cleanByLoad){
				this.setText(getResources().getString(R.string.default_str));
			}
			
			
			if (mName == 0){

				switch (mType) {
				case 0:
					this.setTypeface(lightTf);
					break;
				case 1:
					this.setTypeface(regularTf);
					break;
				case 2:
					this.setTypeface(boldTf);
					break;

				default:
					break;
				}
			} else if (mName == 2){

				//Populaire
				this.setTypeface(populaireTf);
			}
		}
	}
	
	
	/**
	 * Detects direction from a one-letter sample rather than real text: a Hebrew letter for null
	 * or exactly "hebrew", and a Latin letter otherwise. The match is case-sensitive, so "Hebrew"
	 * takes the Latin sample.
	 */
	public void setTextDirection (String langauge){
		if (langauge == null || langauge.equals("hebrew")){
			initTextDirection("א");
		} else {
			initTextDirection("a");
		}
	}
	
	
	@SuppressLint("NewApi")
	private void initTextDirection(String text){
		// When direction by content is off, nothing changes and mContentDirection keeps its
		// previous value.
		if (mDirectionByContent){

			if (Tools.isLTRLanguage(text)){

				mContentDirection = 1;

				// API 17 and later switch the whole layout direction. Older versions can only move
				// the text with gravity START or END, which replaces any gravity already set.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
					this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				} else {					
					this.setGravity(Gravity.START);
				}

			} else {

				mContentDirection = -1;

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
					this.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
				} else {
					this.setGravity(Gravity.END);
				}

			}
		}
	}

	
	/**
	 * @return negative number if the text is in RTL, positive number if the text is in LTR, 0 to use default language direction
	 */
	public int getmContentDirection() {
		return mContentDirection;
	}

	
	/**
	 * @param mContentDirection - negative number if the text is in RTL, positive number if the text is in LTR, 0 to use default language direction
	 */
	public void setmContentDirection(int mContentDirection) {
		this.mContentDirection = mContentDirection;
	}

	
	public boolean ismDirectionByContent() {
		return mDirectionByContent;
	}
	
	
	/**
	 * @param mDirectionByContent - true if the text direction is by the content, false to use default language direction
	 */
	public void setmDirectionByContent(boolean mDirectionByContent) {
		this.mDirectionByContent = mDirectionByContent;
	}
	
	
	/**
	 * Always makes the view visible and checks direction on the resolved string before setting the
	 * resource text.
	 */
	public void setTextWithCD(int resourceId) {
		setVisibility(View.VISIBLE);
		initTextDirection(getResources().getString(resourceId));
		super.setText(resourceId);
	}
	
	public void setTextWithCD(String text) {
		// A null string hides the view but still runs detection and sets the text.
		if (text == null){
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
		Tools.Log("setTextWithCD", "str:"+text);
		initTextDirection(text);
		super.setText(text);
	}
	
	public void setTextWithCD(CharSequence text) {
		if (text == null){
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
		// A null CharSequence becomes the four-letter string "null" through String.valueOf, so
		// detection runs on that word.
		initTextDirection(String.valueOf(text));
		super.setText(text);
	}
	
	@Override
	public void setActivated(final boolean activated) {
		// The background is transparent in both states, so only the text colour marks the active
		// state. A parent such as RelativeLayoutColor passes this state down.
		super.setActivated(activated);
		if (activated) {
			this.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			this.setTextColor(getContext().getResources().getColor(R.color.CardActiveButtonText));
		} else {
			this.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			this.setTextColor(getContext().getResources().getColor(R.color.CardInactiveButtonText));
		}
	}


	public boolean isCleanByLoad() {
		return cleanByLoad;
	}


	/**
	 * @param cleanByLoad true to replace the text with the default string when the view is loaded
	 */
	public void setCleanByLoad(boolean cleanByLoad) {
		this.cleanByLoad = cleanByLoad;
	}
	
	
}
