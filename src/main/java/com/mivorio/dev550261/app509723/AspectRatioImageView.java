/*
 * Measures an ImageView so its drawable keeps its aspect ratio, with the available area optionally
 * capped by a scaled ancestor. The constructor reads the adjust flags, the ancestor id and two
 * ratios once from styled attributes. onMeasure first shrinks the padded area to that ancestor's
 * size times the ratios. Then, depending on the flags, it turns one or both sides into EXACTLY
 * specs scaled from the drawable's intrinsic size and hands them to ImageView's own measuring.
 */
package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds the adjust flags: 1 adjusts the height, 2 the width.
		adjustHeight = ((typedArray.getInt(0, 0) & 1) == 1) ? true : false;
		adjustWidth =  ((typedArray.getInt(0, 0) & 2) == 2) ? true : false;
		// Defaults to -1 when the attribute is absent, which turns off the ancestor cap in
		// onMeasure.
		parentId = typedArray.getResourceId(2, -1);
		// Both ratios default to 1.0, and the ancestor cap applies only when parentId is set and
		// at least one ratio differs from 1.0.
		widthRatio = typedArray.getFloat(3, 1.0f);
		heightRatio = typedArray.getFloat(1, 1.0f);
		typedArray.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Used for removing user-defined padding from the image scaling computations.
    	int wPadding = getPaddingLeft() + getPaddingRight();
        int hPadding = getPaddingTop() + getPaddingBottom();
        
        // Width and Height comprise the area the image will be displayed in, padding excluded.
        double width = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
    	double height = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
    	
    	double pWidth;
    	double pHeight;
    	
    	// Walks up the parents until a View whose id is parentId is found. The cap uses that
    	// view's layout width or height when positive, otherwise its measured size. Example:
    	// ancestor width 400, widthRatio 0.5 and wPadding 20 give pWidth 180, so a padded width of
    	// 300 becomes 180. The cap only ever shrinks the area.
    	if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		ViewParent viewParent = getParent();
    		while (viewParent instanceof View) {
    			View parentView = (View) viewParent;
    			int id = parentView.getId();
    			if (id == parentId) {
    				// Adjust measurements to match parent
    				ViewGroup.LayoutParams params = parentView.getLayoutParams();
    				if (params != null) {
    		    	    pWidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth()) * widthRatio - wPadding;
    		    	    pHeight = (params.height > 0 ? params.height : parentView.getMeasuredHeight()) * heightRatio - hPadding;

    		    	    if (pWidth > 0 && width > pWidth) width = pWidth;
    		    	    if (pHeight > 0 && height > pHeight) height = pHeight;
	    			}
	    			// The search stops at the first match, even when that view has no layout
	    			// params.
	    			break;
    			}
    			viewParent = parentView.getParent();
    		}
    	}
    	
    	
        Drawable d = getDrawable();
        if (d != null) {
        	if (adjustHeight && adjustWidth) {
        		// internal dimensions of the image bounds
        		double iWidth = d.getIntrinsicWidth();
        		double iHeight = d.getIntrinsicHeight();
        		if (iWidth > 0 && iHeight > 0) {
        			// scales to ideally fit width or height, depending on which takes precedence.
        			double scale = Math.min(Math.abs(width / iWidth), Math.abs(height / iHeight));
	        		int w = (int)(iWidth * scale + 0.5) + wPadding;
	        		int h = (int)(iHeight * scale + 0.5) + hPadding;
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));        			
        		} else {
        			// A drawable without a positive intrinsic size falls back to the given specs.
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustHeight) {
        		int iWidth = d.getIntrinsicWidth();
        		if (iWidth > 0) {
        			// Scale to given width to maintain aspect ratio
	        		int h = (int)(0.5 + width * d.getIntrinsicHeight() / iWidth) + hPadding;
	        		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustWidth) {
        		int iHeight = d.getIntrinsicHeight();
        		if (iHeight > 0) {
        			// Fit to height
	        		int w = (int)(0.5 + height * d.getIntrinsicWidth() / iHeight) + wPadding;
	        		// Mirror of the height case: height 100 and a 200x100 drawable give w = 200
	        		// plus wPadding, with the height spec unchanged.
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }	
}
