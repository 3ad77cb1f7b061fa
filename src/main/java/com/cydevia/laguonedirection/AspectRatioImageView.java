/*
 * Measures an ImageView so its content box follows the drawable's intrinsic aspect ratio. The
 * constructor reads five styled attributes into final fields once. onMeasure may first cap the
 * available content size at an ancestor's size times the width and height ratios. It then takes
 * one of three paths: derive the height from the width, derive the width from the height, or scale
 * both sides to fit. Each path ends in exactly one call to super.onMeasure, with either the
 * incoming specs or rewritten ones.
 */
package com.cydevia.laguonedirection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable.
 * It may match its width, its height or both, and may be limited to the size
 * of an ancestor view scaled by a width and a height ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor whose size caps the image; -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int ratioViewId;
    /**
     * Fractions of the ancestor's width and height that may be used; with both at the default 1.0
     * no ancestor is searched.
     */
    private final double widthRatio;
    private final double heightRatio;    
    /**
     * Both flags set selects fit-inside scaling, exactly one set derives the other side from it,
     * and neither set leaves measuring to ImageView.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
        
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The array must be recycled once all five values are read, which the end of the
        // constructor does.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch holds flags: 0x01 matches the width, 0x02 matches the height
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0x00) & 0x01) == 0x01;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0x00) & 0x02) == 0x02;
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);        
        
        a.recycle();        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // Content space after padding; it can go negative when the padding exceeds the spec size.
        double totalWidth = widthSpecSize - paddingWidth;
        double totalHeight = heightSpecSize - paddingHeight;
        
        double usableWidth = 0;
        double usableHeight = 0;
        
        if (this.ratioViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) { 
            // Find the target ancestor and limit the size to its size scaled by the ratios
            View targetView = null;
            // The window's root parent is no View, so the search ends below it.
            for(ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
                targetView = (View)p;
                if (targetView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams lp = targetView.getLayoutParams();
                    if (lp != null) { 
                        // A positive layout width is used as is; MATCH_PARENT, WRAP_CONTENT or 0
                        // fall back to the ancestor's last measured width. E.g. width 1000, ratio
                        // 0.5 and padding 20 give usableWidth 480.
                        double specWidth = lp.width > 0 ? lp.width : targetView.getMeasuredWidth();
                        usableWidth = specWidth * this.widthRatio;
                        usableWidth -= paddingWidth;
                        
                        double specHeight = lp.height > 0 ? lp.height : targetView.getMeasuredHeight();
                        usableHeight = specHeight * this.heightRatio;
                        usableHeight -= paddingHeight;

                        // The cap only shrinks: a non-positive usable size, or one larger than the
                        // spec, leaves the spec size in place.
                        if (usableWidth > 0 &&  totalWidth > usableWidth) {
                            totalWidth = usableWidth;
                        }
                        if (usableHeight > 0 && totalHeight > usableHeight) {
                            totalHeight = usableHeight;
                        }
                    } 
                    // The search stops at the first ancestor with the id; if none matches, the
                    // sizes stay uncapped.
                    break;
                }
            }
        } 
        
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (!this.matchWidth || !this.matchHeight) {                
                if (this.matchWidth) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // A drawable with no intrinsic width, such as a plain color, falls back to
                    // normal measuring.
                    if (drawableWidth > 0) {
                        double drawableHeight = drawable.getIntrinsicHeight();                    
                        // E.g. totalWidth 480 and a 200x100 drawable give 240.0; adding 0.5 and
                        // truncating rounds to 240, then the padding height is added back.
                        double fullHeight = totalWidth * drawableHeight / drawableWidth;
                        fullHeight += 0.5; // Round
                        totalHeight = (int) fullHeight + paddingHeight;
                        
                        // EXACTLY imposes the derived height whatever the incoming height mode
                        // was, so it can exceed the parent's height limit.
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) totalHeight, MeasureSpec.EXACTLY);                    
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (this.matchHeight) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    if (drawableHeight > 0) {
                        double drawableWidth = drawable.getIntrinsicWidth();
                        // This mirrors the width case: totalHeight 300 and a 200x100 drawable give
                        // a width of 600 before padding.
                        double fullWidth = totalHeight * drawableWidth / drawableHeight;
                        fullWidth += 0.5; // Round
                        totalWidth = (int) fullWidth + paddingWidth;
                                                
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) totalWidth, MeasureSpec.EXACTLY);                    
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {            
                // Calculate the new image size that fits within the full view size
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth <= 0 || drawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {                
                    // Math.abs keeps a negative content size from yielding a negative factor. E.g.
                    // content 480x600 and a 200x100 drawable give factors 2.4 and 6.0, so the
                    // minimum 2.4 yields 480x240 before padding.
                    double scaleFactorWidth = Math.abs(totalWidth / drawableWidth);
                    double scaleFactorHeight = Math.abs(totalHeight / drawableHeight);
                    double minScaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
                    // An UNSPECIFIED side, as the height in a vertical scrolling container, bounds
                    // nothing, so the other side alone sets the factor.
                    if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
                        minScaleFactor = scaleFactorWidth;
                    } else if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
                        // If both modes are UNSPECIFIED, the height check above wins and the width
                        // factor alone is used.
                        minScaleFactor = scaleFactorHeight;
                    }
                    double fullWidth = drawableWidth * minScaleFactor;
                    fullWidth += 0.5; // Round
                    double fullHeight = drawableHeight * minScaleFactor;
                    fullHeight += 0.5; // Round
        
                    // Truncating after adding 0.5 rounds halves up for positive sizes, and padding
                    // is added back because the specs include it.
                    int measureWidth = (int) fullWidth + paddingWidth;
                    int measureHeight = (int) fullHeight + paddingHeight;                
        
                    // Set the image to the new dimensions
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);                    
                    // With both sides EXACTLY, ImageView takes this size even past the incoming
                    // limits, e.g. an AT_MOST height when the width factor alone was chosen.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);                    

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            // Without a drawable the view measures like a plain ImageView, and any ancestor cap
            // computed above goes unused.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }        
    }
}
