/*
 * A LinearLayout that reads a panel duration attribute, falling back to 300, and loads a fade
 * animation whose end callback hides the panel, with a nested saved state that carries one int
 * through a Parcel.
 */
package com.dortario.jalakkebo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel yang disembunyikan setelah animasinya selesai.
 */
public class SlidingPanel extends LinearLayout {
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, AppResources.Styleables.SlidingPanel, 0, 0);
		// When the attribute is absent the 300 default is used, so the value never stays unset.
		duration = arr.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		// The TypedArray must not be read after recycle, so every value is taken out first.
		arr.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// Field initializers run before this constructor body even though the fields are declared
		// below it, so animationListener is already set here.
		fadeAnimation.setAnimationListener(animationListener);
	}

	static class SavedState extends BaseSavedState {
		int savedValue;

		/**
		 * Reads the superclass state first and then the int, the same order writeToParcel writes
		 * them, so a change to one must be matched in the other.
		 */
		private SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.savedValue);
		}

		/**
		 * Android rebuilds the state through this static CREATOR field when it is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}

	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {

		}

		@Override
		public final void onAnimationRepeat(Animation animation) {

		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE also removes the panel from layout, so siblings take its space once the fade
			// ends.
			setVisibility(View.GONE);
		}
	};
}
