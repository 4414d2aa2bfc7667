/*
 * Runs a cup-shuffle game on a full-screen canvas: cups are laid out in a back row of two slots
 * and a front row of three, coins are hidden under some cups, the cups are swapped around, and the
 * player then lifts cups by key or touch to find every coin. The constructor loads and scales
 * images and computes the slot layout. The first key or touch on the instruction screen calls
 * configureLevel and switches to play. Each paint in play draws coins and cups, and drawCups also
 * advances the shuffle by one tick, so animation speed follows the paint rate driven by the timer.
 * Results move through the static currentState; screen changes go through STATE_TRANSITION, and
 * onScreenFinished then picks the next state from pendingScreen.
 */
package unnamed;

import com.sensiblemobiles.TrickyCup.GameTexts;
import com.sensiblemobiles.TrickyCup.MenuCanvas;
import com.sensiblemobiles.TrickyCup.ScoreRecord;
import com.sensiblemobiles.TrickyCup.Storage;
import com.sensiblemobiles.TrickyCup.TextBox;
import com.sensiblemobiles.TrickyCup.TrickyCup;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import smapps.AdListener;
import smapps.AdManager;

/**
 * The canvas is both the command listener for its own back command and the listener the overlay is
 * created with.
 */
public final class CupGameCanvas extends Canvas implements CommandListener, AdListener {

    private int screenWidth;
    private int screenHeight;
    /**
     * States checked by paint, keyPressed and pointerPressed; STATE_TRANSITION hands the whole
     * screen to the overlay's full-screen paint until onScreenFinished chooses the next state.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_LOSE = 2;
    private static final int STATE_TRANSITION = 3;
    private static final int STATE_LEVEL_UP = 4;
    private static final int STATE_WIN = 5;
    private static final int STATE_INTRO = 6;
    private static final int STATE_LEVEL_SELECT = 7;
    /**
     * True while the instruction text is shown; the next key press or touch in STATE_INIT
     * configures the current level and enters STATE_PLAY.
     */
    private boolean waitingForStart;
    private TextBox textBox;
    private Font font;
    /**
     * Static, so it is shared by every instance and is not reset by the constructor; a new canvas
     * starts in whatever state the last one left.
     */
    private static int currentState = STATE_INIT;
    /**
     * Null whenever no timer runs; startTimer only creates one when this is null, and pausing
     * cancels it and sets it back to null.
     */
    private Timer timer;
    private Image splashImage;
    private Image backImage;
    /**
     * Supplies the top and bottom bar heights used for layout and touch zones, paints those bars
     * after every state except STATE_TRANSITION, and does the full-screen paint during
     * transitions.
     */
    private AdManager overlay;
    private TrickyCup midlet;
    private static int topBarHeight;
    private static int bottomBarHeight;
    /**
     * Set by the constructor to the most recently built canvas.
     */
    public static CupGameCanvas instance;
    private Image gameOverImage;
    private Image levelUpImage;
    private Image gameCompleteImage;
    private Image pauseImage;
    /**
     * Screen to show after STATE_TRANSITION ends: 1 returns to the main menu, 3 stores a high
     * score and resumes play, 4 resumes play after a level up; onScreenFinished sets it back to
     * -1.
     */
    private int pendingScreen;
    /**
     * Highest level reached so far; updatePickedCoin raises it only when the level just won is
     * this one and it is below maxLevel.
     */
    private int unlockedLevel = 1;
    private int maxLevel = 20;
    private int level = 1;
    private Image nextImage;
    private Image tryAgainImage;
    private Image playImage;
    private Background background;
    private SoundPlayer levelUpSound;
    private SoundPlayer gameOverSound;
    private SoundPlayer cupSound;
    private Command backCommand;
    /**
     * Only toggles the timer and whether the pause or play button and the paused banner are drawn.
     */
    private boolean paused;
    private int score;
    /**
     * Cup indices (not slots) that hide a coin; only the first coinCount entries count, and
     * configureLevel refills them with distinct values.
     */
    private int[] coinSlots = {0, 3, 4};
    private int coinCount;
    private int attempts = 3;
    /**
     * Indexed by cup id 0 to 4; a null entry is a cup not built for this level or one already
     * lifted by a pick.
     */
    private Cup[] cups;
    private Image coinImage;
    private Image transCupImage;
    /**
     * Package-private; its scaled width and height drive the slot layout, coin placement and every
     * touch hit test.
     */
    Image cupImage;
    /**
     * The same source as cupImage but scaled taller (43 instead of 31 percent); paint draws it
     * bottom-aligned with the cup so it rises above the cup under the cursor.
     */
    private Image pickHighlightImage;
    /**
     * Parallel to coinSlots; a sprite is only created while its entry is null, so clearCoins must
     * run before placeCoins can move it.
     */
    private Coin[] coinSprites;
    private FlyingCup flyingCup;
    /**
     * Number of cups in play, 3 to 5 by level; drawing, coin picking and resets loop only over
     * this many.
     */
    private int cupSlotCount = 5;
    /**
     * Layout positions for the five slots: slotX and slotY hold the top-left corner a cup rests
     * on, and liftedSlotY is the y each new Cup is built with, lifted above its slot. Slots 0 and
     * 1 are the back row, slots 2 to 4 the front row.
     */
    private int[] slotX = new int[5];
    private int[] slotY = new int[5];
    private int[] liftedSlotY = new int[5];
    /**
     * Starts true and is cleared only inside checkTrialState.
     */
    private boolean checkPending = true;
    /**
     * Counts drawCups ticks while swapping; on reaching 20 it goes back to 0 and a new swap
     * starts.
     */
    private int swapTimer;
    /**
     * Hold a raw random pick first and are then remapped to the two cup ids being swapped; the
     * movement step in drawCups stays off while either is still -1.
     */
    private int swapFrom = -1;
    private int swapTo = -1;
    private int tempSlot;
    /**
     * Raw swap kind: 0 and 1 trade a back cup with a front cup, 2 trades the two back cups, 3
     * trades front positions 0 and 1, and 4 trades front positions 1 and 2.
     */
    private int swapType;
    /**
     * Which front position (0 or 1 in the pick tables) a back cup trades with in kinds 0 and 1.
     */
    private int swapSide;
    /**
     * Swaps still to run; configureLevel sets it per level, and picking becomes possible when a
     * swap finishes while it is 1 or less.
     */
    private int shufflesLeft = 5;
    /**
     * backSlots and frontSlots record which cup index is shown at each drawn position. backSlots
     * covers back positions 0 and 1, and frontSlots covers front positions 3, 2 and 4 in that
     * order. Swaps permute these arrays and resetGame puts them back to {0,1} and {3,2,4}.
     */
    private int[] backSlots = {0, 1};
    private int[] frontSlots = {3, 2, 4};
    /**
     * Package-private; drawCups advances swapTimer only while this is true and sets it false once
     * shufflesLeft drops to 1 or less.
     */
    boolean swapping;
    /**
     * True once the last shuffle has finished; only then do fire and cup taps lift cups, and only
     * then does paint call updatePickedCoin.
     */
    private boolean pickEnabled;
    /**
     * Counts paints after a pick so the result is applied 10 paints later, letting the lifted cup
     * be seen first.
     */
    private int animTicks;
    /**
     * Cursor position 0 to 4, numbered like the slots, so slotX[pickCursor] and slotY[pickCursor]
     * give its place on screen.
     */
    private int pickCursor;
    private TextField nameField;
    /**
     * Score to record in the high-score store; set when the last attempt is lost and cleared when
     * leaving the lose or win screen with the back key.
     */
    private int scoreToSave = 0;
    /**
     * Cups lifted in the current round; when it equals coinCount, the remaining cups take
     * transCupImage and a correct last pick wins the level.
     */
    private int pickCount;
    /**
     * Cup id of the most recent pick, or -1 before any pick; updatePickedCoin tests only this cup.
     */
    private int pickedSlot = -1;
    private String highScoreText;

    /**
     * Builds the canvas: creates the overlay and sound players, loads and scales every image,
     * starts the repaint timer and computes the five slot positions from the scaled cup size.
     */
    public CupGameCanvas(TrickyCup midlet) {
        // Full-screen mode is set before getWidth and getHeight are read, so the stored size is
        // the full screen.
        setFullScreenMode(true);
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        textBox = new TextBox();
        // topBarHeight and bottomBarHeight come from the overlay, so the overlay must exist before
        // the text box below is sized. The game area is the screen height minus both bars.
        overlay = AdManager.create(this.midlet, screenWidth, screenHeight, this, this, TrickyCup.isRFWP);
        topBarHeight = overlay.getTopHeight();
        bottomBarHeight = overlay.getBottomHeight();
        int gameAreaHeight = screenHeight - (topBarHeight + bottomBarHeight);
        textBox.setSize(Cup.percentOf(screenWidth, 96),gameAreaHeight - 10);
        textBox.setPosition(Cup.percentOf(screenWidth, 2),topBarHeight + 6);
        textBox.setText(GameTexts.instructions);
        waitingForStart = true;
        new SoundPlayer(this.midlet);
        cupSound = new SoundPlayer(this.midlet);
        levelUpSound = new SoundPlayer(this.midlet);
        gameOverSound = new SoundPlayer(this.midlet);
        if (TrickyCup.isNokiaAsha501()) {
            backCommand = new Command("BACK", Command.BACK, 1);
            addCommand(backCommand);
            setCommandListener(this);
        }
        try {
            gameOverImage = Image.createImage("/res/game/gameover.png");
            // Result banners are 75/125 (60 percent) of the width and 20 percent of the height; on
            // a 240x320 screen that is 144x64.
            gameOverImage = Cup.scaleImage(gameOverImage, (75 * screenWidth) / 125, (20 * screenHeight) / 100);
            levelUpImage = Image.createImage("/res/game/levelUp.png");
            levelUpImage = Cup.scaleImage(levelUpImage, (75 * screenWidth) / 125, (20 * screenHeight) / 100);
            gameCompleteImage = Image.createImage("/res/game/gamecomp.png");
            gameCompleteImage = Cup.scaleImage(gameCompleteImage, (75 * screenWidth) / 125, (20 * screenHeight) / 100);
            backImage = Image.createImage("/res/menu/back.png");
            // Button images are 20 percent of the width and 12 percent of the height; on 240x320,
            // 240*20/100 = 48 and 320*12/100 = 38.
            backImage = Cup.scaleImage(backImage, 20 * screenWidth / 100, screenHeight * 12 / 100);
            splashImage = Image.createImage("/res/splash/Splash.png");
            splashImage = Cup.scaleImage(splashImage, screenWidth, screenHeight);
            tryAgainImage = Image.createImage("/res/menu/tryagain.png");
            tryAgainImage = Cup.scaleImage(tryAgainImage, screenWidth * 20 / 100, screenHeight * 12 / 100);
            nextImage = Image.createImage("/res/menu/next.png");
            nextImage = Cup.scaleImage(nextImage, screenWidth * 20 / 100, screenHeight * 12 / 100);
            pauseImage = Image.createImage("/res/menu/pause.png");
            pauseImage = Cup.scaleImage(pauseImage, screenWidth * 20 / 100, screenHeight * 12 / 100);
            playImage = Image.createImage("/res/menu/play.png");
            playImage = Cup.scaleImage(playImage, screenWidth * 20 / 100, screenHeight * 12 / 100);
            // On a 320x240 screen the coin and cup sizes come from the height so the cups fit
            // vertically; every other size scales them from the width, so on a 240-wide screen a
            // cup is 55x74 and a coin 36x31.
            if (screenWidth == 320 && screenHeight == 240) {
                coinImage = Image.createImage("/res/game/coin.png");
                coinImage = Cup.scaleImage(coinImage, screenHeight * 15 / 100, screenHeight * 13 / 100);
                transCupImage = Image.createImage("/res/game/trans_Cup.png");
                transCupImage = Cup.scaleImage(transCupImage, screenHeight * 23 / 100, screenHeight * 31 / 100);
                cupImage = Image.createImage("/res/game/cup.png");
                // The highlight is scaled from the freshly loaded cup image before cupImage is
                // replaced by its smaller scaled copy; swapping these two lines would scale the
                // already reduced image.
                pickHighlightImage = Cup.scaleImage(cupImage, screenHeight * 23 / 100, screenHeight * 43 / 100);
                cupImage = Cup.scaleImage(cupImage, screenHeight * 23 / 100, screenHeight * 31 / 100);
            } else {
                coinImage = Image.createImage("/res/game/coin.png");
                coinImage = Cup.scaleImage(coinImage, screenWidth * 15 / 100, screenWidth * 13 / 100);
                transCupImage = Image.createImage("/res/game/trans_Cup.png");
                transCupImage = Cup.scaleImage(transCupImage, screenWidth * 23 / 100, screenWidth * 31 / 100);
                cupImage = Image.createImage("/res/game/cup.png");
                pickHighlightImage = Cup.scaleImage(cupImage, screenWidth * 23 / 100, screenWidth * 43 / 100);
                cupImage = Cup.scaleImage(cupImage, screenWidth * 23 / 100, screenWidth * 31 / 100);
            }
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            startTimer();
            background = new Background(screenHeight, screenWidth);
            background.resize(screenWidth, screenHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Three front cups share the width with four equal gaps; the back cups are centred over
        // the two gaps between front cups. On a 240-wide screen with 55-px cups, 240-165 = 75 and
        // 75/4 = 18, giving slotX {55, 128, 91, 18, 164}.
        int cupWidth = cupImage.getWidth();
        int cupHeight = cupImage.getHeight();
        int totalCupsAreaWidth = 3 * cupWidth;
        int remainingSpace = screenWidth - totalCupsAreaWidth;
        int emptySpacePerGap = remainingSpace / 4;
        // Top of the back row for newly built cups: 26 percent of the height in portrait, 14
        // percent in landscape.
        int cupY = screenHeight * 26 / 100;
        if (screenWidth > screenHeight) {
            cupY = screenHeight * 14 / 100;
        }
        // A 240x400 screen uses fixed coordinates instead of the computed ones.
        if (screenWidth == 240 && screenHeight == 400) {
            slotX = new int[]{55, 128, 91, 18, 167};
            slotY = new int[]{170, 170, 210, 210, 210};
            liftedSlotY = new int[]{120, 120, 160, 160, 160};
        } else {
            slotX = new int[]{
                (emptySpacePerGap + cupWidth + (emptySpacePerGap / 2)) - (cupWidth / 2),
                ((emptySpacePerGap * 2) + (cupWidth * 2) + (emptySpacePerGap / 2)) - (cupWidth / 2),
                (emptySpacePerGap * 2) + cupWidth,
                emptySpacePerGap,
                (emptySpacePerGap * 3) + (cupWidth * 2)
            };
            slotY = new int[]{
                screenHeight * 38 / 100,
                screenHeight * 38 / 100,
                screenHeight * 48 / 100,
                screenHeight * 48 / 100,
                screenHeight * 48 / 100
            };
            // New cups start at these heights, the front row 55 percent of a cup height lower than
            // the back row.
            liftedSlotY = new int[]{
                cupY,
                cupY,
                cupY + (cupHeight * 55 / 100),
                cupY + (cupHeight * 55 / 100),
                cupY + (cupHeight * 55 / 100)
            };
        }
        // Landscape screens replace the earlier results with rows at 29 and 39 percent of the
        // height, keeping the same x layout.
        if (screenWidth > screenHeight) {
            slotX = new int[]{
                (emptySpacePerGap + cupWidth + (emptySpacePerGap / 2)) - (cupWidth / 2),
                ((emptySpacePerGap * 2) + (cupWidth * 2) + (emptySpacePerGap / 2)) - (cupWidth / 2),
                (emptySpacePerGap * 2) + cupWidth,
                emptySpacePerGap,
                (emptySpacePerGap * 3) + (cupWidth * 2)};
            slotY = new int[]{
                screenHeight * 29 / 100,
                screenHeight * 29 / 100,
                screenHeight * 39 / 100,
                screenHeight * 39 / 100,
                screenHeight * 39 / 100
            };
            liftedSlotY = new int[]{
                cupY,
                cupY,
                cupY + (cupHeight * 55 / 100),
                cupY + (cupHeight * 55 / 100),
                cupY + (cupHeight * 55 / 100)
            };
        }
        // Sized for the most cups (5) and coins (3) any level uses.
        cups = new Cup[5];
        coinSprites = new Coin[3];
    }

    /**
     * Sets the cup, coin and shuffle counts for a level, builds any missing cups at their starting
     * slots, hides the coins and places their sprites. For example, level 6 gives 4 cups, 1 coin
     * and 7 shuffles, and level 13 gives 5 cups, 3 coins and 15 shuffles.
     */
    private void configureLevel(int level) {


        this.level = level;

        if (level < 5) {
            cupSlotCount = 3;
        } else if (level >= 5 && level < 10) {
            cupSlotCount = 4;
        } else if (level >= 10) {
            cupSlotCount = 5;
        }

        if (level < 7) {
            coinCount = 1;
        } else if (level >= 7 && level < 13) {
            coinCount = 2;
        } else if (level >= 13) {
            coinCount = 3;
        }

        if (level == 1) {
            shufflesLeft = 4;
        } else if (level == 2) {
            shufflesLeft = 5;
        } else if (level == 3) {
            shufflesLeft = 6;
        } else if (level == 4 || level == 5 || level == 6 || level == 7) {
            shufflesLeft = 7;
        } else if (level == 8 || level == 9 || level == 10) {
            shufflesLeft = 8;
        } else if (level == 11) {
            shufflesLeft = 9;
        } else if (level == 12) {
            shufflesLeft = 10;
        } else if (level > 12) {
            shufflesLeft = 15;
        }


        // Cup i is built at slot i, which matches the reset position arrays (back {0,1}, front
        // {3,2,4}) so each cup id starts in the slot with the same number.
        int i = 0;
        while (i < cupSlotCount) {
            if (cups[i] == null) {
                cups[i] = new Cup(screenWidth, screenHeight, slotX[i], liftedSlotY[i]);
            }
            i++;
        }

        // pick distinct random cups to hide the coins under
        i = 0;
        while (i < coinCount) {
            coinSlots[i] = Cup.randomInt(0, cupSlotCount);
            if (i > 0) {
                int j = 0;
                while (j < i) {
                    if (coinSlots[i] == coinSlots[j]) {
                        coinSlots[i] = Cup.randomInt(0, cupSlotCount);
                        j = 0;
                        continue;
                    }
                    j++;
                }
            }
            i++;
        }
        // Mode 0 places the coins at the resting slot positions, which is right here because each
        // cup still sits in the slot with its own number.
        placeCoins(0);
        checkTrialState();
    }

    /**
     * Gives every cup still on the table transCupImage; called once the player has lifted as many
     * cups as there are coins.
     */
    private void applyCupImages() {
        int i = 0;
        while (i < cupSlotCount) {
            if (cups[i] != null) {
                cups[i].image = transCupImage;

            }
            i++;
        }
    }

    /**
     * Creates coin sprites centred on the coin's cup and 5 px above its bottom edge. Mode 0 uses
     * that cup's slot position, mode 1 its current x and y; any other mode leaves the position at
     * 0,0. With slot x 18, cup width 55 and coin width 36, x = 18 + 27 - 18 = 27.
     */
    private void placeCoins(int mode) {
        int x = 0;
        int y = 0;
        int i = 0;
        while (i < coinCount) {
            // Coins whose cup has already been lifted are skipped.
            if (cups[coinSlots[i]] != null) {
                if (mode == 0) {
                    x = slotX[coinSlots[i]] + (cupImage.getWidth() / 2) - coinImage.getWidth() / 2;
                    y = slotY[coinSlots[i]] + cupImage.getHeight() - coinImage.getHeight() - 5;
                } else if (mode == 1) {
                    x = cups[coinSlots[i]].x + (cupImage.getWidth() / 2) - coinImage.getWidth() / 2;
                    y = cups[coinSlots[i]].y + cupImage.getHeight() - coinImage.getHeight() - 5;
                }
                if (coinSprites[i] == null) {
                    coinSprites[i] = new Coin(x, y, coinImage);
                }
            }
            i++;
        }
    }

    /**
     * paint calls this before drawCups, so cups drawn afterwards cover the coins beneath them.
     */
    private void drawCoins(Graphics g) {
        int i = 0;
        while (i < coinCount) {
            if (coinSprites[i] != null) {
                g.drawImage(coinSprites[i].image, coinSprites[i].x, coinSprites[i].y, Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }
    }

    /**
     * Only the first coinCount sprites are cleared, so it must run before coinCount shrinks to
     * clear every sprite in use.
     */
    public final void clearCoins() {
        int i = 0;
        while (i < coinCount) {
            coinSprites[i] = null;
            i++;
        }
    }

    /**
     * Draws the cups and advances the shuffle by one tick per call. The back row is drawn first,
     * then front middle, left and right, so front cups overlap back ones. Every 20 ticks a swap
     * starts; each following tick moves both cups until their progress reaches 16 and they snap to
     * their new slots.
     */
    private void drawCups(Graphics g) {
        int i = 0;
        while (i < cupSlotCount) {
            if (i < 2) {
                if (cups[backSlots[i]] != null) {
                    cups[backSlots[i]].draw(g);
                }
            } else if (i == 2) {
                if (cups[frontSlots[1]] != null) {
                    cups[frontSlots[1]].draw(g);
                }
            } else if (i == 3) {
                if (cups[frontSlots[0]] != null) {
                    cups[frontSlots[0]].draw(g);
                }
            } else if (i == 4) {
                if (cups[frontSlots[2]] != null) {
                    cups[frontSlots[2]].draw(g);
                }
            }
            i++;
        }
        // Shuffling stops once one swap or none is left, so the last swap started still finishes
        // but no new one begins.
        if (shufflesLeft <= 1) {
            swapping = false;
        }
        if (swapping) {
            swapTimer++;
        }
        if (swapTimer == 20) {
            swapTimer = 0;
            shufflesLeft--;
            // Coins are shown only while the count is a multiple of 7 (14 or 7 from 15, or 7 from
            // 8) and are hidden otherwise; level 1 counts 3, 2, 1, so its coins disappear at the
            // first swap.
            if (shufflesLeft % 7 == 0) {
                placeCoins(1);
            } else {
                clearCoins();
            }
            Cup.randomInt(0, 10);
            // swapType and swapSide keep the raw picks for the row-array update below, while
            // swapFrom and swapTo are remapped to the cup ids at the chosen positions.
            swapType = swapFrom = Cup.randomInt(0, cupSlotCount);
            swapSide = swapTo = Cup.randomInt(0, 2);
            // map the random choice onto the pair of cups to swap
            if (cupSlotCount == 3) {
                if (swapFrom == 0) {
                    swapFrom = backSlots[0];
                    swapTo = frontSlots[1];
                } else if (swapFrom == 1) {
                    swapFrom = backSlots[1];
                    swapTo = frontSlots[1];
                } else if (swapFrom == 2) {
                    swapFrom = backSlots[0];
                    swapTo = backSlots[1];
                }
            } else if (cupSlotCount == 4) {
                if (swapFrom == 0) {
                    swapFrom = backSlots[0];
                    if (swapTo == 0) {
                        swapTo = frontSlots[0];
                    } else if (swapTo == 1) {
                        swapTo = frontSlots[1];
                    }
                } else if (swapFrom == 1) {
                    swapFrom = backSlots[1];
                    swapTo = frontSlots[1];
                } else if (swapFrom == 2) {
                    swapFrom = backSlots[0];
                    swapTo = backSlots[1];
                } else if (swapFrom == 3) {
                    swapFrom = frontSlots[0];
                    swapTo = frontSlots[1];

                }
            } else {
                if (swapFrom == 0) {
                    swapFrom = backSlots[0];
                    if (swapTo == 0) {
                        swapTo = frontSlots[0];
                    } else if (swapTo == 1) {
                        swapTo = frontSlots[1];
                    }
                } else if (swapFrom == 1) {
                    swapFrom = backSlots[1];
                    if (swapTo == 0) {
                        swapTo = frontSlots[1];
                    } else if (swapTo == 1) {
                        swapTo = frontSlots[2];
                    }
                } else if (swapFrom == 2) {
                    swapFrom = backSlots[0];
                    swapTo = backSlots[1];
                } else if (swapFrom == 3) {
                    swapFrom = frontSlots[0];
                    swapTo = frontSlots[1];
                } else if (swapFrom == 4) {
                    swapFrom = frontSlots[1];
                    swapTo = frontSlots[2];
                }
            }
            if (cups[swapFrom] != null && cups[swapTo] != null) {
                cups[swapFrom].moving = true;
                cups[swapTo].moving = true;
                // Back-front pairs start from different frames depending on direction: a front cup
                // down-left of the back cup (back 0 with front left, back 1 with front middle)
                // starts at 12 and 28, and a front cup down-right starts at 4 and 20.
                if ((swapFrom == backSlots[0] && swapTo == frontSlots[0])
                        || (swapFrom == backSlots[1] && swapTo == frontSlots[1])) {
                    cups[swapFrom].frame = 12;
                    cups[swapTo].frame = 28;
                } else if ((swapFrom == backSlots[0] && swapTo == frontSlots[1])
                        || (swapFrom == backSlots[1] && swapTo == frontSlots[2])) {
                    cups[swapFrom].frame = 4;
                    cups[swapTo].frame = 20;
                }

            }
            // For back-front kinds the row arrays are swapped at once when the swap starts, while
            // same-row kinds only swap them when the move finishes.
            if (cupSlotCount == 3) {
                if (swapType == 0) {
                    tempSlot = backSlots[0];
                    backSlots[0] = frontSlots[1];
                    frontSlots[1] = tempSlot;
                } else if (swapType == 1) {
                    tempSlot = backSlots[1];
                    backSlots[1] = frontSlots[1];
                    frontSlots[1] = tempSlot;
                }
            } else if (cupSlotCount == 4) {
                if (swapType == 0) {
                    if (swapSide == 0) {
                        tempSlot = backSlots[0];
                        backSlots[0] = frontSlots[0];
                        frontSlots[0] = tempSlot;
                    } else if (swapSide == 1) {
                        tempSlot = backSlots[0];
                        backSlots[0] = frontSlots[1];
                        frontSlots[1] = tempSlot;
                    }
                } else if (swapType == 1) {
                    tempSlot = backSlots[1];
                    backSlots[1] = frontSlots[1];
                    frontSlots[1] = tempSlot;
                }
            } else {
                if (swapType == 0) {
                    if (swapSide == 0) {
                        tempSlot = backSlots[0];
                        backSlots[0] = frontSlots[0];
                        frontSlots[0] = tempSlot;
                    } else if (swapSide == 1) {
                        tempSlot = backSlots[0];
                        backSlots[0] = frontSlots[1];
                        frontSlots[1] = tempSlot;
                    }
                } else if (swapType == 1) {
                    if (swapSide == 0) {
                        tempSlot = backSlots[1];
                        backSlots[1] = frontSlots[1];
                        frontSlots[1] = tempSlot;
                    } else if (swapSide == 1) {
                        tempSlot = backSlots[1];
                        backSlots[1] = frontSlots[2];
                        frontSlots[2] = tempSlot;
                    }
                }
            }
        }
        // Runs every tick once any swap has been chosen; cups that are not moving or have finished
        // are left alone.
        if (swapFrom >= 0 && swapTo >= 0) {
            if (swapType == 2 || swapType == 3 || swapType == 4) {
                // swap within the same row
                // Within a row, the first cup slides right by 5 per step and the second slides
                // left by 5.
                if (cups[swapFrom] != null && cups[swapFrom].moving && cups[swapFrom].progress <= 16) {
                    cups[swapFrom].move(5);
                    // Both cups start together and reach 16 in the same tick; swapFrom is handled
                    // first, so its destination is looked up while the row arrays still hold the
                    // old positions.
                    if (cups[swapFrom].progress == 16) {
                        // Finishing a swap with one shuffle or fewer left opens picking.
                        if (shufflesLeft <= 1) {
                            pickEnabled = true;
                        }
                        // While coins are visible they stay still as the cups trade places, so the
                        // two cup ids are traded in coinSlots to record which cup now covers each
                        // coin.
                        if (shufflesLeft % 7 == 0) {
                            for (int c = 0; c < coinCount; c++) {
                                if (swapFrom == coinSlots[c]) {
                                    coinSlots[c] = swapTo;
                                } else if (swapTo == coinSlots[c]) {
                                    coinSlots[c] = swapFrom;
                                }
                            }
                        }
                        cups[swapFrom].progress = 0;
                        cups[swapFrom].moving = false;
                        if (swapFrom == backSlots[0]) {
                            cups[swapFrom].x = slotX[1];
                        } else if (swapFrom == frontSlots[0]) {
                            cups[swapFrom].x = slotX[2];
                        } else if (swapFrom == frontSlots[1]) {
                            cups[swapFrom].x = slotX[4];
                        }
                    }
                }
                if (cups[swapTo] != null && cups[swapTo].moving && cups[swapTo].progress <= 16) {
                    cups[swapTo].move(-5);
                    if (cups[swapTo].progress == 16) {
                        cups[swapTo].progress = 0;
                        cups[swapTo].moving = false;
                        // swapTo also snaps by its old position: back 1 goes to slot 0, front
                        // middle to slot 3 and front right to slot 2.
                        if (swapTo == backSlots[1]) {
                            cups[swapTo].x = slotX[0];
                        } else if (swapTo == frontSlots[1]) {
                            cups[swapTo].x = slotX[3];
                        } else if (swapTo == frontSlots[2]) {
                            cups[swapTo].x = slotX[2];
                        }
                        // The row arrays change only after both cups have snapped, so the next
                        // swap and the drawing order see the new positions.
                        if (swapType == 2) {
                            tempSlot = backSlots[0];
                            backSlots[0] = backSlots[1];
                            backSlots[1] = tempSlot;
                        } else if (swapType == 3) {
                            tempSlot = frontSlots[0];
                            frontSlots[0] = frontSlots[1];
                            frontSlots[1] = tempSlot;
                        } else if (swapType == 4) {
                            tempSlot = frontSlots[1];
                            frontSlots[1] = frontSlots[2];
                            frontSlots[2] = tempSlot;
                        }
                    }
                }
            } else {
                // swap between the back and the front row
                if (cups[swapFrom] != null && cups[swapFrom].moving && cups[swapFrom].progress <= 16) {
                    // Cup.animate moves the cup between the rows from the start frame set when the
                    // swap began.
                    cups[swapFrom].animate();
                    if (cups[swapFrom].progress == 16) {
                        if (shufflesLeft <= 1) {
                            pickEnabled = true;
                        }
                        if (shufflesLeft % 7 == 0) {
                            for (int c = 0; c < coinCount; c++) {
                                if (swapFrom == coinSlots[c]) {
                                    coinSlots[c] = swapTo;
                                } else if (swapTo == coinSlots[c]) {
                                    coinSlots[c] = swapFrom;
                                }
                            }
                        }
                        cups[swapFrom].progress = 0;
                        cups[swapFrom].moving = false;
                        // The row arrays were already swapped at the start of this kind of swap,
                        // so swapTo is now in the back row and is snapped to the back slot it
                        // holds.
                        for (i = 0; i < 2; i++) {
                            if (backSlots[i] == swapTo) {
                                cups[swapTo].x = slotX[i];
                                cups[swapTo].y = slotY[i];
                            }
                        }
                    }
                }
                if (cups[swapTo] != null && cups[swapTo].moving && cups[swapTo].progress <= 16) {
                    cups[swapTo].animate();
                    if (cups[swapTo].progress == 16) {
                        cups[swapTo].progress = 0;
                        cups[swapTo].moving = false;
                        // swapFrom, the former back cup, is snapped to the front slot it now
                        // holds. Front positions 0, 1 and 2 map to slots 3, 2 and 4.
                        for (i = 0; i < 3; i++) {
                            if (frontSlots[i] == swapFrom) {
                                if (i == 0) {
                                    cups[swapFrom].x = slotX[3];
                                    cups[swapFrom].y = slotY[3];
                                } else if (i == 1) {
                                    cups[swapFrom].x = slotX[2];
                                    cups[swapFrom].y = slotY[2];
                                } else if (i == 2) {
                                    cups[swapFrom].x = slotX[4];
                                    cups[swapFrom].y = slotY[4];
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any cup that is still flying, so only the latest lifted cup is drawn.
     */
    private void spawnFlyingCup(int x, int y, Image cupImg) {
        flyingCup = new FlyingCup(x, y, cupImg);
    }

    /**
     * Decides the round from the most recent pick, once per paint while picking is open. A pick on
     * a coin cup wins the level only when every allowed pick has been made; a miss costs an
     * attempt. Either result waits 10 paints before it is applied.
     */
    private void updatePickedCoin() {
        boolean isCoinCorrect = false;
        for (int coinSlot = 0; coinSlot < coinCount; coinSlot++) {
            if (pickedSlot == coinSlots[coinSlot]) {
                isCoinCorrect = true;
                break;
            }
        }
        if (isCoinCorrect) {
            // A correct pick with picks still left waits for the next pick.
            if (pickCount == coinCount) {
                animTicks++;
                if (animTicks == 10) {
                    animTicks = 0;
                    if (MenuCanvas.soundEnabled) {
                        levelUpSound.load("/res/game/levelUp.wav", 2);
                        levelUpSound.play(1, levelUpSound.player);
                    }
                    // The state is set to STATE_LEVEL_UP before resetGame runs, so resetGame's
                    // loss branch does not clear the score.
                    currentState = STATE_LEVEL_UP;
                    // Only winning the highest unlocked level unlocks the next. Example: unlocked
                    // 3 and playing 3 gives level 4 and unlocked 4; replaying 2 gives level 3 and
                    // unlocked stays 3.
                    if (unlockedLevel < maxLevel && level == unlockedLevel) {
                        unlockedLevel++;
                        level++;
                        resetGame();
                    } else {
                        level++;
                        // Winning level 20 moves to level 21 and STATE_WIN without a reset.
                        if (level > maxLevel) {
                            currentState = STATE_WIN;
                        } else {
                            resetGame();
                        }
                    }
                    // The 500 points are added after the level change, on a win as well.
                    score += 500;
                }
            }
        } else if (pickedSlot != -1) {
            animTicks++;
            if (animTicks == 10) {
                animTicks = 0;
                // A miss costs an attempt and drops one level, never below 1. resetGame runs
                // before the state becomes STATE_LOSE, so the score survives to be copied into
                // scoreToSave.
                attempts--;
                if (level > 1) {
                    level--;
                }
                resetGame();
                if (attempts <= 0) {
                    if (MenuCanvas.soundEnabled) {
                        gameOverSound.load("/res/game/gameOver.wav", 2);
                        gameOverSound.play(1, gameOverSound.player);
                    }
                    scoreToSave = score;
                    currentState = STATE_LOSE;
                }
            }
        }
    }

    /**
     * Draws the lifted cup, moves it up 40 px per frame and drops it once it is above the top bar.
     */
    private void drawFlyingCup(Graphics g) {
        if (flyingCup != null) {
            g.drawImage(flyingCup.image, flyingCup.x, flyingCup.y,
                    Graphics.TOP | Graphics.LEFT);
            int i = 0;
            // The cup moves up 40 px per frame in total and is removed once it is above the top
            // bar.
            while (i < 20) {
                flyingCup.y -= 2;
                i++;
            }

            if (flyingCup.y < overlay.getTopHeight()) {
                flyingCup = null;
            }

        }
    }

    /**
     * Draws the current state, then the overlay bars and back button for every state except
     * STATE_TRANSITION. In play this also drives the game, since drawCups advances the shuffle and
     * updatePickedCoin resolves picks.
     */
    protected final void paint(Graphics g) {
        // Every paint sets the midlet flag to 2, the value commandAction needs before the back
        // command acts and the value that lets onScreenFinished use pendingScreen.
        TrickyCup.midlet.fulladSkipAction = 2;
        if (currentState == STATE_INIT) {
            // Restarts the repaint timer if it was stopped, for example after a pause.
            startTimer();
            if (waitingForStart) {
                g.drawImage(MenuCanvas.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                g.setColor(0x3C0F01);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.setColor(255, 255, 255);
                textBox.paint(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("Press any key / touch", screenWidth / 2,
                        screenHeight - (overlay.getBottomHeight() + 5), Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (currentState == STATE_PLAY) {
            // Turns off the overlay's auto refresh while playing.
            overlay.setAutoRefresh(false);
            checkTrialState();
            if (background != null) {
                g.drawImage(background.frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0x000000);

            g.drawString("Level:" + level, 1,
                    overlay.getTopHeight(),
                    Graphics.TOP | Graphics.LEFT);
            g.drawString("Score:" + score, 1,
                    overlay.getTopHeight() + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
            // The attempts text is right-aligned at the screen width minus the width of three
            // characters in the canvas font.
            g.drawString("Attempt:" + attempts,
                    screenWidth - font.stringWidth("555"),
                    overlay.getTopHeight(), Graphics.TOP | Graphics.RIGHT);
            drawCoins(g);
            drawCups(g);
            // Key-only highlight: in touch mode nothing is drawn. The taller image is aligned to
            // the cup's bottom at the cursor slot and drawn only if a cup is still at that
            // position.
            if (pickEnabled) {
                if (!MenuCanvas.touchMode && (pickCursor >= 0 && pickCursor <= 1)) {
                    if (cups[backSlots[pickCursor]] != null) {
                        g.drawImage(pickHighlightImage, slotX[pickCursor], slotY[pickCursor] + cupImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (!MenuCanvas.touchMode && (pickCursor == 2)) {
                    if (cups[frontSlots[1]] != null) {
                        g.drawImage(pickHighlightImage, slotX[pickCursor], slotY[pickCursor] + cupImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                    }
                } else if (!MenuCanvas.touchMode && (pickCursor == 3)) {
                    if (cups[frontSlots[0]] != null) {
                        g.drawImage(pickHighlightImage, slotX[pickCursor], slotY[pickCursor] + cupImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (!MenuCanvas.touchMode && pickCursor == 4) {
                    if (cups[frontSlots[2]] != null) {
                        g.drawImage(pickHighlightImage, slotX[pickCursor], slotY[pickCursor] + cupImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }

            drawFlyingCup(g);

            // Outcome timing counts paints, so the 10-paint delay follows the timer rate.
            if (pickEnabled) {
                updatePickedCoin();
            }
            if (!paused) {
                g.drawImage(pauseImage, 0,
                        screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(playImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0x000000);
                g.fillRect(screenWidth / 2 - screenWidth / 4, screenHeight / 2, screenWidth / 2, 25);
                g.setColor(255, 255, 255);
                g.drawString("Game Paused", screenWidth / 2,
                        screenHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (currentState == STATE_LEVEL_SELECT) {
            g.setColor(0x3C0F01);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            overlay.setFullScreen(false);
            overlay.paint(g, 0, 0);
            if (!TrickyCup.isNokiaAsha501()) {
                g.drawImage(backImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
            g.drawImage(nextImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            textBox.setText(GameTexts.levelTexts[level - 1]);
            g.setColor(0xF6FF00);
            textBox.paint(g);
        } else if (currentState == STATE_TRANSITION) {
            overlay.setFullScreen(true);
            // When the full-screen overlay reports it is no longer showing, the transition ends
            // through onScreenFinished with the last result.
            boolean showing = overlay.paintFullScreen(g);
            if (!showing) {
                onScreenFinished(AdManager.lastResult);
            }
        } else if (currentState == STATE_LOSE) {
            g.drawImage(gameOverImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

            g.drawImage(tryAgainImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else if (currentState == STATE_LEVEL_UP) {
            g.drawImage(levelUpImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(nextImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else if (currentState == STATE_WIN) {
            g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(MenuCanvas.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(gameCompleteImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (currentState == STATE_INTRO) {
            g.drawImage(MenuCanvas.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        }
        if (currentState != STATE_TRANSITION) {
            overlay.paint(g, 0, 0);
            overlay.setFullScreen(false);
            if (!TrickyCup.isNokiaAsha501()) {
                g.drawImage(backImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * A null command saves scoreToSave under the typed name, using "***" when the name is empty,
     * reloads the main canvas and returns to it; this path needs nameField to be set. The back
     * command acts as key -7 only while the midlet flag is 2.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == null) {
            String strName = nameField.getString();
            if (strName.length() == 0) {
                strName = "***";
            }
            System.out.println("strName " + strName);
            long newScore = scoreToSave;
            new ScoreRecord(TrickyCup.midlet.mainCanvas).save(newScore, strName, strName);
            TrickyCup.midlet.mainCanvas.reload();
            TrickyCup.display.setCurrent(this);
            nameField = null;
            TrickyCup.midlet.callMainCanvas();
            return;
        }
        if (c == null) {
            TrickyCup.display.setCurrent(this);
            nameField = null;
            TrickyCup.midlet.callMainCanvas();
            return;
        }
        if (c == backCommand) {
            if (TrickyCup.midlet.fulladSkipAction == 2) {
                keyPressed(-7);
            }
        }
    }

    private void checkTrialState() {
        if (checkPending && MenuCanvas.adController.trialTimes[0] > 0L && 0L > MenuCanvas.adController.trialTimes[0]) {
            checkPending = false;
        }
    }

    /**
     * Handles a key: first the overlay's top or bottom selection, then starting play, cursor moves
     * and picks, then the soft keys -7 (back) and -6 (pause, next or try again). Every key is
     * passed on to the overlay and followed by a repaint.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -1) {
            overlay.select(true, false);
        } else if (keyCode == -2) {
            overlay.select(false, true);
        } else if (keyCode != -5) {
            overlay.select(false, false);
        }
        // The start check runs before the back-key check, so any key on the instruction screen
        // starts the level; key -7 then takes the play branch below and leaves for the menu at
        // once.
        if (currentState == STATE_INIT && waitingForStart) {
            configureLevel(level);
            waitingForStart = false;
            currentState = STATE_PLAY;
        }
        if (currentState == STATE_PLAY) {
            // Keys -3 and -4 move the cursor by one within 0 to 4.
            if (keyCode == -3) {
                if (pickCursor > 0) {
                    pickCursor--;
                }
            } else if (keyCode == -4) {
                if (pickCursor < 4) {
                    pickCursor++;
                }
            }
            // pickCursor 0 and 1 are back positions, 2 is the front middle (frontSlots[1]), 3 is
            // the front left (frontSlots[0]) and 4 is the front right (frontSlots[2]). The cursor
            // can reach 3 or 4 even with fewer cups, and a place with no cup is not picked.
            if (keyCode == -5 && pickEnabled) {
                // Coins are placed from the current cup positions before the picked cup is
                // removed, because placeCoins skips coins whose cup is null.
                placeCoins(1);
                if (pickCursor >= 0 && pickCursor <= 1 && cups[backSlots[pickCursor]] != null) {
                    pickCount++;
                    pickedSlot = backSlots[pickCursor];
                    spawnFlyingCup(cups[backSlots[pickCursor]].x, cups[backSlots[pickCursor]].y, cupImage);
                    cups[backSlots[pickCursor]] = null;
                } else {
                    if (pickCursor == 2 && cups[frontSlots[1]] != null) {
                        pickCount++;
                        pickedSlot = frontSlots[1];
                        spawnFlyingCup(cups[frontSlots[1]].x, cups[frontSlots[1]].y, cupImage);
                        cups[frontSlots[1]] = null;
                    } else if (pickCursor == 3 && cups[frontSlots[0]] != null) {
                        pickCount++;
                        pickedSlot = frontSlots[0];
                        spawnFlyingCup(cups[frontSlots[0]].x, cups[frontSlots[0]].y, cupImage);
                        cups[frontSlots[0]] = null;
                    } else if (pickCursor == 4 && cups[frontSlots[2]] != null) {
                        pickCount++;
                        pickedSlot = frontSlots[2];
                        spawnFlyingCup(cups[frontSlots[2]].x, cups[frontSlots[2]].y, cupImage);
                        cups[frontSlots[2]] = null;
                    }
                }

                // After the last allowed pick every remaining cup changes to transCupImage.
                if (pickCount == coinCount) {
                    applyCupImages();
                }
            }
        }
        if (keyCode == -7) {
            overlay.select(false, false);
            // Leaving play resets the round, score, attempts and level and returns to the main
            // menu after the transition. resetGame runs while the state is STATE_INIT, so its loss
            // branch does not apply.
            if (currentState == STATE_PLAY) {
                currentState = STATE_INIT;
                waitingForStart = true;
                resetGame();
                score = 0;
                attempts = 3;
                level = 1;
                waitingForStart = true;
                currentState = STATE_TRANSITION;
                pendingScreen = 1;

            } else if (currentState == STATE_LOSE || currentState == STATE_WIN) {
                scoreToSave = 0;
                resetGame();
                currentState = STATE_TRANSITION;
                pendingScreen = 1;
            } else if (currentState == STATE_INIT) {
                TrickyCup.midlet.callMainCanvas();
            }
        } else if (keyCode == -6) {
            // Pausing cancels the timer so the shuffle stops advancing; resuming starts a new
            // timer.
            if (currentState == STATE_PLAY) {
                if (paused) {
                    paused = false;
                    startTimer();
                } else {
                    paused = true;
                    System.out.println("call logo");
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                }
            } else if (currentState == STATE_LEVEL_UP) {
                resetGame();
                currentState = STATE_TRANSITION;
                pendingScreen = 4;
            } else if (currentState == STATE_LOSE) {
                resetGame();
                currentState = STATE_TRANSITION;
                pendingScreen = 3;
            }
        }
        overlay.keyPressed(keyCode);
        repaint();
    }

    /**
     * Maps touches to the same actions as keys: the back corner acts as -7, the bottom-left button
     * as -6, the top and bottom bars select overlay items, and in play a tap inside a slot
     * rectangle lifts the cup at that position. Every touch is then passed to the overlay and
     * followed by a repaint.
     */
    protected final void pointerPressed(int px, int py) {
        if (currentState == STATE_INIT) {

            // On the instruction screen a tap on the back image leaves before the tap can start
            // the level.
            if (!TrickyCup.isNokiaAsha501()) {
                if (py > screenHeight - backImage.getHeight() && py < screenHeight && (px > screenWidth - backImage.getWidth()) && px < screenWidth) {
                    keyPressed(-7);
                    return;
                }
            }

            if (waitingForStart) {
                configureLevel(level);
                waitingForStart = false;
                currentState = STATE_PLAY;
            }
        }
        // Result screens: the bottom-right corner goes back and the bottom-left button acts as
        // next or try again.
        if (currentState == STATE_LOSE || currentState == STATE_WIN || currentState == STATE_LEVEL_UP) {
            if (py > screenHeight - backImage.getHeight() && py < screenHeight) {
                if (!TrickyCup.isNokiaAsha501()) {
                    if (px > screenWidth - backImage.getWidth() && px < screenWidth) {
                        keyPressed(-7);
                        return;
                    }
                }
                if (px > 0 && px < backImage.getWidth()) {
                    keyPressed(-6);
                    return;

                }
            }
        } else if (currentState == STATE_LOSE || currentState == STATE_WIN || currentState == STATE_LEVEL_UP) {
            if (py > screenHeight - backImage.getHeight() && py < screenHeight && px > 0 && px < backImage.getWidth()) {
                keyPressed(-6);
                return;
            }
        }
        if (currentState == STATE_PLAY) {
            if (py > 0 && py < overlay.getTopHeight()) {
                if (px > 0 && px < screenWidth - backImage.getWidth()) {
                    overlay.select(true, false);
                }
            } else if (py > screenHeight - overlay.getBottomHeight() && py < screenHeight) {
                if (px > 0 && px < screenWidth - backImage.getWidth()) {
                    overlay.select(false, true);
                }
            } else {
                overlay.select(false, false);
            }

            // The pause and back buttons return early, so a tap on them never lifts a cup.
            if (py > screenHeight - backImage.getHeight() && py < screenHeight) {
                if (!TrickyCup.isNokiaAsha501()) {
                    if (px > screenWidth - backImage.getWidth() && px < screenWidth) {
                        keyPressed(-7);
                        return;
                    }

                }
                if (px > 0 && px < pauseImage.getWidth()) {
                    keyPressed(-6);
                    return;
                }
            }
            // Taps are tested against the fixed slot rectangles of cupImage size, not the cups'
            // current positions; the back band uses slotY[0] and the front band slotY[2], and each
            // slot is mapped to its cup through the row arrays.
            if (pickEnabled) {
                if (py > slotY[0] & py < slotY[0] + cupImage.getHeight()) {
                    if (px > slotX[0] && px < slotX[0] + cupImage.getWidth()) {
                        if (cups[backSlots[0]] != null) {
                            pickCount++;
                            pickedSlot = backSlots[0];
                            placeCoins(1);
                            spawnFlyingCup(cups[backSlots[0]].x, cups[backSlots[0]].y, cupImage);
                            cups[backSlots[0]] = null;
                            if (MenuCanvas.soundEnabled) {
                                cupSound.load("/res/game/CupUp.wav", 2);
                                cupSound.play(1, cupSound.player);
                            }
                        }
                    } else if (px > slotX[1] && px < slotX[1] + cupImage.getWidth()) {
                        if (cups[backSlots[1]] != null) {
                            pickCount++;
                            pickedSlot = backSlots[1];
                            placeCoins(1);
                            spawnFlyingCup(cups[backSlots[1]].x, cups[backSlots[1]].y, cupImage);
                            cups[backSlots[1]] = null;
                            if (MenuCanvas.soundEnabled) {
                                cupSound.load("/res/game/CupUp.wav", 2);
                                cupSound.play(1, cupSound.player);
                            }
                        }
                    }
                } else if (py > slotY[2] & py < slotY[2] + cupImage.getHeight()) {
                    if (px > slotX[2] && px < slotX[2] + cupImage.getWidth()) {
                        if (cups[frontSlots[1]] != null) {
                            pickCount++;
                            pickedSlot = frontSlots[1];
                            placeCoins(1);
                            spawnFlyingCup(cups[frontSlots[1]].x, cups[frontSlots[1]].y, cupImage);
                            cups[frontSlots[1]] = null;
                            if (MenuCanvas.soundEnabled) {
                                cupSound.load("/res/game/CupUp.wav", 2);
                                cupSound.play(1, cupSound.player);
                            }
                        }
                    } else if (px > slotX[3] && px < slotX[3] + cupImage.getWidth()) {
                        if (cups[frontSlots[0]] != null) {
                            pickCount++;
                            pickedSlot = frontSlots[0];
                            placeCoins(1);
                            spawnFlyingCup(cups[frontSlots[0]].x, cups[frontSlots[0]].y, cupImage);
                            cups[frontSlots[0]] = null;
                            if (MenuCanvas.soundEnabled) {
                                cupSound.load("/res/game/CupUp.wav", 2);
                                cupSound.play(1, cupSound.player);
                            }
                        }
                    } else if (px > slotX[4] && px < slotX[4] + cupImage.getWidth()) {
                        if (cups[frontSlots[2]] != null) {
                            pickCount++;
                            pickedSlot = frontSlots[2];
                            placeCoins(1);
                            spawnFlyingCup(cups[frontSlots[2]].x, cups[frontSlots[2]].y, cupImage);
                            cups[frontSlots[2]] = null;
                            if (MenuCanvas.soundEnabled) {
                                cupSound.load("/res/game/CupUp.wav", 2);
                                cupSound.play(1, cupSound.player);
                            }
                        }
                    }
                }

                if (pickCount == coinCount) {
                    applyCupImages();
                }
            }
        }
        overlay.pointerPressed(px, py);
        repaint();
    }

    /**
     * Keeps at most one timer, which runs a RepaintTask for this canvas at once and then every 10
     * ms.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RepaintTask(this), 0, 10);
        }
    }

    /**
     * Starts a fresh round at the current level. In STATE_LOSE it first resets score, attempts and
     * level to 1. It clears picks and coins, removes the cups, restores the start row arrays so
     * cup i matches slot i, closes picking and then calls configureLevel.
     */
    private void resetGame() {
        if (currentState == STATE_LOSE) {
            score = 0;
            attempts = 3;
            level = 1;
            waitingForStart = true;
        }
        pickedSlot = -1;
        pickCount = 0;
        clearCoins();
        int i = 0;
        // Cups are removed using the old cup count, before configureLevel may change it, so every
        // cup of the finished round is cleared.
        while (i < cupSlotCount) {
            cups[i] = null;
            i++;
        }
        i = 0;
        while (i < 2) {
            backSlots[i] = i;
            i++;
        }
        frontSlots[0] = 3;
        frontSlots[1] = 2;
        frontSlots[2] = 4;
        swapTimer = 0;
        pickEnabled = false;
        configureLevel(level);
    }

    /**
     * Reads the stored high-score text and keeps a copy in highScoreText.
     */
    private String loadHighScore() {
        highScoreText = Storage.read("highScore");
        return highScoreText;
    }

    /**
     * Called by paint when the full-screen overlay ends. When the midlet flag is 1 the result goes
     * only to the ad controller and pendingScreen is kept; otherwise pendingScreen picks the next
     * state and is then set to -1.
     */
    public final void onScreenFinished(int result) {
        if (TrickyCup.midlet.fulladSkipAction == 1) {
            MenuCanvas.adController.onAdResult(result);
            return;
        } else {
            if (pendingScreen == 1) {
                currentState = STATE_INIT;
                TrickyCup.midlet.callMainCanvas();
            } else if (pendingScreen != 2) {
                // Keeps the larger score: with "1200" stored and a final score of 1500, "1500" is
                // written; an empty stored text always takes the new score.
                if (pendingScreen == 3) {
                    // finalScore is the score the game ended with. parseInt throws if the stored
                    // text is not a number.
                    int finalScore = scoreToSave;
                    String storedHighScore = loadHighScore();
                    if (storedHighScore.length() > 0) {
                        int highScore = Integer.parseInt(storedHighScore);
                        if (highScore < finalScore) {
                            Storage.write("highScore", finalScore + "");
                        }
                    } else {
                        Storage.write("highScore", finalScore + "");
                    }
                    Integer.parseInt(loadHighScore());

                    currentState = STATE_PLAY;
                } else if (pendingScreen == 4) {
                    currentState = STATE_PLAY;
                }
            }
        }
        pendingScreen = -1;
        repaint();
    }

    /**
     * Repaints when asked; the overlay is created with this canvas as its listener.
     */
    public final void refresh() {
        repaint();
    }
}
