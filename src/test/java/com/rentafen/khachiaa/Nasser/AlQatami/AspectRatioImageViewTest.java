package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView inflated with its attributes, measured in a 600x600 spec with 10px padding.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** match may be null (attribute left out); a cap (width, height ratio) also sets the ancestor. */
    private AspectRatioImageView view(String match, Drawable drawable, String... cap) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (match != null) {
            attrs.addAttribute(R.attr.matchDimension, match);
        }
        if (cap.length > 0) {
            attrs.addAttribute(R.attr.maxParentViewId, "@android:id/content")
                    .addAttribute(R.attr.maxWidthRatio, cap[0])
                    .addAttribute(R.attr.maxHeightRatio, cap[1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(drawable);
        return view;
    }

    private static Drawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static int[] measure(AspectRatioImageView view, int mode) {
        view.measure(MeasureSpec.makeMeasureSpec(600, mode), MeasureSpec.makeMeasureSpec(600, mode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void matchModesSizeFromTheDrawableRatio() {
        // both: scale min(580/200, 580/100) = 2.9 gives 580x290 plus padding.
        assertArrayEquals(new int[] {600, 310},
                measure(view("both", sized(200, 100)), MeasureSpec.AT_MOST));
        // width: the width spec stays, the height follows 580 * 100/200.
        assertArrayEquals(new int[] {600, 310},
                measure(view("width", sized(200, 100)), MeasureSpec.EXACTLY));
        // height: the height spec stays, the width follows 580 * 100/200.
        assertArrayEquals(new int[] {310, 600},
                measure(view("height", sized(100, 200)), MeasureSpec.EXACTLY));
        // No match flag: plain ImageView measuring, the drawable's size plus padding.
        assertArrayEquals(new int[] {220, 120},
                measure(view(null, sized(200, 100)), MeasureSpec.AT_MOST));
    }

    @Test
    public void ancestorCapsTheBoundsUnlessBothRatiosAreOne() {
        int[][] sizes = new int[2][];
        String[][] caps = {{"0.5", "0.1"}, {"1", "1"}};
        for (int i = 0; i < 2; i++) {
            FrameLayout ancestor = new FrameLayout(context);
            ancestor.setId(android.R.id.content);
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 2000));
            FrameLayout parent = new FrameLayout(context);
            ancestor.addView(parent);
            AspectRatioImageView view = view("both", sized(200, 100), caps[i]);
            parent.addView(view);
            sizes[i] = measure(view, MeasureSpec.AT_MOST);
        }
        // Bounds 1000 * 0.5 - 20 = 480 and 2000 * 0.1 - 20 = 180: scale min(2.4, 1.8) = 1.8.
        assertArrayEquals(new int[] {380, 200}, sizes[0]);
        // 1: no lookup, the spec bounds alone.
        assertArrayEquals(new int[] {600, 310}, sizes[1]);
    }

    @Test
    public void withoutDrawableSizeMeasuresAsImageView() {
        // No drawable: ImageView measures 0 plus padding.
        assertArrayEquals(new int[] {20, 20},
                measure(view("both", null), MeasureSpec.AT_MOST));
        // No intrinsic size (-1): ImageView counts 1 plus padding, in every match mode.
        for (String match : new String[] {"both", "width", "height"}) {
            assertArrayEquals(new int[] {21, 21},
                    measure(view(match, new ColorDrawable()), MeasureSpec.AT_MOST));
        }
    }
}
