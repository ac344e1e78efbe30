/*
 * Supplies ViewPager pages that each show one player-type label as a centered TextView,
 * upper-cased in the shared font and sized by the interface scale. Labels come from a string array
 * that is loaded once into a static cache on first use. getCount fixes the pager at three pages,
 * so positions 0 to 2 index that array. instantiateItem creates and attaches each page,
 * destroyItem detaches it, and the TextView itself is the page key.
 */
package com.ixvavik.war.app.ui;

import android.content.res.Resources;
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
 * An adapter for populating the base player type ViewPagers.
 */
public class PlayerAdapter extends PagerAdapter
{
    /**
     * Static cache shared by every instance; filled by the first getLabel call and kept for the
     * life of the process.
     */
    private static String[] LABELS;

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        TextView view = new TextView(collection.getContext());

        // The label is upper-cased in the default locale, then parsed as HTML before it is shown.
        view.setText(Html.fromHtml(getLabel(collection.getResources(), position).toUpperCase(Locale.getDefault())));
        view.setTypeface(PaintShop.FONT);
        view.setGravity(Gravity.CENTER);
        // Base size of 48 px times the scale; for example, a scale of 0.5 gives 24 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * InterfaceView.getScale());

        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.height = ViewPager.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);

        // The pager expects the adapter to attach the page itself before returning its key.
        collection.addView(view);

        return view;
    }

    /**
     * The page's label; the mode and map adapters show their own labels in the same pages.
     */
    protected String getLabel(Resources res, int position)
    {
        // Loaded lazily from the resources of the first caller; later calls ignore res.
        if (null == LABELS)
        {
            LABELS = res.getStringArray(R.array.player_type_labels);
        }
        // A position past the array's end throws, so the array needs at least as many entries as
        // getCount reports.
        return LABELS[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the view itself as the key, so identity is the match.
        return view == object;
    }
}
