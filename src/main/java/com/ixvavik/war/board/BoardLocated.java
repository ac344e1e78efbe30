/*
 * Lets any board object report the point on the board where it sits.
 */
package com.ixvavik.war.board;

import android.graphics.PointF;

public interface BoardLocated {
	public PointF getBoardLocation();
}
