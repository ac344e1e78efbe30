/*
 * Stand-in for Google Play services in this project (ImageManager), written from its callers.
 * There is no network, so every load answers with no drawable.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public final class ImageManager
{
	public interface OnImageLoadedListener
	{
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private ImageManager()
	{
	}

	public static ImageManager create(Context context)
	{
		return new ImageManager();
	}

	public void loadImage(OnImageLoadedListener listener, Uri uri)
	{
		// Answers inside the call; the real load answers later.
		listener.onImageLoaded(uri, null, false);
	}
}
