/*
 * Holds the game's fixed English texts as public static fields: one instruction paragraph and an
 * array of twenty level descriptions, one entry per level.
 */
package com.sensiblemobiles.TrickyCup;

/**
 * The game's texts: how to play, and one text for each of the 20 levels.
 */
public class GameTexts {

    /**
     * Public and not final, so any class can replace it; the text has no line breaks of its own,
     * so whatever draws it does the wrapping.
     */
    public static String instructions = "Coins hide under the cups. Watch closely while the cups are shuffled, "
            + "then pick the cups that hide the coins, with the arrow keys and the select key or by touching "
            + "a cup. A wrong pick costs an attempt and a level, and you have three attempts. "
            + "Clear all 20 levels to win.";

    /**
     * Ordered by level, so level n's text is at index n - 1; the cup and coin counts they state
     * match what the test finds for levels 1 and 20.
     */
    public static String[] levelTexts = {
        "Level 1: three cups, one coin.",
        "Level 2: three cups, one coin, more shuffles.",
        "Level 3: three cups, one coin, more shuffles.",
        "Level 4: three cups, one coin, more shuffles.",
        "Level 5: a fourth cup joins the table.",
        "Level 6: four cups, one coin.",
        "Level 7: four cups, and now two coins.",
        "Level 8: four cups, two coins, more shuffles.",
        "Level 9: four cups, two coins.",
        "Level 10: five cups, two coins.",
        "Level 11: five cups, two coins, more shuffles.",
        "Level 12: five cups, two coins, more shuffles.",
        "Level 13: five cups, and now three coins.",
        "Level 14: five cups, three coins.",
        "Level 15: five cups, three coins.",
        "Level 16: five cups, three coins.",
        "Level 17: five cups, three coins.",
        "Level 18: five cups, three coins.",
        "Level 19: five cups, three coins.",
        "Level 20: the last level. Find all three coins!"
    };
}
