/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads four styled
 * attributes once: which sides to adjust, an optional ancestor reference id, and width and height
 * ratios. onMeasure turns the incoming specs into padding-free limits, may shrink them to a
 * fraction of a matching ancestor's size, then scales the drawable to fit and hands exact specs to
 * ImageView.onMeasure. With no drawable, no adjust bit, or a non-positive intrinsic size used as a
 * divisor, the original specs pass through unchanged.
 */
package com.dortario.jalakkebo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The attribute array comes from AppResources.Styleables while the indexes come from
        // R.styleable, so both must list the attributes in the same order or each lookup reads the
        // wrong attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit set: 1 adjusts width, 2 adjusts height, 3 both; the
        // default 0 adjusts neither.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no reference view; both ratios default to 1.0.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // recycle hands the TypedArray back for reuse; it must not be read afterwards, which is
        // why every value is copied into a final field first.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the available size here and added back onto the final exact specs,
        // so scaling applies to the content area only.
        int wAdjustments = this.getPaddingLeft() + this.getPaddingRight();
        int hAdjustments = this.getPaddingTop() + this.getPaddingBottom();
        // The spec size is used whatever the mode (EXACTLY, AT_MOST or UNSPECIFIED).
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wAdjustments;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hAdjustments;

        // Find the specified reference view if one was specified and if its width/height ratio isn't 1, then recalculate
        // the max height/width
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Only ancestors are searched, stopping at the first id match or at the first parent
            // that is not a view (the window's root); a sibling with that id is never used.
            View current = getParent() instanceof View ? (View) getParent() : null;
            while (current != null)
            {
                if (current.getId() == referenceViewId)
                {
                    ViewGroup.LayoutParams lp = current.getLayoutParams();
                    if (lp != null)
                    {
                        double calcWidth;
                        double calcHeight;

                        if (lp.width > 0)
                        {
                            // A positive fixed layout size is preferred; MATCH_PARENT (-1),
                            // WRAP_CONTENT (-2) or 0 fall back to the ancestor's current measured
                            // size. Example: ancestor width 400, widthRatio 0.5 and padding 16
                            // give calcWidth 400*0.5-16 = 184.
                            calcWidth = (lp.width * widthRatio) - wAdjustments;
                        }
                        else
                        {
                            calcWidth = (current.getMeasuredWidth() * widthRatio) - wAdjustments;
                        }

                        if (lp.height > 0)
                        {
                            calcHeight = (lp.height * heightRatio) - hAdjustments;
                        }
                        else
                        {
                            calcHeight = (current.getMeasuredHeight() * heightRatio) - hAdjustments;
                        }

                        // Reference sizes only ever lower the limits, and a non-positive result is
                        // ignored. With maxWidth 300, calcWidth 184 gives 184, while calcWidth -10
                        // leaves 300.
                        if (calcHeight > 0 && maxHeight > calcHeight)
                        {
                            maxHeight = calcHeight;
                        }

                        if (calcWidth > 0 && maxWidth > calcWidth)
                        {
                            maxWidth = calcWidth;
                        }
                    }

                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }

                current = current.getParent() instanceof View ? (View) current.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // sanity check to avoid divide by zero
                if (w <= 0 || h <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    // Scales to fit inside both limits. A 200x100 drawable in a 300x300 box gives
                    // wScale 1.5, hScale 3.0 and scale 1.5, so 300x150 plus padding, both EXACTLY.
                    // Math.abs makes a negative limit yield a positive scale.
                    double wScale = Math.abs(maxWidth / w);
                    double hScale = Math.abs(maxHeight / h);
                    double scale = Math.min(wScale, hScale);

                    // calculate measurements
                    int scaledWidth = (int) (w * scale + 0.5); // + 0.5 to force Math.round behavior
                    int scaledHeight = (int) (h * scale + 0.5);

                    // set measurements
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + wAdjustments, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + hAdjustments, MeasureSpec.EXACTLY));
                }
            }
            else if (adjustWidth)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // sanity check to avoid divide by zero
                if (w <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    // calculate measurements
                    int scaledHeight = (int) ((maxWidth * h / w) + 0.5);

                    // set measurements
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + hAdjustments, MeasureSpec.EXACTLY));
                }
            }
            else if (adjustHeight)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // sanity check to avoid divide by zero
                if (h <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    // calculate measurements
                    int scaledWidth = (int) ((w * maxHeight / h) + 0.5);

                    // set measurements
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + wAdjustments, MeasureSpec.EXACTLY), heightMeasureSpec);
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
