/*
 * Builds the chosen activity the way the app's own tests do, with a ServiceHost created first and
 * its started intents delivered after setup, then walks the decor view to print the visible
 * titles, texts and button descriptions and draws the same view into a PNG. The walk and the
 * drawing both use the size the decor view got during setup.
 */
package com.dortario.jalakkebo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host: the manifest's application and its services, then
 * the launcher activity (or the one named by -Dactivity=ClassName), prints what the screen shows and writes
 * target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// An empty property picks the launcher activity; otherwise the name is taken relative to
		// the package, so -Dactivity=Audio169832 starts com.dortario.jalakkebo.Audio169832.
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
				: new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.dortario.jalakkebo." + name);
		// A name with no such class makes forName throw, and a class that isn't an Activity makes
		// asSubclass throw.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		host.deliverStartedIntents();

		View root = activity.getWindow().getDecorView();
		System.out.println("activity: " + type.getSimpleName());
		print(root, "");

		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Skips any view that isn't visible along with all its children, prints only a toolbar's title
	 * without descending into it, and keeps one indent throughout, so the output is a flat list in
	 * tree order.
	 */
	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof Toolbar)
		{
			System.out.println(indent + "toolbar title: " + ((Toolbar) view).getTitle());
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + "text: " + ((TextView) view).getText());
		}
		else if (view instanceof ImageButton)
		{
			System.out.println(indent + "control: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent);
			}
		}
	}
}
