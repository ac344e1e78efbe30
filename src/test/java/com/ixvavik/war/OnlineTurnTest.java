package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.GamesStandInActivity;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.OnlineActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.online.GameOnline;
import com.ixvavik.war.save.SendWar;
import com.ixvavik.war.ui.InterfacePrompt;

/**
 * Online turn-based play through the Play Games stand-in, from the setup screen's play icon. The
 * opponent's turns are played on the opponent's own "device": an offline game of the same board
 * that restores the posted match data, plays the other side's turn and builds the data the app
 * posts (SendWar), which the stand-in then delivers as the opponent's takeTurn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class OnlineTurnTest
{
	private AppActivity mApp;
	private ActivityController<OnlineActivity> mOnline;
	private ActivityController<GameActivity> mGame;
	private String mMatchId;

	@Before
	public void setUp()
	{
		// Every seat is reset to player type 0, and the map and mode are fixed, so the board and
		// the match variant are known.
		GamesStandIn.reset();
		for (int i = 0; i < Game.FACTIONS.length; i++)
			WarSettings.setPlayerType(i, 0);
		WarSettings.setMapOnline("1941.xml");
		WarSettings.setGameModeOnline(0);
		mApp = Play.startApp();
		mApp.findViewById(R.id.app_icon_play).performClick();
		mOnline = Robolectric.buildActivity(OnlineActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
		Play.idle(300);
	}

	@Test
	public void sentTurnComesBackWithTheOpponentsMove() throws Exception
	{
		startMatchLocalFirst();
		sendTurn();
		SendWar posted = header();
		// The second seat is still an automatch slot, so its id is empty.
		assertEquals(Arrays.asList(GamesStandIn.LOCAL_PARTICIPANT_ID, ""), posted.getParticipants());
		assertEquals(1, posted.getPlayerTurn());
		// Once the turn is posted, no device holds the match.
		assertNull(posted.getDeviceID());
		assertTrue(GameActivity.getInterfaceView().isTouchLocked());

		// The opponent must join before its turn is built, so populateAutomatch gets both
		// participant ids.
		GamesStandIn.joinOpponent(mMatchId);
		leaveGame();
		byte[] opponentTurn = opponentTurn(null);
		openFromInbox();
		assertFalse(online().isLocalTurn());

		GamesStandIn.takeTurnAsOpponent(mMatchId, opponentTurn, GamesStandIn.LOCAL_PARTICIPANT_ID);
		assertTrue(Play.waitFor(() -> online().isLocalTurn() && !online().isWorking(), 20000));
		// The local side plays next, starting with Game.FACTIONS[2].
		assertEquals(Game.FACTIONS[2], GameActivity.getGame().getCurrentTurn());
		assertFalse(GameActivity.getInterfaceView().isTouchLocked());
		// Taking the turn back, this device claims the match again by writing its device ID into
		// the header.
		assertEquals(mGame.get().getDeviceID(), header().getDeviceID());
	}

	@Test
	public void variantCarriesMapAndMode() throws Exception
	{
		OnlineActivity online = mOnline.get();
		((ViewPager)online.findViewById(R.id.app_map_switcher)).setCurrentItem(1);
		((ViewPager)online.findViewById(R.id.app_mode_switcher)).setCurrentItem(1);
		startMatchLocalFirst();
		// Item 1 on both switchers gives 32 | 512 = 544 as the match variant.
		assertEquals(32 | 512, GamesStandIn.getMatch(mMatchId).getVariant());
		assertEquals("1941_income.xml", GameActivity.getGame().getXMLFile());
		assertEquals(Victory.Mode.SHORT, GameActivity.getGame().getVictory().getMode().getType());
	}

	@Test
	public void failedReloadOffersRetry() throws Exception
	{
		startMatchLocalFirst();
		sendTurn();
		GameActivity game = mGame.get();
		// dismissed while the game screen was in the background, so it never heard of it
		mGame.pause().stop();
		// Dismissed through the API while the game screen is stopped.
		Games.TurnBasedMultiplayer.dismissMatch(game.getApiClient(), mMatchId);
		Play.idle(100);
		mGame.restart().resume();
		View board = GameActivity.getBoardView();
		// A tap on the board makes the game reload the match; the match was dismissed, so the
		// reload fails.
		Play.touch(board, MotionEvent.ACTION_DOWN, board.getWidth() / 2, board.getHeight() / 2);
		Play.touch(board, MotionEvent.ACTION_UP, board.getWidth() / 2, board.getHeight() / 2);
		assertTrue(Play.waitFor(() -> GameActivity.getInterfaceView().getPrompt().isVisible(), 10000));
		Play.pause(300);
		// the board goes on drawing the waiting match under the prompt
		StartApp.screenshot(game.getWindow().getDecorView(), "online_reload_error");
		assertEquals(InterfacePrompt.TYPE_RETRY, GameActivity.getInterfaceView().getPrompt().getType());
	}

	@Test
	public void resumedTurnRestoresTheLocalCopyOrEndsWithoutIt() throws Exception
	{
		startMatchLocalFirst();
		// On the local turn, the first post already carries this device's ID.
		assertEquals(mGame.get().getDeviceID(), header().getDeviceID());
		pressStage();
		pressStage();
		quitSaving();
		openFromInbox();
		// The two stage presses made before quitting must survive the reopen.
		assertEquals(2, GameActivity.getGame().getCurrentStage());
		assertTrue(online().isLocalTurn());

		quitSaving();
		// Without its local copy, the reopened turn cannot be restored and ends with an alert.
		assertTrue(new File(Environment.getExternalStorageDirectory(), SendWar.CACHE_DIR + mMatchId + SendWar.CACHE_FILE_EXT).delete());
		openFromInbox();
		leaveOnAlert();
	}

	@Test
	public void matchDismissedOnAnotherDeviceEndsTheGameAndItsLocalCopy() throws Exception
	{
		startMatchLocalFirst();
		pressStage();
		File cache = new File(Environment.getExternalStorageDirectory(), SendWar.CACHE_DIR + mMatchId + SendWar.CACHE_FILE_EXT);
		// The local copy is written after the stage change, not at once, so wait for it.
		assertTrue(Play.waitFor(cache::exists, 5000));
		GamesStandIn.dismissOnAnotherDevice(mMatchId);
		leaveOnAlert();
		assertFalse(cache.exists());
	}

	@Test
	public void gameOverNamesTheWinnerAndReportsTheResult() throws Exception
	{
		// Mode 1 is the short game that the city loss below can end.
		WarSettings.setGameModeOnline(1);
		startMatchLocalFirst();
		sendTurn();
		GamesStandIn.joinOpponent(mMatchId);
		opponentPlays(null);
		sendTurn();
		// on its turn the opponent takes a city whose loss ends a short game at the end of the
		// local side's next turn
		opponentPlays(() -> GameActivity.getGame().handleFactionChange(GameActivity.getGame().getBoard().getCities()[0].getParent(), Game.FACTIONS[3]));
		assertEquals(Game.FACTIONS[4], GameActivity.getGame().getCurrentTurn());
		InterfacePrompt warning = GameActivity.getInterfaceView().getPrompt();
		// The warning prompt is dismissed from its bottom-right corner.
		Play.touch(warning, MotionEvent.ACTION_UP, warning.getWidth() - 1, warning.getHeight() - 1);
		// The loss ends the game only once the turn reaches stage 3.
		while (GameActivity.getGame().getCurrentStage() < 3)
			pressStage();
		assertTrue(GameActivity.getGame().getVictory().isGameOver());
		assertEquals(GamesStandIn.OPPONENT_PLAYER_NAME, online().getGameOverLabel());
		assertTrue(Play.waitFor(() -> GamesStandIn.getMatch(mMatchId).getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE, 10000));
		for (ParticipantResult result : GamesStandIn.getResults(mMatchId))
			assertEquals(result.getParticipantId().equals(GamesStandIn.OPPONENT_PARTICIPANT_ID) ? ParticipantResult.MATCH_RESULT_WIN : ParticipantResult.MATCH_RESULT_LOSS, result.getResult());
	}

	// ---- the user's steps ----

	private GameOnline online()
	{
		return GameActivity.getGameActivity().getGameOnline();
	}

	private int status()
	{
		return GamesStandIn.getMatch(mMatchId).getTurnStatus();
	}

	private SendWar header()
	{
		SendWar war = new SendWar();
		// Reads only the header, without restoring a board.
		war.readHeaderData(GamesStandIn.getMatch(mMatchId).getData());
		return war;
	}

	/** Taps start on the online screen and opens the new match's game; its first turn is posted as it loads. */
	private void startMatch()
	{
		mOnline.get().findViewById(R.id.app_start_icon).performClick();
		Play.idle(100);
		Intent intent = shadowOf(mOnline.get()).getNextStartedActivity();
		mMatchId = intent.getStringExtra("match");
		mOnline.pause().stop();
		mGame = open(intent);
		// The first turn is posted while the game loads; until then the match has no data.
		assertTrue(Play.waitFor(() -> GamesStandIn.getMatch(mMatchId).getData() != null, 20000));
	}

	/**
	 * The seats are shuffled; a user who is seated second leaves that match once it settles and
	 * starts another. On the local turn the game is ready once this device has claimed the turn.
	 */
	private void startMatchLocalFirst()
	{
		startMatch();
		// Participant 0 moves first, so the local user must sit in that seat.
		while (!header().getParticipant(0).equals(GamesStandIn.LOCAL_PARTICIPANT_ID))
		{
			// its online work runs on threads of its own; it has settled once it stays idle a while
			do
			{
				// Leaving while online work is still running could leave the match half-posted.
				assertTrue(Play.waitFor(() -> !online().isWorking(), 20000));
				Play.pause(500);
			}
			while (online().isWorking());
			leaveGame();
			startMatch();
		}
		// The game is ready once this device's ID is in the header and no online work is running.
		assertTrue(Play.waitFor(() -> header().getDeviceID() != null && !online().isWorking(), 20000));
	}

	private static ActivityController<GameActivity> open(Intent intent)
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		// isSelfScaled makes sure the interface is laid out at its final scale before any touch
		// coordinates are used.
		if (!Play.waitFor(() -> !game.get().isLoading() && GameActivity.getInterfaceView().isSelfScaled(), 60000))
			throw new AssertionError("game did not load");
		return game;
	}

	/** Back key, then the system ends the game screen and the online screen comes back. */
	private void leaveGame()
	{
		mGame.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Off the local turn, back ends the game at once, without a quit prompt.
		assertTrue(mGame.get().isFinishing());
		// Robolectric does not drive the lifecycle, so the test ends the game screen and resumes
		// the online screen itself.
		mGame.pause().stop().destroy();
		mOnline.restart().resume();
		Play.idle(100);
	}

	/** Opens the match from the service's inbox on the online screen. */
	private void openFromInbox()
	{
		OnlineActivity online = mOnline.get();
		online.findViewById(R.id.app_icon_games).performClick();
		Intent inbox = shadowOf(online).getNextStartedActivityForResult().intent;
		GamesStandInActivity screen = Robolectric.buildActivity(GamesStandInActivity.class, inbox).setup().get();
		ListView list = (ListView)((ViewGroup)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		int row = 0;
		// Rows follow the order of GamesStandIn.getMatches(); a missing match runs past the end
		// and throws.
		while (!GamesStandIn.getMatches().get(row).getMatchId().equals(mMatchId))
			row++;
		list.performItemClick(null, row, row);
		// The inbox's result is handed back by hand, as the system would deliver it.
		shadowOf(online).receiveResult(inbox, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Intent intent = shadowOf(online).getNextStartedActivity();
		mOnline.pause().stop();
		mGame = open(intent);
		// A failed restore shows a prompt instead of going idle, so either one ends the wait.
		assertTrue(Play.waitFor(() -> !online().isWorking() || GameActivity.getInterfaceView().getPrompt().isVisible(), 20000));
	}

	/**
	 * Holds the stage button until the stage moves on. The button stays locked after a stage change
	 * until it is released, so a press that came too soon is released and made again.
	 */
	private static void pressStage()
	{
		View button = GameActivity.getInterfaceView().getStageButton();
		int stage = GameActivity.getGame().getCurrentStage();
		// At most five presses; the assert after the loop fails if the stage never moved.
		for (int press = 0; press < 5 && GameActivity.getGame().getCurrentStage() == stage; press++)
		{
			Play.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
			Play.waitFor(() -> GameActivity.getGame().getCurrentStage() != stage, 2000);
			Play.pause(50);
			Play.touch(button, MotionEvent.ACTION_UP, 1, 1);
		}
		assertTrue(GameActivity.getGame().getCurrentStage() != stage);
	}

	/** Goes through the current faction's stages until the turn passes. */
	private static void endTurn()
	{
		Faction faction = GameActivity.getGame().getCurrentTurn();
		// The turn passes to the next faction once the stage reaches STAGE_INCOME.
		while (GameActivity.getGame().getCurrentStage() < Game.STAGE_INCOME)
			pressStage();
		assertTrue(Play.waitFor(() -> GameActivity.getGame().getCurrentTurn() != faction, 5000));
	}

	/** Ends the local turn and waits until it is posted to the match. */
	private void sendTurn()
	{
		endTurn();
		assertTrue(Play.waitFor(() -> status() == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN && !online().isWorking(), 10000));
	}

	/** A critical error's alert shows; its one button, at the bottom right, leaves the game. */
	private void leaveOnAlert()
	{
		InterfacePrompt alert = GameActivity.getInterfaceView().getPrompt();
		assertTrue(Play.waitFor(alert::isVisible, 10000));
		assertEquals(InterfacePrompt.TYPE_ALERT, alert.getType());
		assertFalse(mGame.get().isFinishing());
		// Only the release is sent; the prompt reacts to ACTION_UP.
		Play.touch(alert, MotionEvent.ACTION_UP, alert.getWidth() - 1, alert.getHeight() - 1);
		assertTrue(mGame.get().isFinishing());
	}

	/** Back key on the local turn, and okay on the quit prompt, which keeps a local copy. */
	private void quitSaving()
	{
		InterfacePrompt prompt = GameActivity.getInterfaceView().getPrompt();
		mGame.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(InterfacePrompt.TYPE_QUIT, prompt.getType());
		// Okay is at the bottom left of the quit prompt.
		Play.touch(prompt, MotionEvent.ACTION_UP, 1, prompt.getHeight() - 1);
		assertTrue(mGame.get().isFinishing());
		mGame.pause().stop().destroy();
		mOnline.restart().resume();
		Play.idle(100);
	}

	/** The user waits outside the game while the opponent plays, then opens the match as the turn arrives. */
	private void opponentPlays(Runnable move) throws Exception
	{
		leaveGame();
		byte[] turn = opponentTurn(move);
		openFromInbox();
		GamesStandIn.takeTurnAsOpponent(mMatchId, turn, GamesStandIn.LOCAL_PARTICIPANT_ID);
		assertTrue(Play.waitFor(() -> online().isLocalTurn() && !online().isWorking(), 20000));
	}

	/**
	 * The opponent's device: it reads the posted match as GameOnlineTurnBased does, restores it in
	 * a game of its own, plays its side's turn and returns the turn data it would post.
	 */
	private byte[] opponentTurn(Runnable move) throws Exception
	{
		// The data is read before the opponent's game opens, while it still holds the local side's
		// post.
		byte[] data = GamesStandIn.getMatch(mMatchId).getData();
		SendWar war = new SendWar();
		// The setup screen's start icon opens an offline game on the same map.
		mApp.findViewById(R.id.app_start_icon).performClick();
		ActivityController<GameActivity> device = open(shadowOf(mApp).getNextStartedActivity());
		// The restore runs on a thread of its own and gets up to 10 seconds to finish.
		Thread restore = new Thread(() -> war.restoreFromData(data));
		restore.start();
		assertTrue(Play.waitFor(() -> !restore.isAlive(), 10000));
		// Fills the automatch seat with the opponent's id, now that it has joined.
		war.populateAutomatch(GamesStandIn.getMatch(mMatchId).getParticipantIds());
		if (move != null)
			move.run();
		endTurn();
		Play.pause(300); // the income thread finishes the turn change
		SendWar post = new SendWar();
		// The next seat comes from the team now on turn: team 2 gives seat 0, any other team seat
		// 1. A null device ID leaves the match unclaimed, as a sent turn does.
		post.buildHeader(null, war.getParticipants(), GameActivity.getGame().getCurrentTurn().getTeam() == 2 ? 0 : 1);
		post.buildSendables();
		device.pause().stop().destroy();
		return post.getCombined();
	}
}
