package com.mivorio.dev550261.app509723;

/**
 * The custom views' attribute arrays, as aapt declares them in R.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
