/*
 * Provides the in-game pause menu: a full-screen overlay that dims what is behind it, swallows
 * every touch, and wires each InterfaceMenuButton child to an action. Buttons are wired the first
 * time the overlay draws, using the activity given to setBaseApp. Subclasses can replace
 * hookButtons and hookButton for other screens. The in-game actions are quit, sound mode, help,
 * stats and replay. Each hides the menu or toggles another interface window.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvavik.war.R;
import com.ixvavik.war.app.BaseAppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.War;
import com.ixvavik.war.app.WarSettings;

public class InterfaceMenu extends RelativeLayout
{
    private int mScaledWidth, mScaledHeight;
    protected boolean mListening = false;
    private BaseAppActivity mBaseApp = null;

    /**
     * Static and shared by all menus; it is reloaded on each scaled measure and stays null until
     * the first one.
     */
    private static Bitmap backgroundImage;

    public InterfaceMenu(Context context)
    {
        super(context);
    }

    public InterfaceMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBaseApp(BaseAppActivity baseApp)
    {
        mBaseApp = baseApp;
    }

    public static Bitmap getButtonOn()
    {
        return backgroundImage;
    }

    /**
     * Returning true consumes every touch, so nothing under the open menu can be pressed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (InterfaceView.isScaled())
        {
            mScaledWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            mScaledHeight = (int)(getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec) * InterfaceView.getScale());
            setMeasuredDimension(mScaledWidth, mScaledHeight);
            backgroundImage = InterfaceView.loadScaledBitmap(getResources(), R.drawable.ui_menu_on);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Hooked here rather than in the constructor, once child views exist;
        // mListening ensures it happens once.
        if (!mListening)
        {
            hookButtons(mBaseApp);

            mListening = true;
        }

        // Dims the screen with a translucent black fill behind the buttons.
        canvas.drawColor(0xAA000000);
    }

    protected void hookButtons(BaseAppActivity baseApp)
    {
        hookButton(R.id.menu_button_quit, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                // Quitting goes through the interface's confirmation prompt, and the menu is
                // hidden.
                GameActivity.getInterfaceView().promptQuit();
                GameActivity.getInterfaceView().getMenu().setVisibility(INVISIBLE);
            }
        });

        hookButton(R.id.menu_button_sound, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                // Sound modes cycle 0 to 4 and wrap to 0. Music plays only in mode 0. Invalidating
                // the button lets it redraw for the new mode.
                int mode =(WarSettings.getSoundMode() + 1) % 5;
                WarSettings.setSoundMode(mode);

                if (mode == 0)
                    ((War)GameActivity.getGameActivity().getApplication()).startMusic();
                else
                    ((War)GameActivity.getGameActivity().getApplication()).stopMusic();

                view.invalidate();
            }
        });

        hookButton(R.id.menu_button_help, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                RelativeLayout helpWindow = (RelativeLayout)GameActivity.getInterfaceView().findViewById(R.id.help_layout);

                helpWindow.setVisibility(helpWindow.getVisibility() == VISIBLE? INVISIBLE : VISIBLE);
                GameActivity.getInterfaceView().getMenu().setVisibility(INVISIBLE);
            }
        });
        hookButton(R.id.menu_button_stats, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                StatsWindow stats = GameActivity.getInterfaceView().getStatsWindow();

                stats.setVisibility(stats.getVisibility() == VISIBLE? INVISIBLE : VISIBLE);
                GameActivity.getInterfaceView().getMenu().setVisibility(INVISIBLE);
            }
        });
        hookButton(R.id.menu_button_rewind, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                InterfaceMenuReplay replayMenu = (InterfaceMenuReplay)GameActivity.getInterfaceView().findViewById(R.id.replay_bar);

                replayMenu.setVisibility(replayMenu.getVisibility() == VISIBLE? INVISIBLE : VISIBLE);
                GameActivity.getInterfaceView().getMenu().setVisibility(INVISIBLE);

                // When the replay bar opens, combat-complete is stopped, the attack window is
                // hidden, the reinforce bar and board are refreshed, and then replay starts. While
                // replay is active, GameOver neither updates nor draws. Closing the bar stops the
                // replay.
                if (replayMenu.getVisibility() == VISIBLE)
                {
                    GameActivity.getInterfaceView().getCombatComplete().stop();
                    GameActivity.getInterfaceView().getAttackWindow().setVisibility(INVISIBLE);
                    GameActivity.getInterfaceView().getReinforceBar().postInvalidate();
                    GameActivity.getBoardView().suddenStopDummyReset();
                    GameActivity.getGame().getReplay().start();
                }
                else
                {
                    GameActivity.getGame().getReplay().stop();
                }

                replayMenu.invalidate();
            }
        });
    }

    /**
     * This version expects every id to be an InterfaceMenuButton child of this layout;
     * InterfaceMenuApp's override skips ids that are absent.
     */
    protected void hookButton(int id, InterfaceMenuButton.ButtonListener listener)
    {
        InterfaceMenuButton button;

        button = (InterfaceMenuButton)findViewById(id);
        button.setListener(listener);
    }
}
