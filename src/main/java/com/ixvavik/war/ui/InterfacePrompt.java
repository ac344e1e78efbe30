/*
 * Modal prompt panel drawn over the game: a rounded translucent box with a message, an optional
 * icon and buttons along its bottom, all faded by one shared alpha factor. prompt() sets message,
 * icon and type, shows the panel at full alpha and places the icon; a button touch hides it and
 * calls the PromptListener, and update() then fades it out until draw stops painting.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;

import java.util.Locale;

public class InterfacePrompt extends FrameLayout {

	public static final int TYPE_ALERT = -1;
	public static final int TYPE_COMBAT_OPTIONAL = 0;
	public static final int TYPE_REINFORCE_RETURN = 1;
	public static final int TYPE_LANDING_WARNING = 2;
	public static final int TYPE_QUIT = 3;
	public static final int TYPE_RETRY = 4;

	private static final int PADDING_X = 64;
	private static final int ICON_WIDTH = 192;
	/**
	 * Fade drop per unit of update delta: from 1.0 the panel fades out over a total delta of about
	 * 200.
	 */
	private static final float ALPHA_FADE_SPEED = 0.005f;

	private RectF mBounds = null;

	private Bitmap mIcon;
	private Rect mIconSrc;
	private Rect mIconDst;

	private Rect mOkaySrc;
	private Rect mOkayDst;

	private Rect mCancelSrc;
	private Rect mCancelDst;

	private String mOkayLabel;
	private String mCancelLabel;

	private int mType;

    private PromptListener mListener = null;
	
	private String[] mMessage;
	private boolean mVisible;
	/**
	 * Opacity factor applied to every paint: 1 after prompt(), falling while hidden; any negative
	 * value makes draw paint nothing.
	 */
	private float mAlphaFade;
	
	private int mScaledWidth;
	private int mScaledHeight;

	public InterfacePrompt(Context context) {
		super(context);
		init();
	}

	public InterfacePrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setLabels(R.string.ui_prompt_okay, R.string.ui_prompt_cancel);
		
		mIconSrc = new Rect();
		mIconDst = new Rect();
	}
	
	public static interface PromptListener {
		public void onOkay(int type);
		public void onCancel(int type);
	}
	
	public void setListener(PromptListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(InterfaceView.isScaled()) {
			mScaledWidth = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			mScaledHeight = (int)(View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec) * InterfaceView.getScale());
			setMeasuredDimension(mScaledWidth, mScaledHeight);
		}
		// Every measure pass hides the prompt at once: -0.1 is below zero, so draw skips it
		// without any fade.
		mVisible = false;
		mAlphaFade = -0.1f;
	}
	
	private void initBounds() {
		// Uses the current view size, so the view must be laid out before the first prompt; the
		// bounds are never rebuilt afterwards.
		mBounds = new RectF(0, 0, getWidth(), getHeight());
		
		Bitmap okayButton = GameActivity.getBitmapManager().getUI(BitmapManager.UI_BUTTON_OKAY);
		mOkaySrc = new Rect(0, 0, okayButton.getWidth(), okayButton.getHeight());
		mOkayDst = new Rect(0, 0, okayButton.getWidth(), okayButton.getHeight());
		// Both buttons keep their bitmaps' native size: okay sits in the bottom-left corner,
		// cancel in the bottom-right.
		mOkayDst.offsetTo(0, (int)(mBounds.bottom - mOkayDst.height()));

		Bitmap cancelButton = GameActivity.getBitmapManager().getUI(BitmapManager.UI_BUTTON_CANCEL);
		mCancelSrc = new Rect(0, 0, cancelButton.getWidth(), cancelButton.getHeight());
		mCancelDst = new Rect(0, 0, cancelButton.getWidth(), cancelButton.getHeight());
		mCancelDst.offsetTo((int)(mBounds.right - mCancelDst.width()), (int)(mBounds.bottom - mCancelDst.height()));
	}
	
	public void update(int delta) {
		// Fading only runs after the prompt has been hidden, and stops once the factor is no
		// longer positive.
		if(!mVisible && mAlphaFade > 0.0f) {
			mAlphaFade -= delta * ALPHA_FADE_SPEED;
			postInvalidate();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(mAlphaFade < 0) {
		} else {
			float scale = InterfaceView.getScale();
			
			PaintShop.SCRATCH_PAINT.reset();
			PaintShop.SCRATCH_PAINT.setAntiAlias(true);
			PaintShop.SCRATCH_PAINT.setColor(0xc0000000);
			// alphaPaint scales each paint's current alpha, so the shared paints must be restored
			// at the end, as is done after the buttons.
			alphaPaint(PaintShop.SCRATCH_PAINT);
			canvas.drawRoundRect(mBounds, 16 * scale, 16 * scale, PaintShop.SCRATCH_PAINT);

			PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.LEFT);
			PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.LEFT);
			PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
			PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
			int shadowColorRestore = PaintShop.UI_GENERAL_PAINT_SHADOW.getColor();
			alphaPaint(PaintShop.UI_GENERAL_PAINT);
			alphaPaint(PaintShop.UI_GENERAL_PAINT_SHADOW);

			float lineHeightFirst = PaintShop.TEXT_SIZE_LARGE * scale * 1.5f;
			float lineHeight = PaintShop.TEXT_SIZE_MEDIUM * scale * 1.5f;
			float textHeight = (mMessage.length == 1 ? lineHeight : (mMessage.length - 1) * lineHeight + lineHeightFirst);
			// With an icon, text starts at five paddings: the icon covers 64 to 256 scaled pixels,
			// leaving a 64-pixel gap before 320.
			float textLeftX = (mIcon == null ? PADDING_X * scale : 5 * PADDING_X * scale);
			
			float textStartY = (mBounds.height() - mOkayDst.height()) / 2.0f - textHeight / 2.0f;
			for(int index = 0; index < mMessage.length; index++) {
				float textOffsetY = textStartY;
				if(index == 0) {					
					textOffsetY += lineHeight;
				} else {
					PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_MEDIUM * scale);
					PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_MEDIUM * scale);
					textOffsetY += (index * lineHeight + lineHeightFirst);
				}
				
				// The shadow is drawn first, 2 scaled pixels down and right, so the main text
				// covers it.
				canvas.drawText(mMessage[index], textLeftX + 2.0f * scale, textOffsetY + 2.0f * scale, PaintShop.UI_GENERAL_PAINT_SHADOW);
				canvas.drawText(mMessage[index], textLeftX, textOffsetY, PaintShop.UI_GENERAL_PAINT);
			}

			alphaPaint(PaintShop.BITMAP_RESAMPLED_PAINT);
			if(mIcon != null) {
				canvas.drawBitmap(mIcon, mIconSrc, mIconDst, PaintShop.BITMAP_RESAMPLED_PAINT);
			}

			// Button labels are large and centred on their buttons; half the large above-height is
			// added to centre them vertically.
			PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
			PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
			PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
			PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.CENTER);

			// An alert draws no okay button; its single bottom-right button carries the okay label
			// yet still reports onCancel when touched.
			if(mType != TYPE_ALERT) {
				Bitmap okayButton = GameActivity.getBitmapManager().getUI(BitmapManager.UI_BUTTON_OKAY);
				canvas.drawBitmap(okayButton, mOkaySrc, mOkayDst, PaintShop.BITMAP_RESAMPLED_PAINT);
				canvas.drawText(mOkayLabel, mOkayDst.centerX() + 2.0f * scale, mOkayDst.centerY() + (2.0f * scale) + (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale) / 2.0f, PaintShop.UI_GENERAL_PAINT_SHADOW);
				canvas.drawText(mOkayLabel, mOkayDst.centerX(), mOkayDst.centerY() + (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale) / 2.0f, PaintShop.UI_GENERAL_PAINT);
			}

			Bitmap cancelButton = GameActivity.getBitmapManager().getUI(BitmapManager.UI_BUTTON_CANCEL);
			canvas.drawBitmap(cancelButton, mCancelSrc, mCancelDst, PaintShop.BITMAP_RESAMPLED_PAINT);
			canvas.drawText((mType == TYPE_ALERT ? mOkayLabel : mCancelLabel), mCancelDst.centerX() + 2.0f * scale, mCancelDst.centerY() + (2.0f * scale) + (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale) / 2.0f, PaintShop.UI_GENERAL_PAINT_SHADOW);
			canvas.drawText((mType == TYPE_ALERT ? mOkayLabel : mCancelLabel), mCancelDst.centerX(), mCancelDst.centerY() + (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale) / 2.0f, PaintShop.UI_GENERAL_PAINT);
			
			PaintShop.UI_GENERAL_PAINT.setAlpha(255);
			PaintShop.UI_GENERAL_PAINT_SHADOW.setColor(shadowColorRestore);
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		}
	}

	public void setLabels(int resIDOkay, int resIDCancel) {
		// Labels are upper-cased with the default locale; init applies the default okay and cancel
		// strings.
		mOkayLabel   = getResources().getString(resIDOkay).toUpperCase(Locale.getDefault());
		mCancelLabel = getResources().getString(resIDCancel).toUpperCase(Locale.getDefault());
	}

	public void prompt(String promptOneLine, Bitmap icon, int type) {
		if(mBounds == null) {
			initBounds();
		}
		mType = type;
		mIcon = icon;
		mMessage = promptOneLine.split("\n");
		mVisible = true;
		mAlphaFade = 1.0f;
		
		if(mIcon != null) {
			// Scales the icon to ICON_WIDTH view-scaled pixels wide, keeping its aspect ratio: a
			// 96x48 icon at view scale 1 gets factor 2 and becomes 192x96.
			float scale = ICON_WIDTH / (float)icon.getWidth() * InterfaceView.getScale();
			mIconSrc.set(0, 0, icon.getWidth(), icon.getHeight());
			mIconDst.set(0, 0, (int)(icon.getWidth() * scale), (int)(icon.getHeight() * scale));
			mIconDst.offset((int)(PADDING_X * InterfaceView.getScale()), (int)((mBounds.height() - mOkayDst.height() - mIconDst.height()) / 2.0f));
		}
		
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While visible every touch is consumed so nothing beneath reacts, and only the up event
		// is checked against the buttons; a hidden prompt lets touches through.
		if(mVisible) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
			    
				if(mOkayDst.contains((int)event.getX(), (int)event.getY()) && mType != TYPE_ALERT) {
					mVisible = false;
					if(mListener != null) {
					    mListener.onOkay(mType);
					}
					// sound mode 4 means all sound is off
					if(WarSettings.getSoundMode() != 4) {
						SoundManager.playSound(SoundManager.FX_TOUCH);
					}
				}
				if(mCancelDst.contains((int)event.getX(), (int)event.getY())) {
					cancel();
					if(WarSettings.getSoundMode() != 4) {
						SoundManager.playSound(SoundManager.FX_TOUCH);
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean isVisible() {
		return mVisible;
	}
	
	private void alphaPaint(Paint paint) {
		// A negative fade is clamped to 0; for example alpha 255 at fade 0.5 becomes 127.
		float scale = (mAlphaFade < 0.0f ? 0 : mAlphaFade);
		paint.setAlpha((int)(paint.getAlpha() * scale));
	}

	public void cancel() {
		// Hides the prompt, so update can fade it out, and reports onCancel with the current type.
		mVisible = false;
		if(mListener != null) {
		    mListener.onCancel(mType);
		}
	}

	public int getType() {
		return mType;
	}
}
