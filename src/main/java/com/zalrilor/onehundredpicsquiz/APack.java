package com.zalrilor.onehundredpicsquiz;

/**
 * One pack item of a store row or of the packs in play, as the adapter shows it.
 */
public class APack {
    public int packId;
    public String packTitle;
    public int purchaseType;
    public int coins;
    public int owned;
    public int progress;
    public boolean highlightFree;
    public boolean highlightNew;
    public boolean downloaded;

    public APack(int packId, String packTitle, int purchaseType, int coins, int owned, int progress,
                 boolean highlightFree, boolean highlightNew, boolean downloaded) {
        this.packId = packId;
        this.packTitle = packTitle;
        this.purchaseType = purchaseType;
        this.coins = coins;
        this.owned = owned;
        this.progress = progress;
        this.highlightFree = highlightFree;
        this.highlightNew = highlightNew;
        this.downloaded = downloaded;
    }

    public boolean getIsDownloaded() {
        return downloaded;
    }
}
