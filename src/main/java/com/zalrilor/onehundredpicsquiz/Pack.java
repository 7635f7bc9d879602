package com.zalrilor.onehundredpicsquiz;

/**
 * A store pack. CategoryID is its store row (1 to 4).
 */
public class Pack {
    public int CategoryID;
    int id;
    String title;
    String description;
    int purchaseType;
    int coins;
    int visible;
    int publishV2;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    // 0 free, 1 paid with coins
    public int getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(int purchaseType) {
        this.purchaseType = purchaseType;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    // 1 when shown in the store for this country and language
    public int getVisible() {
        return visible;
    }

    // 1 when published for this country, so it may be played
    public int getPublishV2() {
        return publishV2;
    }
}
