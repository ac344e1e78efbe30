/*
 * A labelled board item with nothing beyond BoardItem's label and position.
 */
package com.ixvavik.war.board;

import android.graphics.PointF;

public class Neutral extends BoardItem {

	public Neutral(String label, PointF labelPosition) {
		super(label, labelPosition);
	}

	
}
