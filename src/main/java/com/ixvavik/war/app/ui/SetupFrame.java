/*
 * Root layout of the local game setup screen. On its first layout pass it computes the interface
 * scale from its own size and orientation, then scales the margins, sizes and text of its
 * children. About 50 ms later, a posted runnable attaches pagers for mode, map and five player
 * slots, each opened at the page stored in WarSettings. Each page change writes the choice back. A
 * help overlay is set up in the same pass, and initAdapterView is shared with the online setup
 * frame.
 */
package com.ixvavik.war.app.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

import java.util.Locale;

public class SetupFrame extends RelativeLayout
{
    /**
     * Guards the one-time scaling; onLayout runs many times, and repeating the scaling would
     * multiply sizes again.
     */
    private boolean mScaled = false;

    public SetupFrame(Context context)
    {
        super(context);
    }

    public SetupFrame(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The superclass runs first so that getWidth and getHeight hold the new bounds when
        // calculateScale reads them.
        super.onLayout(changed, l, t, r, b);

        Log.v("war", "scaled = " + mScaled + " @ " + InterfaceView.getScale() + " // height = " + getHeight());

        if (!mScaled)
        {
            mScaled = true;

            // The scale must be computed before any scaling call below, since those read it.
            InterfaceView.calculateScale(getResources().getConfiguration().orientation, getWidth(), getHeight());

            InterfaceView.marginScale(this);

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_start_icon));

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_map_switcher));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_map_switcher_L));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_map_switcher_R));

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_menu_button));
            InterfaceView.dimensionScaleChild(findViewById(R.id.app_ixvavik_tag));

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_icon_play));
            TextView text = (TextView) findViewById(R.id.app_text_play);

            text.setText(text.getText().toString().toUpperCase(Locale.getDefault()));
            text.setTypeface(PaintShop.FONT);
            // Base size of 48 px times the scale.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * InterfaceView.getScale());

            text = (TextView) findViewById(R.id.help_no_saves);
            text.setTypeface(PaintShop.FONT);
            // The no-saves help text uses a larger base of 56 px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 56 * InterfaceView.getScale());

            TextView label = (TextView) findViewById(R.id.app_start_label);

            label.setText(label.getText().toString().toUpperCase(Locale.getDefault()));
            // This label scales its existing size rather than a fixed base; for example, 40 px at
            // a scale of 1.5 gives 60 px, applied only once because of mScaled.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * InterfaceView.getScale());
            label.setTypeface(PaintShop.FONT);

            RelativeLayout playerContainer = (RelativeLayout) findViewById(R.id.app_player_container);

            // Every child of the player container gets both size and margin scaling; the container
            // itself gets size scaling afterwards.
            for (int n = 0; n < playerContainer.getChildCount(); n++)
            {
                View child = playerContainer.getChildAt(n);

                InterfaceView.dimensionScaleChild(child);
                InterfaceView.marginScaleChild(child);
            }

            InterfaceView.dimensionScaleChild(playerContainer);

            InterfaceView.dimensionScaleChild(findViewById(R.id.app_mode_switcher));

            // Adapters are attached later on the UI thread rather than inside onLayout; the
            // requestLayout at the end triggers another pass, which skips this block because
            // mScaled is already set.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hookModeAdapter(R.id.app_mode_switcher, WarSettings.getGameMode());

                    // The stored map name is converted to a page index for the pager.
                    hookMapAdapter(R.id.app_map_switcher, WarSettings.getMap());

                    // The stored player type doubles as the page index, so it must be 0 to 2 to
                    // fit PlayerAdapter's three pages.
                    hookPlayerAdapter(R.id.app_player_0_switcher, 0, WarSettings.getPlayerType(0));
                    hookPlayerAdapter(R.id.app_player_1_switcher, 1, WarSettings.getPlayerType(1));
                    hookPlayerAdapter(R.id.app_player_2_switcher, 2, WarSettings.getPlayerType(2));
                    hookPlayerAdapter(R.id.app_player_3_switcher, 3, WarSettings.getPlayerType(3));
                    hookPlayerAdapter(R.id.app_player_4_switcher, 4, WarSettings.getPlayerType(4));

                    requestLayout();
                }
            }, 50);

            //HELP HELPER
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.help_layout);

            // The help overlay is set up against the app activity and scaled once, along with the
            // rest of the frame.
            HelpHelper.init(AppActivity.getAppActivity(), layout);
            HelpHelper.scale(layout);
        }
    }

    /**
     * The adapter is set before setCurrentItem so that the index is checked against the new
     * adapter's count. The fading edge is 32 px times the scale, and the same pager is returned
     * for chaining.
     */
    public static ViewPager initAdapterView(ViewPager pager, PagerAdapter adapter, int index)
    {
        pager.setAdapter(adapter);
        pager.setFadingEdgeLength((int) (32 * InterfaceView.getScale()));
        pager.setCurrentItem(index);

        return pager;
    }

    /**
     * first is the opening page. The listener is attached only after the pager is positioned, so
     * the initial setCurrentItem is not written back to the settings.
     */
    private void hookModeAdapter(int resID, int first)
    {
        ViewPager pager = (ViewPager) findViewById(resID);

        pager = initAdapterView(pager, new ModeAdapter(), first);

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
                WarSettings.setGameMode(page);
            }
        });
    }

    /**
     * The map name is mapped to a page index on open and back to a name on each selection, so
     * MapAdapter's two lookups must agree.
     */
    private void hookMapAdapter(int resID, String value)
    {
        ViewPager pager = (ViewPager) findViewById(resID);

        pager = initAdapterView(pager, new MapAdapter(), MapAdapter.getMapIndex(value));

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
                WarSettings.setMap(MapAdapter.getMapString(page));
            }
        });
    }

    /**
     * playerIndex is final so that the listener can capture it and save the choice for the right
     * slot.
     */
    private void hookPlayerAdapter(int resID, final int playerIndex, int playerType)
    {
        ViewPager pager = (ViewPager) findViewById(resID);

        pager = initAdapterView(pager, new PlayerAdapter(), playerType);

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
                WarSettings.setPlayerType(playerIndex, page);
            }
        });
    }
}
