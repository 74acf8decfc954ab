/*
 * Robolectric tests of the app's smaller parts, each building its own activity or view: that the
 * manifest's application class starts, the about screen's texts and Up action, how
 * AspectRatioImageView sizes a 200×100 drawable, how TintableImageView follows drawable state, how
 * SlidingPanel reads its duration and hides after fading, and that the preferences fragment
 * attaches. The text and field helpers read a TextView's text and a private field by reflection.
 */
package com.dortario.jalakkebo;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppBaseTest
{
	@Test
	public void appStartsFromTheManifest()
	{
		// The running application is the class the manifest names; the settings holder's instance
		// reads as one object both times.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertSame(AppSettings.Holder.INSTANCE, AppSettings.Holder.INSTANCE);
	}

	@Test
	public void aboutScreenShowsTheAppAndClosesOnUp()
	{
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and filled before the checks.
		ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
		AndromoAboutActivity about = controller.get();

		assertEquals("About Jalakkebo", about.toolbar.getTitle().toString());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		TextView developer = about.findViewById(R.id.app_developer);
		assertEquals(View.VISIBLE, developer.getVisibility());
		assertEquals("Developed by Sample Studio", developer.getText().toString());
		Spanned spanned = (Spanned) developer.getText();
		// The developer line is styled text: its first bold span covers only the developer's name,
		// not the "Developed by" prefix.
		StyleSpan bold = spanned.getSpans(0, spanned.length(), StyleSpan.class)[0];
		assertEquals("Sample Studio", spanned.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
		assertEquals("Build 5.0.3/391", text(about, R.id.build_version));
		assertEquals("Copyright © 2017", text(about, R.id.copyright));
		// Each optional block stays hidden in this build while the separator above them is still
		// shown.
		for (int id : new int[]{R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text})
		{
			assertEquals(View.GONE, about.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());

		// The home item acts as Up and finishes the screen.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}

	@Test
	public void aspectRatioImageViewScalesItsDrawableToFit()
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		AspectRatioImageView plain = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build());
		plain.setImageDrawable(view.getDrawable());
		plain.measure(spec, spec);
		// Without the adjust attribute the view keeps the drawable's own 200 pixel width.
		assertEquals(200, plain.getMeasuredWidth());

		// A reference id that no ancestor carries (here a sibling's) leaves the limits as they are,
		// in a window whose root's parent is no view.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AspectRatioImageView sized = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.referenceView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		sized.setImageDrawable(view.getDrawable());
		FrameLayout parent = new FrameLayout(activity);
		View sibling = new View(activity);
		sibling.setId(R.id.recycler);
		parent.addView(sibling);
		parent.addView(sized);
		activity.setContentView(parent);
		sized.measure(spec, spec);
		// Same 150 height as the adjusted view: the 0.5 width ratio has no effect because no
		// ancestor carries the referenced id.
		assertEquals(150, sized.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsFromItsAttributeAndFollowsState()
	{
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
		// The view is given a parent so its drawable state is computed as in a real layout.
		new FrameLayout(activity).addView(view);
		ColorStateList list = activity.getResources().getColorStateList(R.color.abc_primary_text_material_light, activity.getTheme());

		view.refreshDrawableState();
		// The filter is the state list's color for the current state, applied with SRC_IN.
		assertEquals(new PorterDuffColorFilter(list.getColorForState(view.getDrawableState(), 0), PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setEnabled(false);
		int disabled = list.getColorForState(view.getDrawableState(), 0);
		// The disabled color differs from the default, so the next check proves the filter follows
		// the state and not just the default color.
		assertNotEquals(list.getDefaultColor(), disabled);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void slidingPanelReadsItsDurationAndEndsGoneAfterFading() throws Exception
	{
		SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "120").build());
		// The attribute's 120 ends up in the private duration field; the fade animation is read
		// the same way so the test can start it directly.
		assertEquals(120, field(panel, "duration"));
		Animation fade = (Animation) field(panel, "fadeAnimation");
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(panel);

		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		panel.startAnimation(fade);
		// Drawing starts the animation; the panel is still visible partway through.
		panel.draw(canvas);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// After advancing the clock a second the next draw ends the animation, and idling the
		// looper runs the queued work that hides the panel.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		panel.draw(canvas);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void preferencesFragmentOpensInAnAppCompatActivity()
	{
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow attaches the fragment at once, so it is added and has its list view without
		// idling the looper.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isAdded());
		assertFalse(fragment.getListView() == null);
	}

	private static String text(AppCompatActivity activity, int id)
	{
		// The id must name a TextView in the activity, or the cast throws.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at the object's runtime class, so the field must be declared
		// there and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
