/*
 * Online counterpart of the setup frame, with no player pagers. On its first layout pass it
 * computes the scale, scales the fixed children and four navigation icon-and-label pairs, and
 * upper-cases and sizes text. Mode and map pagers are attached after about 50 ms from the online
 * settings, and each page change is saved back to the online fields. The help overlay uses the
 * online activity. A second runnable, posted with a 1 ms delay, makes the inner setup frame
 * visible.
 */
package com.ixvavik.war.app.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.OnlineActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

import java.util.Locale;

public class SetupOnlineFrame extends RelativeLayout
{
    /**
     * Guards the one-time scaling across repeated onLayout calls.
     */
    private boolean mScaled = false;

    public SetupOnlineFrame(Context context)
    {
        super(context);
    }

    public SetupOnlineFrame(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        Log.v("war", "scaled = " + mScaled + " @ " + InterfaceView.getScale() + " // height = " + getHeight());

        if (!mScaled)
        {
            mScaled = true;

            // The scale is derived from this frame's own bounds, which super.onLayout has just
            // set, before any other scaling reads it.
            InterfaceView.calculateScale(getResources().getConfiguration().orientation, getWidth(), getHeight());
            InterfaceView.marginScale(this);

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_start_icon));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_player_container));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_mode_switcher));

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_map_switcher));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_map_switcher_L));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_map_switcher_R));

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_menu_button));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_ixvavik_tag));

            // Each navigation entry pairs an icon, which is size-scaled, with a text label that is
            // upper-cased, given the shared font and set to 48 px times the scale.
            layoutNav(R.id.app_icon_play, R.id.app_text_play);
            layoutNav(R.id.app_icon_games, R.id.app_text_inbox);
            layoutNav(R.id.app_icon_achievements, R.id.app_text_achievement);
            layoutNav(R.id.app_icon_leaderboards, R.id.app_text_leaderboards);

            TextView text = (TextView) findViewById(R.id.app_online_players);

            text.setText(text.getText().toString().toUpperCase(Locale.getDefault()));
            // Scales the label's existing size instead of a fixed base, once only because of
            // mScaled.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * InterfaceView.getScale());
            text.setTypeface(PaintShop.FONT);

            TextView label = (TextView) findViewById(R.id.app_start_label);

            label.setText(label.getText().toString().toUpperCase(Locale.getDefault()));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * InterfaceView.getScale());
            label.setTypeface(PaintShop.FONT);

            // Attaches the pagers later on the UI thread; requestLayout then triggers a pass that
            // skips this block.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hookModeAdapter(R.id.app_mode_switcher, WarSettings.getGameModeOnline());
                    hookMapAdapter(R.id.app_map_switcher, WarSettings.getMapOnline());

                    requestLayout();
                }
            }, 50);

            //HELP HELPER
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.help_layout);

            HelpHelper.init(OnlineActivity.getOnlineActivity(), layout);
            HelpHelper.scale(layout);

            // Its 1 ms delay is due well before the 50 ms adapter runnable, so the setup frame is
            // usually shown before its pagers have adapters.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    findViewById(R.id.app_setup_frame).setVisibility(View.VISIBLE);
                }
            }, 1);
        }
    }

    /**
     * Scales a navigation icon and formats its paired text label.
     */
    private void layoutNav(int icon, int text)
    {
        InterfaceView.dimensionScaleChild(findViewById(icon));

        TextView view = (TextView) findViewById(text);

        view.setText(view.getText().toString().toUpperCase(Locale.getDefault()));
        view.setTypeface(PaintShop.FONT);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * InterfaceView.getScale());
    }

    /**
     * Uses the online mode adapter, opened at the stored online mode, and saves each selection
     * back to it.
     */
    private void hookModeAdapter(int resID, int first)
    {
        ViewPager pager = (ViewPager) findViewById(resID);

        pager = SetupFrame.initAdapterView(pager, new ModeAdapterOnline(), first);

        pager.setOnPageChangeListener(new OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int page)
            {
                WarSettings.setGameModeOnline(page);
            }
        });
    }

    /**
     * Shares MapAdapter with the local screen but reads and writes the separate online map
     * setting.
     */
    private void hookMapAdapter(int resID, String value)
    {
        ViewPager pager = (ViewPager) findViewById(resID);

        pager = SetupFrame.initAdapterView(pager, new MapAdapter(), MapAdapter.getMapIndex(value));

        pager.setOnPageChangeListener(new OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int page)
            {
                WarSettings.setMapOnline(MapAdapter.getMapString(page));
            }
        });
    }
}
