package com.zalrilor.onehundredpicsquiz;

/**
 * A pack the player owns, with the player's progress in it.
 */
public class PlayerPack {
    int packId;
    int level;
    int subLevel;

    public int getPackId() {
        return packId;
    }

    public int getLevel() {
        return level;
    }

    public int getSubLevel() {
        return subLevel;
    }
}
