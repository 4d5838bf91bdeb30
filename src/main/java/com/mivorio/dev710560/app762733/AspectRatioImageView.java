/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, optionally bounded
 * by a fraction of a chosen ancestor's size. The constructor reads the flags, ratios and ancestor
 * id once from styled attributes into final fields, and onMeasure uses them on every pass. It
 * first computes the space left after padding and shrinks it to the ancestor limit. It then
 * replaces one or both measure specs with EXACTLY specs derived from the drawable before handing
 * off to ImageView.
 */
package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView 
{
	private final int referenceViewId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds a bit flag value: bit 0x1 turns on width adjustment and bit 0x2 height
		// adjustment, and with both set the image is scaled to fit both bounds.
		adjustWidth = (arr.getInt(0, 0) & 0x1) == 0x1;
		adjustHeight = (arr.getInt(0, 0) & 0x2) == 0x2;
		// An id of -1 means no reference ancestor, and both ratios default to 1.0.
		referenceViewId = arr.getResourceId(2, -1);
		widthRatio = arr.getFloat(3, 1.0f);
		heightRatio = arr.getFloat(1, 1.0f);
		arr.recycle();
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        
        // Spec sizes minus padding give the content space; the image box is computed in this space
        // and padding is added back when the specs are rebuilt.
        double availW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double availH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
        
        // Limit the available size to a fraction of the referenced ancestor's size
    	if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
    	{
        	View v = (getParent() instanceof View) ? (View)getParent() : null;

        	// Walks up the parent chain; if no ancestor has the id, v ends null and no limit
        	// applies.
        	while (v != null && v.getId() != referenceViewId)
        	{
        		v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
        	}
        	if (v != null)
        	{
        		ViewGroup.LayoutParams lp = v.getLayoutParams();
            	if (lp != null)
            	{
            	    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
            	    // are negative, so the ancestor's last measured size is used instead. Example:
            	    // width 600, ratio 0.5 and padding 20 give a limit of 280.
            	    double w = (lp.width > 0)
            			? lp.width * widthRatio - paddingW
            			: v.getMeasuredWidth() * widthRatio - paddingW;
            	    double h = (lp.height > 0)
            			? lp.height * heightRatio - paddingH
            			: v.getMeasuredHeight() * heightRatio - paddingH;
            	    
            	    // The limit only ever shrinks the available space, and a non-positive limit is
            	    // ignored.
            	    if (h > 0 && availH > h)
            	    	availH = h;
            	    if (w > 0 && availW > w)
            	    	availW = w;
            	}
        	}
    	}

    	Drawable d = getDrawable();
    	
    	if (d != null)
    	{
    		if (adjustWidth && adjustHeight)
    		{
    	        double iw = d.getIntrinsicWidth();    
    	        double ih = d.getIntrinsicHeight();
    	        
    	        if (iw > 0 && ih > 0)
    	        {
        	        // Example: 300x200 content space and a 100x50 drawable give ratios 3 and 4;
        	        // the smaller, 3, yields a 300x150 box, so the image fits both directions.
        	        double ratio = Math.min(Math.abs(availW/iw), Math.abs(availH/ih));
        	        
    		        super.onMeasure(
    		        	MeasureSpec.makeMeasureSpec((int)(iw * ratio + 0.5) + paddingW, MeasureSpec.EXACTLY), 
    		        	MeasureSpec.makeMeasureSpec((int)(ih * ratio + 0.5) + paddingH, MeasureSpec.EXACTLY));
    	        }
    	        else
    	        {
    	        	// A drawable without an intrinsic size reports -1, so normal measuring is
    	        	// used.
    	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	        }
    		}
    		else if (adjustWidth)
    		{
    	        double iw = d.getIntrinsicWidth();
        	    if (iw > 0)
    	        {
        	        // Height follows from width and the drawable's ratio: width 200 and a 100x50
        	        // drawable give 100.5, truncated to 100, while the incoming width spec passes
        	        // through unchanged.
        	        availH = availW * d.getIntrinsicHeight() / iw + 0.5;
    	        
        	        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)availH + paddingH, MeasureSpec.EXACTLY));
    	        }
        	    else
        	    {
        	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	    }
    		}
    		else if (adjustHeight)
    		{
    	        double iH = d.getIntrinsicHeight();
        	    if (iH > 0)
        	    {
        	        // Mirror case: width follows from the available height, and the height spec is
        	        // kept.
        	        availW = d.getIntrinsicWidth() * availH / iH + 0.5;
        	        super.onMeasure(MeasureSpec.makeMeasureSpec((int)availW + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
        	    }
        	    else
        	    {
        	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	    }
    		}
    		else
    		{
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	}
    	else
    	{
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
	}
}
