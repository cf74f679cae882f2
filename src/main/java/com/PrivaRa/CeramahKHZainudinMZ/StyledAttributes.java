package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * The styleable attribute arrays the app's views read.
 */
final class StyledAttributes {

    static final class Styleable {
        // Indices: 0 fixToRatio, 1 parentViewId, 2 widthRatio, 3 heightRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
