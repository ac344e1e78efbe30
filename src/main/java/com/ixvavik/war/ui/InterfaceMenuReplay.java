/*
 * Replay control bar that draws a translucent slanted background and a turn-coloured progress
 * strip behind three buttons that step back, pause or resume, and step forward through the game's
 * replay. The first draw hooks the button listeners and builds the paint, shape and bounds from
 * the laid-out size; each draw recomputes progress from the replay's turns.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.replay.Replay;
import com.ixvavik.war.replay.TurnState;

import java.util.List;

public class InterfaceMenuReplay extends InterfaceMenu {
	/**
	 * Each turn takes two slots in the progress strip on top of its events, so a turn with no
	 * events still gets some width.
	 */
	private static final int TURN_STATE_EVENT_BASE = 2;
	private static final float PROGRESS_PADDING = 2;

	private Paint mBackgroundPaint = null;
	private Path mBackgroundShape;
	
	private RectF mProgressBounds;
	
	private int mScaledWidth;
	private int mScaledHeight;

	public InterfaceMenuReplay(Context context) {
		super(context);
	}

	public InterfaceMenuReplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(InterfaceView.isScaled()) {
			// The layout params must be present; their width and height are multiplied by the view
			// scale to give the measured size.
			mScaledWidth = (int)(getLayoutParams().width * InterfaceView.getScale());
			mScaledHeight = (int)(getLayoutParams().height * InterfaceView.getScale());
			setMeasuredDimension(mScaledWidth, mScaledHeight);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(!mListening) {
			hookButtons();
			mListening = true;
		}
		// Built only on the first draw because it needs getWidth and getHeight; a later size
		// change keeps the old shape and bounds.
		if(mBackgroundPaint == null) {
			mBackgroundPaint = new Paint();
			mBackgroundPaint.setAntiAlias(true);
			mBackgroundPaint.setColor(0xaa000000);
			mBackgroundPaint.setStyle(Paint.Style.FILL);
			
			mBackgroundShape = new Path();
			mBackgroundShape.moveTo(0, 0);
			// The top edge stops one height short of the right side, so the right edge slants at
			// 45 degrees down to the bottom-right corner.
			mBackgroundShape.lineTo(getWidth() - getHeight(), 0);
			mBackgroundShape.lineTo(getWidth(), getHeight());
			mBackgroundShape.lineTo(0, getHeight());
			mBackgroundShape.close();
			
			mProgressBounds = new RectF(PROGRESS_PADDING * InterfaceView.getScale(), 
										PROGRESS_PADDING * InterfaceView.getScale(), 
										getWidth() - getHeight() - PROGRESS_PADDING * InterfaceView.getScale(), 
										16 * InterfaceView.getScale());
		}
		
		canvas.drawPath(mBackgroundShape, mBackgroundPaint);

		drawProgressBar(canvas);		
	}
	
	private void drawProgressBar(Canvas canvas) {
		Replay replay = GameActivity.getGame().getReplay();
		List<TurnState> turns = replay.getTurns();
		
		float progressIndex = 0;
		
		int eventCount = 0;
		// Example: turns with 3 and 5 events, current at the second with event index 1. The first
		// turn adds 2+3=5, the second adds 2 giving progressIndex 7+1=8, then 5 more, so
		// eventCount ends at 12.
		for(TurnState turn : turns) {
			eventCount += TURN_STATE_EVENT_BASE;
			if(turn == replay.getCurrentTurnState()) {
				progressIndex = eventCount + turn.getEventIndex();
			}
			eventCount += turn.getEvents().size();
		}
		
		Paint paint = PaintShop.SCRATCH_PAINT;
		PaintShop.SCRATCH_PAINT.reset();
		
		float lastXStop = 0;
		// Segments and marker are placed by this value starting from x=0; each turn's segment
		// spans its event count plus two slots.
		float pixelsPerEvent = mProgressBounds.width() / (float)eventCount;
		
		for(TurnState turn : turns) {
			paint.setColor(Faction.COLORS[turn.getTurn()]);
			// Alpha is set after the colour because setColor replaces it; the white colour below
			// brings back full opacity for the 6-pixel marker.
			paint.setAlpha(128);
			float delta = pixelsPerEvent * (turn.getEvents().size() + TURN_STATE_EVENT_BASE);
			canvas.drawRect(lastXStop, mProgressBounds.top, lastXStop + delta, mProgressBounds.bottom, paint);
			lastXStop += delta;
		}
		
		paint.setColor(0xffffffff);
		canvas.drawRect(pixelsPerEvent * progressIndex, mProgressBounds.top, pixelsPerEvent * progressIndex + (6 * InterfaceView.getScale()), mProgressBounds.bottom, paint);
	}
	
	public InterfaceMenuButton getStepBackButton() {
		return (InterfaceMenuButton)findViewById(R.id.menu_replay_back);
	}

	protected void hookButtons() {
		hookButton(R.id.menu_replay_back, new InterfaceMenuButton.ButtonListener() {
			public void onAction(View caller) {
				GameActivity.getGame().getReplay().stepBack();
			}
		});
		hookButton(R.id.menu_replay_pause, new InterfaceMenuButton.ButtonListener() {			
			public void onAction(View caller) {
				GameActivity.getGame().getReplay().pauseResume();	
			}
		});
		hookButton(R.id.menu_replay_next, new InterfaceMenuButton.ButtonListener() {
			public void onAction(View caller) {
				GameActivity.getGame().getReplay().stepForward();
			}
		});
	}
	
	public void postInvalidateChildren() {
		for(int index = 0; index < getChildCount(); index++) {
			getChildAt(index).postInvalidate();
		}
	}
}
