/*
 * Base type for one recorded replay step: each subclass gives a TYPE_ tag for serialized lists,
 * animates in update until it returns false, and undoes its visible effect in reset.
 */
package com.ixvavik.war.replay;

import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;

public abstract class TurnEvent implements Saveable, Sendable {

    public static final int TYPE_ANCHOR = 0;
    public static final int TYPE_CONQUER = 1;
    public static final int TYPE_DESTROY = 2;
    public static final int TYPE_MOVE = 3;
    public static final int TYPE_MULTIPLE = 4;
    public static final int TYPE_REINFORCE = 5;

    public abstract int getType();

    public abstract boolean update(TurnState turn, int delta);

    public abstract void reset(TurnState turn);

}
