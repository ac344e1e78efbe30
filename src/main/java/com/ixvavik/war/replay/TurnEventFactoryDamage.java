package com.ixvavik.war.replay;

import com.ixvavik.war.game.Util;

import java.util.List;

/**
 * Replay event that sets the damage of a factory after a delay.
 */
public class TurnEventFactoryDamage extends TurnEvent
{
  /**
   * The delay before the damage is applied.
   */
  public static final int TIME_DELAY = 300;

  /**
   * The unit that currently has focus.
   */
  private int mUnitID;
  /**
   * Bombed count applied to the unit once the delay elapses.
   */
  private int mTargetDamage;

  /**
   * The timer countdown in milliseconds.
   */
  public int mTimer;

  /**
   * Public constructor.
   * @param unitID the focus unit.
   * @param startDamage the starting damage of the factory.
   * @param targetDamage the amount of damage (number bombed)
   */
  public TurnEventFactoryDamage(int unitID, int startDamage, int targetDamage)
  {
    mUnitID = unitID;
    // startDamage is not stored, so reset cannot restore the earlier damage.
    mTargetDamage = targetDamage;
    mTimer = TIME_DELAY;
  }

  @Override
  public int getType()
  {
    return 6;
  }

  @Override
  public boolean update(TurnState state, int delta)
  {
    // get unit
    boolean updating = true;
    DummyUnit unit = state.getUnit(mUnitID);
    // Damage is applied on the first update after the timer has gone negative, so the delay is at
    // least TIME_DELAY plus one frame.
    if (mTimer < 0)
    {
      unit.setFactoryDamage(mTargetDamage);
      updating = false;
    }
    else
      mTimer -= delta;

    return updating;
  }

  @Override
  public void reset(TurnState state)
  {
    // Only the timer is rewound; damage already set on the unit stays.
    mTimer = TIME_DELAY;
  }

  @Override
  public void onSave(List<Integer> serialized)
  {
    // Only the ID and damage are saved; the timer restarts from the constructor value on restore.
    serialized.add(mUnitID);
    serialized.add(mTargetDamage);
  }

  @Override
  public int onRestore(int[] serialized, int offset)
  {
    mUnitID = serialized[offset++];
    mTargetDamage = serialized[offset++];
    return offset;
  }
  
  @Override
  public void onSend(List<Byte> serialized)
  {
    Util.addInteger(serialized, mUnitID);
    Util.addInteger(serialized, mTargetDamage);
  }

  @Override
  public int onReceive(byte[] serialized, byte version, int offset)
  {
    mUnitID = Util.getInteger(serialized, offset);
    // Each integer occupies four bytes in the sent stream, matching Util.addInteger.
    offset += 4;
    mTargetDamage = Util.getInteger(serialized, offset);
    offset += 4;
    return offset;
  }
}
