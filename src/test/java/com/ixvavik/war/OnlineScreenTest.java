package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.GamesStandInActivity;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.OnlineActivity;

/**
 * The online screen, opened from the setup screen's play icon: the match list it loads from the
 * Play Games stand-in (inbox count, old match caches, expired wins) and the service screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class OnlineScreenTest
{
	private ActivityController<OnlineActivity> mOnline;

	@Before
	public void setUp() throws Exception
	{
		// Matches and scores left by an earlier test would change the inbox count and the
		// leaderboard.
		GamesStandIn.reset();
		// as in a new process, no game has run yet
		Field game = GameActivity.class.getDeclaredField("sGameActivity");
		game.setAccessible(true);
		// The field is static, so set() takes a null receiver.
		game.set(null, null);
		AppActivity app = Play.startApp();
		app.findViewById(R.id.app_icon_play).performClick();
		// The online screen is built from the intent the setup screen started, so it gets the same
		// extras the app passed.
		mOnline = Robolectric.buildActivity(OnlineActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		Play.idle(300);
	}

	/** Starts a match and comes back to the online screen without playing it. */
	private String startMatch()
	{
		mOnline.get().findViewById(R.id.app_start_icon).performClick();
		Play.idle(100);
		Intent game = shadowOf(mOnline.get()).getNextStartedActivity();
		// Leaving and coming back to the online screen without opening the game; the resume
		// reloads the match list.
		mOnline.pause().stop().restart().resume();
		Play.idle(100);
		return game.getStringExtra("match");
	}

	@Test
	public void inboxCountsMatchesWaitingAndDropsOldCaches() throws Exception
	{
		File multi = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.ixvavik.war/multi/");
		multi.mkdirs();
		// This cache has no match behind it, so the reload must delete it.
		File old = new File(multi, "match_gone.war_m");
		old.createNewFile();
		startMatch();
		String waiting = startMatch();
		File cache = new File(multi, waiting + ".war_m");
		// Only the second match gets a local cache, and it must survive the reload.
		cache.createNewFile();

		mOnline.pause().stop().restart().resume();
		Play.idle(100);
		TextView inbox = (TextView)mOnline.get().findViewById(R.id.app_text_inbox);
		// Both started matches are waiting, so the inbox shows 2.
		assertEquals("MATCHES (2)", inbox.getText().toString());
		assertFalse(old.exists());
		assertTrue(cache.exists());
	}

	@Test
	public void expiredMatchCountsAsWin() throws Exception
	{
		String match = startMatch();
		GamesStandIn.expire(match);
		mOnline.pause().stop().restart().resume();
		// the screen's posted work runs a task at a time, so a second credit would count on the first
		for (int task = 0; task < 50 && GamesStandIn.getScore("leaderboard_wins") == null; task++)
		{
			// At most 50 tasks with 100 ms between them, about five seconds, before the assert
			// below fails.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(100);
		}
		// Lets any remaining work run, so a duplicate credit would show in the score.
		Play.pause(300);
		assertEquals(1L, (long)GamesStandIn.getScore("leaderboard_wins"));
		assertNull(GamesStandIn.getMatch(match));

		mOnline.get().findViewById(R.id.app_icon_leaderboards).performClick();
		assertEquals(GamesStandInActivity.class.getName(), shadowOf(mOnline.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
