package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size one or both sides from the drawable's aspect ratio, within bounds that
 * may be capped to a fraction of an ancestor's size. The attributes are read once into final
 * fields, so later changes to them have no effect.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth, matchHeight;
    private final int parentViewId;
    private final double widthRatio, heightRatio;

    /**
     * @param context the context to create the view in
     * @param attrs a set of application-specific attributes for the view
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context the context to create the view in
     * @param attrs a set of view attributes
     * @param defStyleAttr a default reference to a theme attribute in the current theme or 0
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set up the variables to track the view's behaviour using custom XML
        // attributes.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Matching dimension: flag 1 is the width, flag 2 the height.
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
        // The match attribute is a bit set. 3 sets both flags and fits the image inside both
        // bounds. 0 leaves normal ImageView measuring.
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;

        // Capped in relation to this parent view (by id).
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_maxParentViewId,
                View.NO_ID);

        // Capped fraction of the parent view's width and height:
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_maxWidthRatio, 1);
        // Both ratios default to 1. When both are 1, onMeasure skips the ancestor lookup, so a
        // ratio of 1 never caps anything.
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_maxHeightRatio, 1);

        // All values are copied into fields above, so nothing reads the TypedArray after it is
        // recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Take padding into consideration when calculating the maximum
        // allowed size.
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // The bound comes from the spec size alone, whatever its mode. Padding is taken off here
        // and added back after scaling, so the image content fits inside the spec.
        final double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        final double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Default to the maximum available size.
        double newWidth = maxWidth;
        double newHeight = maxHeight;

        // Now try to get the parent view with the specified id.
        if (this.parentViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            View v = (View) this.getParent();
            while (v != null) {
                // Find the parent view with the specified id.
                if (v.getId() == this.parentViewId) {
                    // Then firstly try to use the parent's layout params.
                    final ViewGroup.LayoutParams p = v.getLayoutParams();
                    if (p != null) {
                        // Get the width, from the layout.
                        final double layoutWidth;
                        // Only a positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width, which can
                        // be 0 if that ancestor has not been measured yet.
                        if (p.width > 0) {
                            // A specific width has been set in the layout (in
                            // pixels).
                            layoutWidth = p.width;
                        } else {
                            // Use the measured width.
                            layoutWidth = v.getMeasuredWidth();
                        }

                        // Figure out maximum width:
                        double testWidth = layoutWidth * this.widthRatio - paddingWidth;

                        // Get the height, from the layout.
                        final double layoutHeight;
                        if (p.height > 0) {
                            // A specific height has been set in the layout (in
                            // pixels).
                            layoutHeight = p.height;
                        } else {
                            // Use the measured height.
                            layoutHeight = v.getMeasuredHeight();
                        }

                        // Figure out the maximum height:
                        double testHeight = layoutHeight * this.heightRatio - paddingHeight;

                        // Don't go over this percentage of the measured
                        // dimensions.
                        if (testWidth > 0 && newWidth > testWidth) {
                            // Example: ancestor width 1000, widthRatio 0.5 and horizontal padding
                            // 20 give testWidth 480, so a 600 bound becomes 480. A test value of
                            // zero or less is ignored rather than collapsing the view.
                            newWidth = testWidth;
                        }
                        // The cap only ever lowers a bound. It never raises one above the spec
                        // size.
                        if (testHeight > 0 && newHeight > testHeight) {
                            newHeight = testHeight;
                        }
                    }

                    // Stops at the first matching ancestor even when it has no layout params, so a
                    // nearer match hides any farther one.
                    break;
                }

                v = (View) v.getParent();
            }
        }

        // Now we've worked out our maximum permitted size, figure out our
        // desired dimensions while maintaining our aspect ratio.
        final Drawable drawable = this.getDrawable();
        // If we don't know our image's dimensions, just do the normal
        // measurements and don't try to do any calculations.
        if (drawable == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            // If both dimensions need to keep the image's aspect ratio.
            if (this.matchWidth && this.matchHeight) {
                // The smaller scale factor wins, so one side reaches its bound and the other stays
                // within it. Example: a 200x100 drawable in a 480x480 bound gives scale 2.4, so
                // 480x240 plus padding.
                final double drawWidth = drawable.getIntrinsicWidth();
                final double drawHeight = drawable.getIntrinsicHeight();

                // Avoid division by zero.
                if (drawWidth <= 0 || drawHeight <= 0) {
                    // A drawable with no intrinsic size reports -1, and zero would divide by zero.
                    // Either way default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Work out the size to scale to.
                    double scale = Math.min(Math.abs(newWidth / drawWidth),
                            Math.abs(newHeight / drawHeight));

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel. Padding is added back because the spec includes it. Both sides are
                    // forced to EXACTLY, whatever mode the parent gave.
                    int w = (int)(((drawWidth * scale) + 0.5)) + paddingWidth;
                    int h = (int)(((drawHeight * scale) + 0.5)) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
            }
            // Or if the width matches the image width?
            else if (this.matchWidth) {
                // Work out how much to scale the height.
                final double drawWidth = drawable.getIntrinsicWidth();
                if (drawWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    final double drawHeight = drawable.getIntrinsicHeight();
                    // The width spec is passed on unchanged, and only the height follows the
                    // drawable ratio. Example: newWidth 400 and a 200x100 drawable give height 200
                    // plus vertical padding.
                    final int height = (int)((newWidth * drawHeight / drawWidth) + 0.5) + paddingHeight;
                    final int verifyHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, verifyHeight);
                }
            }
            // Or if the height needs to match the image height?
            else if (this.matchHeight) {
                // Work out how much to scale the width.
                final double drawHeight = drawable.getIntrinsicHeight();
                if (drawHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    final double drawWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: the height spec is kept and the width follows
                    // the drawable ratio at the available height.
                    final int width = (int)((newHeight * drawWidth / drawHeight) + 0.5) + paddingWidth;
                    final int verifyWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(verifyWidth, heightMeasureSpec);
                }
            }
            // Then we don't need to keep the internal aspect ratio, and can
            // just let the view sort itself out.
            else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
