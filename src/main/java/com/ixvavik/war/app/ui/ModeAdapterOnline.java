package com.ixvavik.war.app.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavik.war.R;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

import java.util.Locale;

/**
 * An adapter for the online mode ViewPager. The page is the victory mode type; a match variant
 * carries only CLASSIC and SHORT (GameOnlineTurnBased.getVictoryMode).
 */
public class ModeAdapterOnline extends PagerAdapter
{
    private static String[] LABELS;

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        if (null == LABELS)
        {
            LABELS = collection.getResources().getStringArray(R.array.victory_mode_labels);
        }

        TextView view = new TextView(collection.getContext());

        view.setText(Html.fromHtml(LABELS[position].toUpperCase(Locale.getDefault())));
        view.setTypeface(PaintShop.FONT);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * InterfaceView.getScale());

        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.height = ViewPager.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);

        collection.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        // The first two entries of victory_mode_labels.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
