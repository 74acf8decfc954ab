package com.dortario.jalakkebo;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The audio screen from the app's launcher, with the app's services hosted by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio169832Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private ActivityController<Audio169832> controller;
	private Audio169832 screen;

	@Before
	public void launch() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		host = new ServiceHost(app);
		controller = Robolectric.buildActivity(Audio169832.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		screen = controller.get();
		host.deliverStartedIntents();
	}

	private TextView row(int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 320, 400);
		return (TextView) list.getLayoutManager().findViewByPosition(position);
	}

	@Test
	public void opensWithTheAppsSoundsAndControls()
	{
		assertEquals("Sounds", screen.toolbar.getTitle().toString());
		assertEquals("Chime", row(0).getText().toString());
		assertEquals("Bell", row(1).getText().toString());
		assertEquals("Buzz", row(2).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappingARowPlaysIt()
	{
		row(1).performClick();
		host.deliverStartedIntents();
		ShadowLooper.idleMainLooper();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Bell", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertTrue(row(1).isActivated());
	}
}
