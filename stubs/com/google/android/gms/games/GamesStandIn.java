/*
 * Stand-in for Google Play services in this project (the Play Games service behind Games.*),
 * written from its callers. Everything is kept in memory in this process: one signed-in local
 * player, a stand-in opponent that only a test moves, unlocked achievements, leaderboard scores
 * and turn-based matches. The public static methods are for tests; the app reaches the service
 * through Games only.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GamesStandIn
{
	public static final String LOCAL_PLAYER_ID = "player_local";
	public static final String LOCAL_PARTICIPANT_ID = "p_1";
	public static final String LOCAL_PLAYER_NAME = "Local player";
	public static final String OPPONENT_PLAYER_ID = "player_opponent";
	public static final String OPPONENT_PARTICIPANT_ID = "p_2";
	public static final String OPPONENT_PLAYER_NAME = "Stand-in opponent";

	public static final int STATUS_OK = 0;
	/** Status of a call on a match id the service does not hold (never created, or dismissed). */
	public static final int STATUS_UNKNOWN_MATCH = 1;

	private static final Seat LOCAL = new Seat(LOCAL_PARTICIPANT_ID, LOCAL_PLAYER_ID, LOCAL_PLAYER_NAME);
	private static final Seat OPPONENT = new Seat(OPPONENT_PARTICIPANT_ID, OPPONENT_PLAYER_ID, OPPONENT_PLAYER_NAME);

	private static final Set<String> sUnlocked = new LinkedHashSet<String>();
	private static final Map<String, Integer> sSteps = new LinkedHashMap<String, Integer>();
	private static final Map<String, Long> sScores = new LinkedHashMap<String, Long>();
	private static final Map<String, Entry> sMatches = new LinkedHashMap<String, Entry>();
	private static final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> sListeners = new LinkedHashMap<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener>();
	private static int sMatchCount;

	private GamesStandIn()
	{
	}

	// ---- test API ----

	/** Forgets achievements, scores, matches and match update listeners. */
	public static synchronized void reset()
	{
		sUnlocked.clear();
		sSteps.clear();
		sScores.clear();
		sMatches.clear();
		sListeners.clear();
	}

	public static synchronized boolean isUnlocked(String achievementId)
	{
		return sUnlocked.contains(achievementId);
	}

	/** The sum of all increments of the achievement, 0 if none. */
	public static synchronized int getSteps(String achievementId)
	{
		Integer steps = sSteps.get(achievementId);
		return steps == null ? 0 : steps;
	}

	/** The local player's score on the board, null if none was submitted. */
	public static synchronized Long getScore(String leaderboardId)
	{
		return sScores.get(leaderboardId);
	}

	/** Snapshots of all matches the service holds, oldest first. */
	public static synchronized List<TurnBasedMatch> getMatches()
	{
		List<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();
		for (Entry entry : sMatches.values())
			matches.add(entry.snapshot());
		return matches;
	}

	/** A snapshot of the match as it is now, null if the service does not hold it. */
	public static synchronized TurnBasedMatch getMatch(String matchId)
	{
		Entry entry = sMatches.get(matchId);
		return entry == null ? null : entry.snapshot();
	}

	/** The results given to finishMatch, null before that. */
	public static synchronized List<ParticipantResult> getResults(String matchId)
	{
		return entry(matchId).mResults;
	}

	/**
	 * Fills the match's auto-match seat with the stand-in opponent. If the turn was passed to that
	 * seat, it is now the opponent's.
	 */
	public static synchronized TurnBasedMatch joinOpponent(String matchId)
	{
		Entry entry = entry(matchId);
		if (!entry.mOpenSeat)
			throw new IllegalStateException("match " + matchId + " has no open auto-match seat");
		entry.mSeats.add(OPPONENT);
		entry.mOpenSeat = false;
		if (entry.mPending == null)
			entry.mPending = OPPONENT_PARTICIPANT_ID;
		return entry.snapshot();
	}

	/**
	 * The opponent takes its turn: stores data and passes the turn to pendingParticipantId
	 * (LOCAL_PARTICIPANT_ID hands it to the local player). Then every match update listener
	 * registered on a connected client gets the match on the main looper.
	 */
	public static synchronized TurnBasedMatch takeTurnAsOpponent(String matchId, byte[] data, String pendingParticipantId)
	{
		Entry entry = entry(matchId);
		if (!OPPONENT_PARTICIPANT_ID.equals(entry.mPending))
			throw new IllegalStateException("match " + matchId + " is not waiting for the opponent (join it first?)");
		entry.takeTurn(data, pendingParticipantId);
		TurnBasedMatch match = entry.snapshot();
		deliver(match, null);
		return match;
	}

	/** The player dismisses the match on another of their devices: it is gone, and listeners hear so. */
	public static synchronized void dismissOnAnotherDevice(String matchId)
	{
		entry(matchId);
		TURN_BASED.dismissMatch(null, matchId);
	}

	/**
	 * Every match update listener registered on a connected client gets the match, or with none
	 * the removal of removedMatchId, on the main looper.
	 */
	private static void deliver(final TurnBasedMatch match, final String removedMatchId)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				for (Map.Entry<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> listener : listeners().entrySet())
				{
					if (!listener.getKey().isConnected())
						continue;
					if (match != null)
						listener.getValue().onTurnBasedMatchReceived(match);
					else
						listener.getValue().onTurnBasedMatchRemoved(removedMatchId);
				}
			}
		});
	}

	/** The match runs out of time with the opponent to move: the service marks it expired. */
	public static synchronized void expire(String matchId)
	{
		entry(matchId).mStatus = TurnBasedMatch.MATCH_STATUS_EXPIRED;
	}

	private static synchronized Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> listeners()
	{
		return new LinkedHashMap<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener>(sListeners);
	}

	private static Entry entry(String matchId)
	{
		Entry entry = sMatches.get(matchId);
		if (entry == null)
			throw new IllegalArgumentException("no match " + matchId);
		return entry;
	}

	/** Rows of the achievements screen. */
	static synchronized List<String> achievementRows()
	{
		List<String> rows = new ArrayList<String>();
		for (String id : sUnlocked)
			rows.add(id + "  unlocked");
		for (Map.Entry<String, Integer> steps : sSteps.entrySet())
			rows.add(steps.getKey() + "  " + steps.getValue() + " steps");
		return rows;
	}

	// ---- the services behind Games.* ----

	static final Players PLAYERS = new Players() {
		// Any client gets the fixed local id, connected or not; the real service needs a connected
		// client.
		@Override
		public String getCurrentPlayerId(GoogleApiClient client)
		{
			return LOCAL_PLAYER_ID;
		}
	};

	static final Achievements ACHIEVEMENTS = new Achievements() {
		@Override
		public void unlock(GoogleApiClient client, String id)
		{
			synchronized (GamesStandIn.class)
			{
				sUnlocked.add(id);
			}
		}

		// Steps only add up and never unlock the achievement; the real service unlocks an
		// incremental achievement once its steps reach the total.
		@Override
		public void increment(GoogleApiClient client, String id, int numSteps)
		{
			synchronized (GamesStandIn.class)
			{
				sSteps.put(id, getSteps(id) + numSteps);
			}
		}

		@Override
		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return GamesStandInActivity.intent(client, GamesStandInActivity.SCREEN_ACHIEVEMENTS);
		}
	};

	static final Leaderboards LEADERBOARDS = new Leaderboards() {
		// Span and collection are ignored, so each board has one best score, where the real
		// service keeps one per time span and collection.
		@Override
		public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
		{
			final Long score = getScore(leaderboardId);
			return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
				@Override
				public Status getStatus()
				{
					return new Status(STATUS_OK);
				}

				@Override
				public LeaderboardScore getScore()
				{
					if (score == null)
						return null;
					return new LeaderboardScore() {
						@Override
						public long getRawScore()
						{
							return score;
						}
					};
				}
			});
		}

		/** Like a leaderboard, keeps the player's best (highest) score. */
		@Override
		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			synchronized (GamesStandIn.class)
			{
				Long best = sScores.get(leaderboardId);
				if (best == null || score > best)
					sScores.put(leaderboardId, score);
			}
		}

		@Override
		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			return GamesStandInActivity.leaderboardIntent(client, leaderboardId);
		}
	};

	static final TurnBasedMultiplayer TURN_BASED = new TurnBasedMultiplayer() {
		@Override
		public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config)
		{
			synchronized (GamesStandIn.class)
			{
				Entry entry = new Entry("match_" + (++sMatchCount), config.getVariant(), config.getAutoMatchCriteria() != null);
				sMatches.put(entry.mId, entry);
				return new PendingResult<InitiateMatchResult>(new MatchResult(entry));
			}
		}

		@Override
		public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId)
		{
			synchronized (GamesStandIn.class)
			{
				return new PendingResult<LoadMatchResult>(new MatchResult(sMatches.get(matchId)));
			}
		}

		@Override
		public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] statuses)
		{
			synchronized (GamesStandIn.class)
			{
				// There are never invitations here; the real response also lists the player's
				// pending invitations.
				final LoadMatchesResponse response = new LoadMatchesResponse(new InvitationBuffer(new ArrayList<Invitation>()),
						matches(statuses, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN),
						matches(statuses, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN),
						matches(statuses, TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE));
				return new PendingResult<LoadMatchesResult>(new LoadMatchesResult() {
					@Override
					public Status getStatus()
					{
						return new Status(STATUS_OK);
					}

					@Override
					public LoadMatchesResponse getMatches()
					{
						return response;
					}
				});
			}
		}

		@Override
		public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId)
		{
			synchronized (GamesStandIn.class)
			{
				Entry entry = sMatches.get(matchId);
				if (entry != null)
					entry.takeTurn(matchData, pendingParticipantId);
				return new PendingResult<UpdateMatchResult>(new MatchResult(entry));
			}
		}

		@Override
		public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId)
		{
			return finishMatch(client, matchId, null, null);
		}

		@Override
		public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData, List<ParticipantResult> results)
		{
			synchronized (GamesStandIn.class)
			{
				Entry entry = sMatches.get(matchId);
				if (entry != null)
				{
					if (matchData != null)
						entry.mData = matchData.clone();
					if (results != null)
						entry.mResults = new ArrayList<ParticipantResult>(results);
					entry.mStatus = TurnBasedMatch.MATCH_STATUS_COMPLETE;
				}
				return new PendingResult<UpdateMatchResult>(new MatchResult(entry));
			}
		}

		@Override
		public void dismissMatch(GoogleApiClient client, String matchId)
		{
			synchronized (GamesStandIn.class)
			{
				if (sMatches.remove(matchId) != null)
					deliver(null, matchId);
			}
		}

		/** One listener per client; it replaces the client's earlier one. */
		@Override
		public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener)
		{
			synchronized (GamesStandIn.class)
			{
				sListeners.put(client, listener);
			}
		}

		@Override
		public void unregisterMatchUpdateListener(GoogleApiClient client)
		{
			synchronized (GamesStandIn.class)
			{
				sListeners.remove(client);
			}
		}

		@Override
		public Intent getInboxIntent(GoogleApiClient client)
		{
			return GamesStandInActivity.intent(client, GamesStandInActivity.SCREEN_INBOX);
		}
	};

	/** The matches whose turn status is turnStatus, or none if statuses does not ask for it. */
	private static TurnBasedMatchBuffer matches(int[] statuses, int turnStatus)
	{
		List<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();
		for (int status : statuses)
		{
			if (status != turnStatus)
				continue;
			for (Entry entry : sMatches.values())
			{
				if (entry.turnStatus() == turnStatus)
					matches.add(entry.snapshot());
			}
			break;
		}
		return new TurnBasedMatchBuffer(matches);
	}

	/** A match as the service holds it; callers only ever see snapshots of it. */
	private static final class Entry
	{
		final String mId;
		final int mVariant;
		final ArrayList<Seat> mSeats = new ArrayList<Seat>();
		boolean mOpenSeat;
		byte[] mData;
		int mStatus = TurnBasedMatch.MATCH_STATUS_ACTIVE;
		/** The participant whose turn it is; null while the turn waits for the open seat. */
		String mPending = LOCAL_PARTICIPANT_ID;
		List<ParticipantResult> mResults;

		Entry(String id, int variant, boolean openSeat)
		{
			mId = id;
			mVariant = variant;
			mOpenSeat = openSeat;
			mSeats.add(LOCAL);
		}

		void takeTurn(byte[] data, String pendingParticipantId)
		{
			if (data != null)
				mData = data.clone();
			// null means the auto-match seat, which is the opponent's once it has joined
			if (pendingParticipantId == null && mSeats.contains(OPPONENT))
				pendingParticipantId = OPPONENT_PARTICIPANT_ID;
			mPending = pendingParticipantId;
		}

		int turnStatus()
		{
			if (mStatus != TurnBasedMatch.MATCH_STATUS_ACTIVE)
				return TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
			if (LOCAL_PARTICIPANT_ID.equals(mPending))
				return TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
			return TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
		}

		Match snapshot()
		{
			return new Match(mId, mVariant, mData, mStatus, turnStatus(), mSeats);
		}
	}

	/**
	 * The TurnBasedMatch handed out. Parceling keeps only the match id; unparceling gives the
	 * service's current snapshot of that match (null once dismissed).
	 */
	public static final class Match implements TurnBasedMatch
	{
		public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
			@Override
			public Match createFromParcel(Parcel in)
			{
				return (Match) getMatch(in.readString());
			}

			@Override
			public Match[] newArray(int size)
			{
				return new Match[size];
			}
		};

		private final String mId;
		private final int mVariant;
		private final byte[] mData;
		private final int mStatus;
		private final int mTurnStatus;
		private final ArrayList<Seat> mSeats;

		private Match(String id, int variant, byte[] data, int status, int turnStatus, List<Seat> seats)
		{
			mId = id;
			mVariant = variant;
			mData = data;
			mStatus = status;
			mTurnStatus = turnStatus;
			mSeats = new ArrayList<Seat>(seats);
		}

		@Override
		public String getMatchId()
		{
			return mId;
		}

		@Override
		public int getVariant()
		{
			return mVariant;
		}

		@Override
		public byte[] getData()
		{
			return mData;
		}

		@Override
		public int getStatus()
		{
			return mStatus;
		}

		@Override
		public int getTurnStatus()
		{
			return mTurnStatus;
		}

		@Override
		public ArrayList<Participant> getParticipants()
		{
			return new ArrayList<Participant>(mSeats);
		}

		@Override
		public ArrayList<String> getParticipantIds()
		{
			ArrayList<String> ids = new ArrayList<String>();
			for (Seat seat : mSeats)
				ids.add(seat.mParticipantId);
			return ids;
		}

		@Override
		public String getParticipantId(String playerId)
		{
			for (Seat seat : mSeats)
			{
				if (seat.mPlayerId.equals(playerId))
					return seat.mParticipantId;
			}
			return null;
		}

		@Override
		public Participant getParticipant(String participantId)
		{
			for (Seat seat : mSeats)
			{
				if (seat.mParticipantId.equals(participantId))
					return seat;
			}
			return null;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeString(mId);
		}
	}

	private static final class Seat implements Participant
	{
		final String mParticipantId;
		final String mPlayerId;
		final String mDisplayName;

		Seat(String participantId, String playerId, String displayName)
		{
			mParticipantId = participantId;
			mPlayerId = playerId;
			mDisplayName = displayName;
		}

		@Override
		public String getParticipantId()
		{
			return mParticipantId;
		}

		@Override
		public String getDisplayName()
		{
			return mDisplayName;
		}

		@Override
		public int getStatus()
		{
			return STATUS_JOINED;
		}

		@Override
		public Uri getIconImageUri()
		{
			return null;
		}

		@Override
		public boolean isConnectedToRoom()
		{
			return false;
		}
	}

	private static final class MatchResult implements TurnBasedMultiplayer.InitiateMatchResult, TurnBasedMultiplayer.LoadMatchResult, TurnBasedMultiplayer.UpdateMatchResult
	{
		private final Status mStatus;
		private final TurnBasedMatch mMatch;

		/** entry is null when the match id is unknown. */
		MatchResult(Entry entry)
		{
			mStatus = new Status(entry == null ? STATUS_UNKNOWN_MATCH : STATUS_OK);
			mMatch = entry == null ? null : entry.snapshot();
		}

		@Override
		public Status getStatus()
		{
			return mStatus;
		}

		@Override
		public TurnBasedMatch getMatch()
		{
			return mMatch;
		}
	}
}
