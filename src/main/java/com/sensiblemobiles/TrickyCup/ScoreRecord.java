package com.sensiblemobiles.TrickyCup;

/**
 * A player's score and name, kept through Storage for the main canvas.
 */
public class ScoreRecord {

    private MenuCanvas mainCanvas;

    public ScoreRecord(MenuCanvas mainCanvas) {
        this.mainCanvas = mainCanvas;
    }

    /**
     * Each value goes to a store of its own; the score is kept as decimal text, 500 as "500".
     */
    public void save(long score, String name, String name2) {
        Storage.write("score", String.valueOf(score));
        Storage.write("name", name);
        Storage.write("name2", name2);
        mainCanvas.reload();
    }
}
