/*
 * Base for labelled board items: it stores a label and a point, and that same point serves as the
 * item's board location.
 */
package com.ixvavik.war.board;

import android.graphics.PointF;

public abstract class BoardItem implements BoardLocated {
	private final String mLabel;

	private final PointF mLabelPosition;

	public BoardItem(String label, PointF labelPosition) {
		mLabel = label;
		mLabelPosition = labelPosition;
	}

	public String getLabel() {
		return mLabel;
	}

	/**
	 * Turns each "|" into a space and puts a space before each backslash, so "North|Sea" becomes
	 * "North Sea" and "a\b" becomes "a \b".
	 */
	public String getLabelOneLine() {
		String returnValue = mLabel.replace("|", " ");
		returnValue = returnValue.replaceAll("\\\\", " \\\\");
		return returnValue;
	}

	public PointF getLabelPosition() {
		return mLabelPosition;
	}

	@Override
	public PointF getBoardLocation() {
		return mLabelPosition;
	}
}
