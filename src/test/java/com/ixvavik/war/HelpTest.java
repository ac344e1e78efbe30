/*
 * Opens the help panel from the menu of the setup, game and online screens and checks its text and
 * how it closes. The expected text is the help string rendered as plain text and compared with the
 * panel's first child. Back with the panel open hides only the panel, and a tap on the panel hides
 * it too.
 */
package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import android.app.Activity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.OnlineActivity;

/**
 * The menu's help button shows the screen's help panel; back or a tap on it closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class HelpTest
{
	/**
	 * Sends a whole back press, down then up, then idles 100 ms so its effects are in place before
	 * the checks.
	 */
	private static void back(Activity activity)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Play.idle(100);
	}

	/**
	 * Takes the panel's first child to be the help TextView and reads its plain text.
	 */
	private static String helpText(View help)
	{
		return ((TextView)((ViewGroup)help).getChildAt(0)).getText().toString();
	}

	/**
	 * Image tags become the same placeholder character with or without an image getter, so this
	 * plain text matches what the panel shows.
	 */
	private static String text(Activity activity, int id)
	{
		return Html.fromHtml(activity.getString(id), null, null).toString();
	}

	@Test
	public void setupHelpOpensAndBackClosesIt()
	{
		AppActivity app = Play.startApp();
		app.findViewById(R.id.app_menu_button).performClick();
		Play.tap(app.findViewById(R.id.menu_button_help));

		View help = app.findViewById(R.id.help_layout);
		assertEquals(View.VISIBLE, help.getVisibility());
		// Opening help hides the menu it was opened from.
		assertEquals(View.INVISIBLE, app.findViewById(R.id.app_menu).getVisibility());
		assertEquals(text(app, R.string.help_app), helpText(help));

		// The first back only hides the panel; the second, with no panel showing, finishes the
		// setup screen.
		back(app);
		assertEquals(View.INVISIBLE, help.getVisibility());
		assertFalse(app.isFinishing());
		back(app);
		assertTrue(app.isFinishing());
	}

	@Test
	public void gameHelpOpensAndBackClosesIt()
	{
		GameActivity game = Play.startGame(Play.startApp());
		game.findViewById(R.id.button_menu).performClick();
		Play.tap(game.findViewById(R.id.menu_button_help));

		View help = game.findViewById(R.id.help_layout);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals(View.INVISIBLE, game.findViewById(R.id.menu_bar).getVisibility());
		assertEquals(text(game, R.string.help_game), helpText(help));

		// On the game screen, back with the panel open closes only the panel and does not leave
		// the game.
		back(game);
		assertEquals(View.INVISIBLE, help.getVisibility());
		assertFalse(game.isFinishing());
	}

	@Test
	public void onlineHelpNamesTheScreensControlsAndATapClosesIt()
	{
		AppActivity app = Play.startApp();
		app.findViewById(R.id.app_icon_play).performClick();
		// The play icon starts OnlineActivity, which is built from the started intent and set up,
		// then idled so its views settle.
		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Play.idle(200);
		online.findViewById(R.id.app_menu_button).performClick();
		Play.tap(online.findViewById(R.id.menu_button_help));

		View help = online.findViewById(R.id.help_layout);
		assertEquals(View.VISIBLE, help.getVisibility());
		// Both sides are lowercased with Locale.ROOT, so the check ignores case whatever the
		// default locale.
		String words = helpText(help).toLowerCase(Locale.ROOT);
		// Every one of these online screen labels must be named somewhere in the help text.
		for (int label : new int[] { R.id.app_start_label, R.id.app_text_inbox, R.id.app_text_leaderboards,
				R.id.app_text_achievement, R.id.app_text_play })
		{
			String name = ((TextView)online.findViewById(label)).getText().toString().toLowerCase(Locale.ROOT);
			assertTrue(name, words.contains(name));
		}

		// A tap closes the panel here, through the click listener that HelpHelper.init sets on it.
		Play.tap(help);
		assertEquals(View.INVISIBLE, help.getVisibility());
	}
}
