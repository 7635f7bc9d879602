/*
 * The local player's row, which DatabaseHandler copies field by field into and out of the player
 * table.
 */
package com.zalrilor.onehundredpicsquiz;

/**
 * The local player. An id of 0 means no player is stored yet.
 */
public class Player {
    /**
     * Stays 0 until DatabaseHandler.getPlayer finds a stored row, and callers treat 0 as "no
     * player yet".
     */
    int Id = 0;
    String fid = "";
    int coins;
    int score;
    int active;
    /**
     * Saved in the packslots and packtokens columns.
     */
    int packSlots;
    int packTokens;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setPackSlots(int packSlots) {
        this.packSlots = packSlots;
    }

    public void setPackTokens(int packTokens) {
        this.packTokens = packTokens;
    }

    // The player's Facebook id
    public String getFid() {
        return fid;
    }
}
