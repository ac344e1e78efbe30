package com.ixvavik.war.app.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.ixvavik.war.ui.InterfaceView;

/**
 * Resolves the img tags of HTML text to drawables by resource name, sized to the image height
 * times the UI scale with the drawable's aspect kept.
 */
public class HTMLIconGetter implements Html.ImageGetter
{
    private final Resources mResources;
    private int mImageHeight;

    public HTMLIconGetter(Resources res)
    {
        mResources = res;
    }

    /**
     * In px at UI scale 1.0; getDrawable multiplies it by the scale.
     */
    public void setImageHeight(int height)
    {
        mImageHeight = height;
    }

    @Override
    public Drawable getDrawable(String source)
    {
        // Looked up by name in the app's package; an id of 0 means no drawable has that name.
        int id = mResources.getIdentifier(source, "drawable", "com.ixvavik.war");
        if (id == 0)
        {
            return null;
        }

        Drawable drawable = mResources.getDrawable(id);

        int height = (int) (mImageHeight * InterfaceView.getScale());
        // Width keeps the aspect. With a 64x32 drawable, height 44 and scale 1.5: height 66, width
        // 64*66/32 = 132. A drawable with no intrinsic height is drawn square.
        int width = drawable.getIntrinsicHeight() > 0 ?
                drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight() : height;

        drawable.setBounds(0, 0, width, height);

        return drawable;
    }
}
