package com.ixvavik.war.app.ui;

import android.app.Activity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.OnlineActivity;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

/**
 * Fills a screen's help panel with that screen's help text and scales it like the rest of the UI.
 * Sizes below are px at scale 1.0.
 */
public class HelpHelper
{
    private static final int TEXT_SIZE = 36;
    private static final int ICON_HEIGHT = 44;
    private static final int PADDING = 48;

    /**
     * The text is picked by the activity: online setup, game, or else the offline setup. Icons
     * are sized with the current scale, so the scale must already be calculated. A tap on the
     * panel hides it.
     */
    public static void init(Activity activity, RelativeLayout layout)
    {
        int help;
        // Any activity that is neither of these two gets the offline setup help.
        if (activity instanceof OnlineActivity)
        {
            help = R.string.help_online;
        }
        else if (activity instanceof GameActivity)
        {
            help = R.string.help_game;
        }
        else
        {
            help = R.string.help_app;
        }

        HTMLIconGetter iconGetter = new HTMLIconGetter(activity.getResources());
        iconGetter.setImageHeight(ICON_HEIGHT);

        TextView text = new TextView(activity);

        // fromHtml calls the getter while parsing, so icon sizes are fixed here and a later scale
        // change does not resize them.
        text.setText(Html.fromHtml(activity.getString(help), iconGetter, null));
        text.setTypeface(PaintShop.FONT);
        text.setGravity(Gravity.CENTER);
        // Unscaled px; scale() multiplies this padding through paddingScaleChild, so init must add
        // the text first.
        text.setPadding(PADDING, PADDING, PADDING, PADDING);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        layout.addView(text, params);

        // The listener sits on the panel, not on the text, and it hides the panel itself.
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // INVISIBLE, not GONE; the tests check for this value.
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The panel's own margins are left to its parent's marginScale. A MATCH_PARENT or
     * WRAP_CONTENT size is negative and is left as it is.
     */
    public static void scale(RelativeLayout layout)
    {
        ViewGroup.LayoutParams params = layout.getLayoutParams();

        // Only a fixed size in px is scaled.
        if (params.width > 0 && params.height > 0)
        {
            InterfaceView.dimensionScaleChild(layout);
        }

        InterfaceView.paddingScaleChild(layout);
        InterfaceView.marginScale(layout);

        // Only direct children are scaled, and only TextViews get a text size.
        for (int n = 0; n < layout.getChildCount(); n++)
        {
            View child = layout.getChildAt(n);

            InterfaceView.paddingScaleChild(child);

            // Set in px so no density factor is added: 36 at scale 1.5 gives 54 px.
            if (child instanceof TextView)
            {
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE * InterfaceView.getScale());
            }
        }
    }
}
