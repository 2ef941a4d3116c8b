package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * The attribute arrays the app's custom views read, handed on from the generated R.
 */
public final class ViewAttrs {

    /**
     * Styleable arrays by view name.
     */
    public static final class styleable {
        /**
         * matchDimension, maxHeightRatio, maxParentViewId, maxWidthRatio, at indices 0 to 3.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
