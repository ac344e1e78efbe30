package com.ixvavik.war.app.ui;

/**
 * An adapter for the online mode ViewPager. The page is the victory mode type; a match variant
 * carries only CLASSIC and SHORT (GameOnlineTurnBased.getVictoryMode).
 */
public class ModeAdapterOnline extends ModeAdapter
{
    /**
     * The online adapter inherits the same static label cache.
     */
    @Override
    public int getCount()
    {
        // The first two entries of victory_mode_labels.
        return 2;
    }
}
