/*
 * An ImageView that tints its drawable with a color filter picked from a ColorStateList for the
 * current drawable state. The list comes either from a tint attribute read at construction or from
 * the static setTint helper, and drawableStateChanged reapplies the filter whenever the list is
 * stateful, so the color follows states such as pressed.
 */
package com.dortario.jalakkebo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose drawable is tinted with a ColorStateList that follows the
 * drawable state.
 */
public class TintableImageView extends ImageView {

	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	/**
	 * Without attributes no tint is loaded, so tintList stays null and no filter is set.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadTint(context, attrs, 0);

	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadTint(context, attrs, defStyle);

	}

	/**
	 * A tint given as a resource reference is resolved through AppCompatResources, while an inline
	 * color is read from the array. A missing tint leaves tintList null, and a NotFoundException
	 * is swallowed, so tintList keeps its earlier value.
	 */
	private void loadTint(Context context, AttributeSet attributeSet,
			int defStyle) {

		try {

			if (context == null)
				return;

			TintTypedArray array = TintTypedArray.obtainStyledAttributes(context,
					attributeSet, AppResources.Styleables.TintableImageView, defStyle, 0);

			int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);

			if (resourceId != 0) {
				tintList = AppCompatResources.getColorStateList(context, resourceId);
			} else {
				tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
			}

			array.recycle();

			applyTint();

		} catch (Resources.NotFoundException e) {
		}
	}

	private void applyTint() {
		if (this.tintList != null) {
			// The fallback 0 is returned when no state in the list matches the current drawable
			// state.
			setColorFilter(this.tintList.getColorForState(getDrawableState(), 0),
					tintMode);
		}
	}

	/**
	 * Sets the image resource and the ColorStateList for this view
	 * 
	 * @param tintableImageView
	 *            To apply the tintlist to
	 * @param resource
	 *            image resource, or 0 to clear the image
	 * @param colorStateList
	 *            to apply
	 */
	public static void setTint(TintableImageView tintableImageView, int resource,
			ColorStateList colorStateList) {

		// Besides swapping the image, this replaces the tint list and resets the mode to SRC_IN,
		// so later state changes use the new list.
		if (tintableImageView == null)
			throw new IllegalArgumentException("target tintableImageView is null");

		if (resource != 0) {
			tintableImageView.setImageResource(resource);
		} else {
			tintableImageView.setImageDrawable(null);
		}

		tintableImageView.tintList = colorStateList;
		tintableImageView.tintMode = PorterDuff.Mode.SRC_IN;

		if (tintableImageView.tintList != null) {
			tintableImageView.setColorFilter(tintableImageView.tintList.getColorForState(
					tintableImageView.getDrawableState(), 0),
					tintableImageView.tintMode);

			tintableImageView.invalidate();
		} else {
			// A null list also removes any filter left by an earlier tint, not just the stored
			// list.
			tintableImageView.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A list that is not stateful yields the same color for every state, so it is not
		// reapplied.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
