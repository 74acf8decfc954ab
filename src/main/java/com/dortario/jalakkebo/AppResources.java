package com.dortario.jalakkebo;

/**
 * The styleable index arrays of the app's custom views. aapt orders each array by attribute id,
 * so index 0 is the first attribute declared in attrs.xml for that view.
 */
public final class AppResources
{
    public static final class Styleables
    {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
