/*
 * Runs the menu side of a track-and-field game: each show method rebuilds the Message tree through
 * setupScreen, which also sets state, and handleKey switches on state to move between screens.
 * Starting an event and saving each use a two-step handshake (transition and menuRequest): paint
 * draws a banner first, and the next update creates the scene or writes the save. When a scene
 * ends, update stores the player's result, fills computer results, tries the records and shows the
 * standings. Results, medals, lanes and names live in fields and in text buffers of
 * GameCanvas.sharedData found through imageIndexFor; saveGame and loadGame copy them through a
 * 238-byte RecordStore record.
 */
package unnamed;

import fensaro.OlympicsOutdoor;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Menu controller of the track-and-field game: builds the menu screens, starts the event scenes
 * and keeps the save data.
 */
public final class TrackAndFieldScreen implements GameScene {

    /**
     * Image cache indexed by image id. loadImage fills a slot on first use, and clearImages swaps
     * in an empty array with the same 67 slots.
     */
    private static Image[] images;
    /**
     * Root Message of the menu screen now shown. Every setupScreen call replaces it, and paint and
     * update draw and tick it only while no event scene exists.
     */
    private Message screen;
    /**
     * Selectable list of the current screen. handleKey reads its selection, so each screen that
     * offers choices assigns it after setupScreen.
     */
    private Message panel;
    /**
     * Id of the current menu screen. setupScreen sets it and loadGame overwrites it, which is why
     * some callers of loadGame put it back afterwards; handleKey switches on it and sortLanes
     * checks it for 15.
     */
    private short state;

    public static int language;
    /**
     * Menu timestamp, where -1 means not yet started. update stores GameCanvas.lastTime on the
     * next menu frame, and screens 0 and 1 move on once more than 2000 ms have passed.
     */
    private long timerStart = -1L;
    /**
     * True in the four-event championship chosen by main menu entry 1 and false for a single event
     * chosen by entry 0. It changes titles, saving, medals and where back keys lead.
     */
    private static boolean medalMode;
    /**
     * For each competitor slot 0 to 7, the lane number drawn with sprite 6. Slots below laneCount
     * are players and the rest are computers filled by shuffleLanes; -1 marks a slot that has no
     * lane yet.
     */
    private static int[] laneOrder;
    /**
     * Row-to-lane table of the lane list. showLaneSelect writes the lanes it lists in row order,
     * and handleKey in state 9 maps the selected row back through it.
     */
    private int[] availableLanes;
    /**
     * Result of each competitor slot in the current event, with Integer.MIN_VALUE meaning none.
     * Events 0 and 2 hold milliseconds (lower is better), and events 1 and 3 hold plain counts
     * (higher is better).
     */
    private int[] results;
    /**
     * Packed medal counts per slot: first places in bits 16 to 23, second places in 8 to 15, third
     * places in 0 to 7. addMedal updates it and rankKey turns it into a sort key.
     */
    private int[] rankData;

    /**
     * Argument of the last showPlayerResult call, handed to showStandings when that screen is
     * confirmed.
     */
    private boolean newRoundNext;
    /**
     * Bit i stays set while slot i still competes in the event. showPlayerUp builds it at the
     * start, and buildStandings clears slots from the fifth distinct place down once no later
     * player is due.
     */
    private static int lanesMask;
    /**
     * Copy of lanesMask taken by showStandings. The back keys in states 12, 16 and 17 restore it
     * before stepping back.
     */
    private int savedMask;
    /**
     * Number of players, 1 to 4 as chosen in state 7. A value of 0 means no championship has
     * players yet.
     */
    private static int laneCount;
    /**
     * Slot of the player whose turn it is. It is -1 when no player slot is active in lanesMask,
     * and then only computers are left in the round.
     */
    private static int laneIndex;
    /**
     * Offset in GameCanvas.sharedData of the name buffer edited on screen 8. hasName and handleKey
     * test its length.
     */
    private int nameOffset;
    /**
     * Extra bar painted on the language screen (state 3) and on the name entry (state 8). paint
     * creates it lazily, so setting it to null makes paint rebuild it.
     */
    private Message infoPanel;
    /**
     * Second bar painted only on the language screen, built and dropped together with infoPanel.
     */
    private Message overlayPanel;
    /**
     * Sound switch, toggled by main menu entry 3, stored with the progress and restored by
     * loadGame.
     */
    public static boolean soundEnabled;
    /**
     * Current event. update creates HurdleScene for 0, BirdGame for 1, SprintScene for 2 and
     * GameScreen for 3; scoreCell, sortLanes and tryPlaceResult treat 0 and 2 as times.
     */
    private int eventIndex;
    /**
     * Set in update when a scene hands back a result and cleared when the last lane is chosen. It
     * changes the back keys of the event list and the event description, and the event list's
     * title image.
     */
    private boolean awaitingAnswer;
    /**
     * Stage of the current event: 0 before showPlayerUp initialises it, then 1 or 2, raised by
     * advanceLane each time the players run out. A value of 3 means the event is over.
     */
    private static int attemptStage;

    /**
     * Seeded with the time in init; shuffleLanes and generateResults draw from it.
     */
    private Random random;

    /**
     * Stage the event started at, 1 or 2. generateResults scales its base by attemptStage -
     * maxAttempt.
     */
    private int maxAttempt;
    /**
     * Cached in init from GameCanvas and used for every layout, including the layouts of the
     * static builders.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * 238-byte image of the save record. saveGame fills it and loadGame parses it in the same
     * order.
     */
    private byte[] saveBuffer;
    /**
     * Read and write cursor in saveBuffer, reset at the start of saveGame and loadGame.
     */
    private int bufferPos;
    /**
     * Set by showPlayerResult. It lets the standings' back key return to the result screen and
     * picks the standings' title image.
     */
    private boolean canGoBack;
    /**
     * While true, showPlayerResult and showStandings do not set menuRequest, so rebuilding those
     * screens does not save again.
     */
    private boolean suppressSave;
    /**
     * Set when play enters an event screen from outside the normal flow (a scene's return to the
     * menu, a resumed championship, or its first event). It is cleared when a scene starts or a
     * new standings round opens, and it picks title images and back targets.
     */
    private boolean finalRound;
    /**
     * Screen that opened the exit confirmation, 3 or 4, so the confirmation's back key can rebuild
     * it.
     */
    private int menuKind;
    /**
     * Event start handshake: handleKey sets 1, then paint draws the banner, releases the menu and
     * sets 2, and the next update creates the scene and resets it to 0.
     */
    private int transition;
    /**
     * Save handshake of the same kind: at 1, paint draws the banner and sets 2, and update then
     * saves and resets it to 0. Keys are ignored while it is not 0.
     */
    private int menuRequest;
    /**
     * Player slot that just beat the stored medal record, or -1. showStandings sets it, and the
     * medal record screen and back keys read it.
     */
    private int recordHolder;

    /**
     * Handles returned by SoundPlayer.load in loadSounds and passed to SoundPlayer.play or
     * playSound.
     */
    public static int clickSound;
    public static int navSound;
    public static int confirmSound;
    public static int errorSound;
    public static int startSound;
    public static int cancelSound;
    public static int mainMusic;

    /**
     * Event scenes. update, paint, start, stop and handleKeys use the first non-null one in a
     * fixed order, and update sets it back to null once its update returns false.
     */
    private HurdleScene hurdleScene = null;
    private SprintScene sprintScene = null;
    private BirdGame shootingScene = null;

    private GameScreen longJumpScene = null;

    /**
     * Set by back on screen 1 or by confirm on screen 2. The next update then saves and returns
     * false.
     */
    private boolean exitRequested = false;
    /**
     * Number of sound slots passed to SoundPlayer.allocate; loadSounds loads seven sounds into
     * them.
     */
    private static int soundBank = 7;

    /**
     * Encoded music handed to SoundPlayer.load; only SoundPlayer reads its layout.
     */
    private static byte[] mainMusicData = {
            2, 74, 58, 64, 4, 0, -97, 34,
            105, -122, -104, 105, -122, -104, 105, -123,
            88, 105, -118, 42, -62, -84, 38, -62,
            108, 36, -62, 76, 73, -58, 26, 97,
            -58, 28, 97, -58, 28, 97, -58, 28,
            97, -90, 25, 97, -90, 26, 97, -106,
            23, 97, -106, 25, 97, 118, 21, 97,
            118, 21, 97, 86, 21, 98, 13, 48,
            -45, 14, 49, 36, -104, -125, -116, 56,
            -61, -116, 56, -61, -116, 56, -61, -116,
            56, -61, -116, 73, 22, 17, 97, 102,
            24, 97, -90, 24, 97, 102, 24, 97,
            -122, 26, 97, -90, 28, 97, -58, 26,
            97, -122, 26, 97, -90, 26, 97, -90,
            26, 97, -90, 26, 97, -90, 26, 96,
            0
    };

    /**
     * Sound effect data in the same encoding, one array for each handle loaded in loadSounds.
     */
    private static byte[] navSoundData = {
            2, 74, 58, 64, 4, 0, 11, 28,
            -125, 48, 73, 70, 0, 0
    };

    private static byte[] clickSoundData = {
            2, 74, 58, 64, 4, 0, 15, 28,
            -125, -111, 73, 120, -107, -119, -90, 0,
            0
    };

    private static byte[] confirmSoundData = {
            2, 74, 58, 64, 4, 0, 7, 28,
            -126, -84, 0
    };

    private static byte[] errorSoundData = {
            2, 74, 58, 64, 4, 0, 7, 28,
            -126, -87, 0
    };

    private static byte[] startSoundData = {
            2, 74, 58, 64, 4, 0, 9, 28,
            -126, -80, 49, 0, 0
    };

    private static byte[] cancelSoundData = {
            2, 74, 58, 64, 4, 0, 5, 28,
            70, 0, 0
    };

    static {
        // The 67 slots cover every image id used here, the highest being 63 for the second font.
        images = new Image[67];
        // Sound starts enabled until loadGame restores a saved switch.
        soundEnabled = true;
    }

    /**
     * Creates the track-and-field controller.
     */
    public TrackAndFieldScreen() {
        init();
    }

    /**
     * Loads the shared data, fonts and sounds and sets the default records.
     */
    private void init() {
        // The shared data and /menu.bin are loaded only once, so a new controller reuses buffers
        // that earlier runs wrote into.
        if (GameCanvas.sharedData == null) {
            GameCanvas.allocateData(18625);
            BitmapFont.loadResource("/menu.bin", GameCanvas.sharedData, true);
        }

        byte[] data = GameCanvas.getData(0);

        // Empties the image cache first, so the two font images below are loaded fresh under ids 8
        // and 63.
        clearImages();

        // Font 3 is used for titles and font 1 for body text throughout the menus.
        BitmapFont.setFont(loadImage((short) 8, "/F6.png"), data, 17982, 1);
        BitmapFont.setFont(loadImage((short) 63, "/F8.png"), data, 18297, 3);

        loadSounds();

        // No players yet. Main menu entry 1 uses laneCount 0 to start a new championship.
        laneCount = 0;
        random = new Random(System.currentTimeMillis());
        results = new int[8];
        rankData = new int[8];
        laneOrder = new int[8];
        availableLanes = new int[8];

        // -1 matches no lane, so showLaneSelect keeps row 0 selected until a lane is picked.
        for (int i = 0; i < 8; ++i) {
            laneOrder[i] = -1;
        }

        transition = 0;
        language = 0;
        menuRequest = 0;
        screenHeight = GameCanvas.getScreenHeight();
        screenWidth = GameCanvas.getScreenWidth();
        canGoBack = false;

        // Default records. Each record block starts with a lane byte. Event records keep a short
        // value at +1 and the holder's name at +3; the medal record keeps two shorts at +1 and +3
        // and the name at +5, matching the widths 3 and 5 in tryPlaceResult.
        int medalRecord = imageIndexFor(36);
        int hurdlesRecord = imageIndexFor(37);
        int shootingRecord = imageIndexFor(38);
        int sprintRecord = imageIndexFor(39);
        int longJumpRecord = imageIndexFor(40);
        // The two shorts join to 0x00010001: one first place, no second place and one third place.
        BitmapFont.writeShort(GameCanvas.sharedData, medalRecord + 1, (short) 1);
        BitmapFont.writeShort(GameCanvas.sharedData, medalRecord + 3, (short) 1);
        // Times are stored in tens of milliseconds. tryPlaceResult compares a result with the
        // stored value times 10, so 1800 means 18 s and the event 2 default of 5000 means 50 s.
        BitmapFont.writeShort(GameCanvas.sharedData, hurdlesRecord + 1, (short) 1800);
        // Event 1 and event 3 records are compared directly with the results, higher being better.
        BitmapFont.writeShort(GameCanvas.sharedData, shootingRecord + 1, (short) 23);
        BitmapFont.writeShort(GameCanvas.sharedData, sprintRecord + 1, (short) 5000);
        BitmapFont.writeShort(GameCanvas.sharedData, longJumpRecord + 1, (short) 60);
        // Lane byte of each record, drawn with sprite 6 on the records screen.
        GameCanvas.sharedData[medalRecord] = 2;
        GameCanvas.sharedData[hurdlesRecord] = 1;
        GameCanvas.sharedData[shootingRecord] = 6;
        GameCanvas.sharedData[sprintRecord] = 4;
        GameCanvas.sharedData[longJumpRecord] = 0;
        saveBuffer = new byte[238];
        // The first screen is the splash, state 0.
        showTitle();
    }

    /**
     * Allocates sound buffers and loads the music and sound effects.
     */
    private void loadSounds() {
        // Slots are allocated before any load, and each load returns the handle kept in the
        // matching static field.
        SoundPlayer.allocate(soundBank);
        mainMusic = SoundPlayer.load(mainMusicData, 1, 1, true);
        clickSound = SoundPlayer.load(clickSoundData, 1, 1, true);
        navSound = SoundPlayer.load(navSoundData, 1, 1, true);
        confirmSound = SoundPlayer.load(confirmSoundData, 1, 1, true);
        cancelSound = SoundPlayer.load(cancelSoundData, 1, 1, true);
        startSound = SoundPlayer.load(startSoundData, 1, 1, true);
        errorSound = SoundPlayer.load(errorSoundData, 1, 1, true);
    }

    /**
     * Runs the active event scene or the menu timers; returns false once the game should quit.
     */
    @Override
    public boolean update() {
        // paint set 2 after drawing the start banner and releasing the menu, so the scene is built
        // only after that frame has been shown.
        if (transition == 2) {
            switch (eventIndex) {
                case 0:
                    hurdleScene = new HurdleScene();
                    break;
                case 1:
                    shootingScene = new BirdGame();
                    break;
                case 2:
                    sprintScene = new SprintScene();
                    break;
                case 3:
                    longJumpScene = new GameScreen();
                    break;
            }

            // Per-event flags are reset for the new scene.
            finalRound = false;
            recordHolder = -1;
            transition = 0;
        }

        // Only the first non-null scene in this order runs. When its update returns false, its
        // outcome is read and the scene is dropped.
        boolean hasResult = false;
        boolean finishedOk = false;
        int resultCode = -1;
        if (hurdleScene != null) {
            if (!hurdleScene.update()) {
                finishedOk = hurdleScene.isCompleted();
                resultCode = hurdleScene.getElapsedTime();
                hasResult = true;
                hurdleScene = null;
                SoundPlayer.getCount();
            }
        } else if (sprintScene != null) {
            if (!sprintScene.update()) {
                finishedOk = sprintScene.isCompleted();
                resultCode = sprintScene.getElapsedTime();
                hasResult = true;
                sprintScene = null;
                SoundPlayer.getCount();
            }
        } else if (longJumpScene != null) {
            if (!longJumpScene.update()) {
                finishedOk = longJumpScene.isWon();
                resultCode = longJumpScene.getBestHeight();
                hasResult = true;
                longJumpScene = null;
                SoundPlayer.getCount();
            }
        } else if (shootingScene != null) {
            if (!shootingScene.update()) {
                finishedOk = shootingScene.isWon();
                resultCode = shootingScene.getScore();
                hasResult = true;
                shootingScene = null;
                SoundPlayer.getCount();
            }
        } else if (transition == 0 && menuRequest == 0) {
            screen.update();

            // First frame of screen 1. loadGame(true) reads the record store, returning before it
            // touches any field if no store exists, and it overwrites state, so state is put back
            // to 1. saveGame without store then refills the buffer from the fields.
            if (state == 1 && timerStart == -1L) {
                loadGame(true);
                saveGame(false, false);
                state = 1;
            }

            // The timer starts on the first menu frame after showTitle or showInstructions reset
            // it.
            if (timerStart == -1L) {
                timerStart = GameCanvas.lastTime;
            } else if (state == 0 && GameCanvas.lastTime - timerStart > 2000L) {
                showInstructions();
            } else if (state == 1 && GameCanvas.lastTime - timerStart > 2000L) {
                showLanguages();
                panel.setSelected(language);
            }
        }

        // Second half of the save handshake. Only the championship writes its progress; a single
        // event stores settings and records with the earlier progress bytes left as they were.
        // suppressSave stops the rebuilt screens from asking again.
        if (menuRequest == 2) {
            saveGame(true, !medalMode);
            suppressSave = true;
            menuRequest = 0;
        }

        if (hasResult) {
            // When the scene reports isCompleted or isWon as true, no result is stored and the
            // main menu returns with the current mode highlighted.
            if (finishedOk) {
                finalRound = true;
                if (medalMode) {
                    canGoBack = false;
                }
                clearImages();
                showMainMenu();
                panel.setSelected(medalMode ? 1 : 0);
            } else {
                // Otherwise the scene's value becomes the player's result, the computers get
                // theirs, and every slot is tried against the event record in index order.
                awaitingAnswer = true;
                canGoBack = false;
                results[laneIndex] = resultCode;
                generateComputerResults();
                // tryPlaceResult compares each slot with the record as already raised by earlier
                // slots, so laneSlot ends true only when the last slot to raise it is a player.
                // Example: player slot 0 at 17000 ms and computer slot 5 at 16500 ms both beat
                // 18000, but slot 5 raises it last, so laneSlot is false.
                boolean laneSlot = false;
                for (int i = 0; i < 8; ++i) {
                    if (tryPlaceResult(i, false)) {
                        laneSlot = i < laneCount;
                    }
                }
                // Lets the next result or standings screen start the save handshake.
                suppressSave = false;
                clearImages();
                // A new player record gets the result screen first; otherwise the standings open a
                // new round.
                if (laneSlot) {
                    showPlayerResult(true);
                } else {
                    showStandings(true);
                }
            }
        }

        // Before quitting, the fields are restored from the last buffer contents, then the buffer
        // is rebuilt with progress and written to the record store.
        if (exitRequested) {
            loadGame(false);
            saveGame(true, false);
            SoundPlayer.stop(mainMusic);
            return false;
        }
        return true;
    }


    /**
     * Paints the active event scene or the menu.
     */
    @Override
    public void paint(Graphics graphics) {
        if (hurdleScene != null) {
            hurdleScene.paint(graphics);
        } else if (sprintScene != null) {
            sprintScene.paint(graphics);
        } else if (longJumpScene != null) {
            longJumpScene.paint(graphics);
        } else if (shootingScene != null) {
            shootingScene.render(graphics);
        } else {
            // Nothing is drawn while a scene is about to be created or a save is pending; after
            // releaseScreens the screen field is null.
            if (transition == 2 || menuRequest == 2) {
                return;
            }

            screen.paint(graphics);
            // Banner of the handshakes: text 109 before an event starts and 110 before a save. A
            // black rectangle one pixel wider at each edge and two pixels taller on each side lies
            // under a coloured frame one pixel taller on each side.
            if (transition == 1 || menuRequest == 1) {
                Message label = new Message();
                if (transition == 1) {
                    label.setText(109, 3, 0, 0);
                } else {
                    label.setText(110, 3, 0, 0);
                }

                label.setSpan(0, TrackAndFieldScreen.screenWidth);
                label.setVerticalSpan(0, TrackAndFieldScreen.screenHeight);
                Message shadow = new Message();
                shadow.setRect(-1, label.getPosY() - 2, TrackAndFieldScreen.screenWidth + 2, label.getHeight() + 4, 0, 0, 0);
                shadow.paint(graphics);
                Message frame = new Message();
                frame.setRect(0, label.getPosY() - 1, TrackAndFieldScreen.screenWidth, label.getHeight() + 2, 175, 43, 2);
                frame.paint(graphics);
                label.paint(graphics);
                // paint runs before the next update, so moving to 2 here makes the scene creation
                // or the save happen only after the banner is on screen.
                if (transition == 1) {
                    releaseScreens();
                    SoundPlayer.stop(mainMusic);
                    SoundPlayer.getCount();
                    transition = 2;
                } else {
                    menuRequest = 2;
                }
            }

            // When the bars are built, language is taken from the current selection, so
            // imageIndexFor gives them texts in the highlighted language. handleKeys sets them to
            // null when the selection moves, and they are rebuilt here.
            if (state == 3) {
                if (infoPanel == null) {
                    language = panel.getSelected();
                    infoPanel = new Message();
                    infoPanel.show(false, 48);
                    overlayPanel = new Message();
                    overlayPanel.show(true, 69);
                }

                infoPanel.paint(graphics);
                overlayPanel.paint(graphics);
            } else if (state == 8) {
                // The confirm bar of the name entry exists only while the name is not empty, which
                // matches handleKey ignoring confirm on an empty name.
                if (hasName()) {
                    if (infoPanel == null) {
                        infoPanel = new Message();
                        infoPanel.show(false, 52);
                    }

                    infoPanel.paint(graphics);
                } else {
                    if (infoPanel != null) {
                        infoPanel.show(false, -1);
                    }

                    infoPanel = null;
                }
            }
        }
    }

    /**
     * Tells whether the name being entered is not empty.
     */
    private boolean hasName() {
        // Uses the length of the name buffer; on any screen other than 8 the answer is false.
        if (state == 8) {
            return BitmapFont.stringLength(GameCanvas.sharedData, nameOffset) != 0;
        }
        return false;
    }

    @Override
    public void paintOverlay(Graphics graphics, AnimatedSprite overlay) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void dispose() {
    }

    /**
     * Resumes the canvas and the active scene or the menu music.
     */
    @Override
    public void start() {
        // The canvas is resumed first. A running scene then gets the same hook that stop calls, so
        // pausing and resuming both reach it through that one method.
        OlympicsOutdoor.canvas.setPaused(false, true);
        if (hurdleScene != null) {
            hurdleScene.openMenu();
        } else if (sprintScene != null) {
            sprintScene.openMenu();
        } else if (longJumpScene != null) {
            longJumpScene.openMenu();
        } else if (shootingScene != null) {
            shootingScene.triggerGameOver();
        } else {
            // Only the menu plays the music here.
            SoundPlayer.play(mainMusic, 1);
        }
    }

    /**
     * Pauses the canvas and the active scene or stops the menu music.
     */
    @Override
    public void stop() {
        OlympicsOutdoor.canvas.setPaused(true, true);
        if (hurdleScene != null) {
            hurdleScene.openMenu();
        } else if (sprintScene != null) {
            sprintScene.openMenu();
        } else if (longJumpScene != null) {
            longJumpScene.openMenu();
        } else if (shootingScene != null) {
            shootingScene.triggerGameOver();
        } else {
            SoundPlayer.stop(mainMusic);
        }
    }

    /**
     * Called by the canvas when it pauses (true) or resumes (false), as when the MIDlet is
     * paused: the running event opens its menu, or the menu music stops and starts again.
     */
    @Override
    public void setPaused(boolean paused) {
        if (paused) {
            stop();
        } else {
            start();
        }
    }

    /**
     * Passes the held direction on to the menu or the clay shooting.
     */
    @Override
    public void setDirection(int dx, int dy) {
        // The direction goes to the static Message state whenever a menu exists, and also to the
        // BirdGame scene while it runs.
        if (screen != null) {
            Message.setDirection(dx, dy);
        }

        if (shootingScene != null) {
            shootingScene.setDirection(dx, dy);
        }
    }

    @Override
    public void setKeyState(int key, boolean pressed) {
    }

    /**
     * Routes key input to the active scene or the menu.
     */
    @Override
    public void handleKeys(int[] input) {
        // Keys are dropped while a handshake is pending, so no screen changes between the banner
        // and the scene or save.
        if (transition != 0 || menuRequest != 0) {
            return;
        }

        if (hurdleScene != null) {
            hurdleScene.handleKeys(input);
        } else if (sprintScene != null) {
            sprintScene.handleKeys(input);
        } else if (shootingScene != null) {
            shootingScene.handleKeys(input);
        } else if (longJumpScene != null) {
            longJumpScene.onKeys(input);
        } else {
            // The input array is read up to its first 0 entry. Each key is offered to the screen
            // first, and it reaches handleKey only if the screen does not take it.
            for (int index = 0; input[index] != 0 && index < input.length; ++index) {
                if (screen == null || screen.handleKey(input[index])) {
                    // On the language screen keys 1 and 2 move the selection. Setting the bars to
                    // null makes paint rebuild them in the newly highlighted language.
                    if (state == 3 && (input[index] == 1 || input[index] == 2)) {
                        infoPanel = null;
                        overlayPanel = null;
                    }
                } else {
                    handleKey(input[index]);
                }
            }
        }
    }

    /**
     * Handles a confirm or back key for the current menu state.
     */
    private void handleKey(int key) {
        // Three codes count as confirm and three as back; a key that counts as confirm is never
        // tested for back.
        boolean confirm = key == 65536 || key == 512 || key == 2097152 || key == 2097152;
        boolean back = false;
        if (!confirm) {
            back = key == 4194304 || key == 16777216 || key == 8388608 || key == 4194304;
        }
        switch (state) {
            case 0:
                // Confirm skips the two-second wait of the splash.
                if (!confirm) {
                    break;
                }
                showInstructions();
                break;
            case 1:
                if (!confirm) {
                    // Back on screen 1 quits without asking.
                    if (back) {
                        exitRequested = true;
                    }
                    break;
                }
                showLanguages();
                panel.setSelected(language);
                break;
            case 2:
                if (!confirm) {
                    if (back) {
                        // Back rebuilds the screen that opened the confirmation and restores its
                        // selection, because the rebuild resets the list.
                        int savedSelection = panel.getSelected();
                        if (menuKind == 3) {
                            showLanguages();
                        } else {
                            showMainMenu();
                        }
                        panel.setSelected(savedSelection);
                    }
                    break;
                }
                // Confirm quits through the next update.
                exitRequested = true;
                break;
            case 3:
                if (!confirm) {
                    if (back) {
                        language = panel.getSelected();
                        showExitConfirm();
                    } else if (key == 2 || key == 4096 || key == 1 || key == 64) {
                        language = panel.getSelected();
                    }
                    break;
                }
                // Confirm keeps the language, copies settings and records into the save buffer
                // without writing the store, and opens the main menu.
                language = panel.getSelected();
                saveGame(false, true);
                showMainMenu();
                if (TrackAndFieldScreen.soundEnabled) {
                    SoundPlayer.enable();
                    SoundPlayer.play(mainMusic, 1);
                }
                break;
            case 4:
                if (!confirm) {
                    if (back) {
                        showExitConfirm();
                    }
                    break;
                }
                // Entries come in the order showMainMenu adds them: single event, championship,
                // records, sound, information and exit.
                switch (panel.getSelected()) {
                    case 0:
                        medalMode = false;
                        showPlayerCount();
                        break;
                    case 1:
                        medalMode = true;
                        // loadGame(false) restores the last buffered championship. laneCount 0
                        // there means none has players, so a new one starts with cleared medals.
                        loadGame(false);
                        if (laneCount == 0) {
                            clearRanks();
                            showPlayerCount();
                        } else {
                            showChampionshipMenu();
                        }
                        break;
                    case 2:
                        showRecords();
                        break;
                    case 3:
                        // The new value is computed before loadGame, which would otherwise
                        // overwrite soundEnabled with the buffered one.
                        boolean soundNow = !soundEnabled;
                        loadGame(false);
                        soundEnabled = soundNow;
                        // Reloading before refilling keeps the buffered progress and changes only
                        // the sound byte in it.
                        saveGame(false, false);
                        if (soundEnabled) {
                            SoundPlayer.enable();
                            SoundPlayer.play(mainMusic, 1);
                        } else {
                            SoundPlayer.disable();
                            SoundPlayer.stop(mainMusic);
                        }
                        // The list is rebuilt because the sound entry's text changes. Its scroll
                        // is carried over, and the offset is corrected by half the width change so
                        // the list stays in place.
                        int scrollSaved = panel.topIndex;
                        int scrollPos = panel.getScroll();
                        int widthSaved = panel.getWidth();
                        showMainMenu();
                        panel.setSelected(3);
                        panel.topIndex = scrollSaved;
                        panel.setOffset(scrollPos - panel.getScroll() + (widthSaved - panel.getWidth()) / 2);
                        break;
                    case 4:
                        showInfoMenu();
                        break;
                    case 5:
                        showExitConfirm();
                        break;
                }
                break;
            case 5:
                // The records screen answers only back, returning with entry 2 highlighted.
                if (back) {
                    showMainMenu();
                    panel.setSelected(2);
                }
                break;
            case 6:
                if (!confirm) {
                    if (back) {
                        showMainMenu();
                        panel.setSelected(1);
                    }
                    break;
                }
                // Both entries reload the buffer: entry 0 resumes from the restored state, and
                // entry 1 starts over with medals cleared.
                loadGame(false);
                if (panel.getSelected() == 0) {
                    // the state restored by loadGame decides where play resumes
                    switch (state) {
                        // Saved in front of an event description: the event starts again from its
                        // description.
                        case 11:
                            finalRound = true;
                            showEventDescription();
                            break;
                        // Saved on a result screen: that screen is shown again, with a new
                        // standings round to follow.
                        case 14:
                            showPlayerResult(true);
                            break;
                        // Saved on the standings: play continues much as confirming them in case
                        // 15 would, except that a finished event goes straight to the next event
                        // or to the medal table.
                        case 15:
                            finalRound = true;
                            advanceLane(true);
                            if (attemptStage == 3) {
                                eventIndex = findNextEvent(true);
                                if (eventIndex != -1) {
                                    attemptStage = 0;
                                    laneIndex = 0;
                                    showEventDescription();
                                } else {
                                    showRankings();
                                }
                            } else if (laneIndex != -1) {
                                showPlayerUp();
                            } else {
                                clearPlaced();
                                generateComputerResults();
                                showStandings(true);
                            }
                            break;
                    }
                } else {
                    clearRanks();
                    showPlayerCount();
                }
                break;
            case 7:
                if (!confirm) {
                    if (back) {
                        // In the championship, back returns to the championship menu if a buffered
                        // one has players, and otherwise to the main menu.
                        if (medalMode) {
                            loadGame(false);
                            if (laneCount == 0) {
                                showMainMenu();
                                panel.setSelected(1);
                            } else {
                                showChampionshipMenu();
                            }
                        } else {
                            showMainMenu();
                            panel.setSelected(0);
                        }
                    }
                    break;
                }
                // Row r means r + 1 players. Slots added by a larger count have their lane
                // cleared, so the lane list does not preselect an old value. Example: going from 2
                // to 4 players clears laneOrder[2] and laneOrder[3].
                int nextLaneCount = panel.getSelected() + 1;
                if (nextLaneCount > laneCount) {
                    for (int lane = laneCount; lane < nextLaneCount; ++lane) {
                        laneOrder[lane] = -1;
                    }
                }

                laneCount = nextLaneCount;
                laneIndex = 0;
                showNameEntry();
                break;
            case 8:
                if (!confirm) {
                    if (back) {
                        infoPanel = null;
                        // Back from the first player's name leaves for the player count; from a
                        // later player it reopens the previous player's lane choice.
                        if (laneIndex == 0) {
                            showPlayerCount();
                        } else {
                            --laneIndex;
                            showLaneSelect();
                        }
                    }
                    break;
                }
                // An empty name is not accepted.
                if (BitmapFont.stringLength(GameCanvas.sharedData, nameOffset) != 0) {
                    infoPanel = null;
                    showLaneSelect();
                }
                break;
            case 9:
                if (!confirm) {
                    if (back) {
                        showNameEntry();
                    }
                    break;
                }
                // The selected row is mapped to its lane through availableLanes, and the next slot
                // becomes current.
                int placed = availableLanes[panel.getSelected()];
                laneOrder[laneIndex++] = placed;
                // After the last player, the computers get the free lanes. The championship goes
                // straight to event 0 with a save banner, and a single event goes to the event
                // list.
                if (laneIndex == laneCount) {
                    shuffleLanes();
                    awaitingAnswer = false;
                    if (medalMode) {
                        laneIndex = 0;
                        attemptStage = 0;
                        eventIndex = 0;
                        finalRound = true;
                        showEventDescription();
                        menuRequest = 1;
                    } else {
                        showEventList();
                    }
                } else {
                    showNameEntry();
                }
                break;
            case 10:
                if (!confirm) {
                    if (back) {
                        // Once a result exists, back leaves for the main menu; otherwise it
                        // reopens the last player's lane choice, since laneIndex equals laneCount
                        // here.
                        if (awaitingAnswer) {
                            showMainMenu();
                        } else {
                            --laneIndex;
                            showLaneSelect();
                            infoPanel = null;
                        }
                    }
                    break;
                }
                // Medals are cleared for a single event as well, and play starts at the first
                // player before any stage is set.
                eventIndex = panel.getSelected();
                clearRanks();
                laneIndex = 0;
                attemptStage = 0;
                showEventDescription();
                infoPanel = null;
                break;
            case 11:
                if (!confirm) {
                    if (back) {
                        if (medalMode) {
                            // In the championship, back after a result steps eventIndex back one
                            // event (to -1 from event 0), marks the stage as ended and shows the
                            // medal table. Otherwise it leaves on a resumed or first screen, or
                            // reopens the last player's lane choice.
                            if (awaitingAnswer) {
                                eventIndex = findNextEvent(false);
                                attemptStage = 3;
                                showRankings();
                            } else if (finalRound) {
                                showMainMenu();
                                panel.setSelected(1);
                            } else {
                                laneIndex = laneCount - 1;
                                showLaneSelect();
                            }
                        } else {
                            // In a single event, back returns to the event list with this event
                            // highlighted; laneIndex is set so that list's back key reaches the
                            // last player.
                            laneIndex = laneCount;
                            showEventList();
                            panel.setSelected(eventIndex);
                        }
                    }
                    break;
                }
                showPlayerUp();
                break;
            case 12:
                if (!confirm) {
                    if (back) {
                        // Back first restores the mask that buildStandings may have trimmed. For
                        // the first player of the starting stage, the stage goes back to 0 so
                        // showPlayerUp sets up the event again; otherwise the previous player
                        // becomes current and the standings show without a new round.
                        lanesMask = savedMask;
                        if (attemptStage == maxAttempt && laneIndex == 0) {
                            attemptStage = 0;
                            showEventDescription();
                        } else {
                            advanceLane(false);
                            showStandings(false);
                        }
                    }
                    break;
                }
                // Confirm starts the event through the transition handshake.
                transition = 1;
                break;
            case 14:
                if (!confirm) {
                    // Back leaves for the main menu with the current mode highlighted.
                    if (back) {
                        showMainMenu();
                        panel.setSelected(medalMode ? 1 : 0);
                    }
                    break;
                }
                // suppressSave is true when newRoundNext is false, so the standings shown next
                // do not open a banner.
                suppressSave = !newRoundNext;
                showStandings(newRoundNext);
                break;
            case 15:
                if (!confirm) {
                    if (back) {
                        // The same condition that picks the standings' title decides whether back
                        // can return to the result screen.
                        if (canGoBack && (!finalRound || !medalMode)) {
                            showPlayerResult(false);
                        } else {
                            showMainMenu();
                            panel.setSelected(medalMode ? 1 : 0);
                        }
                    }
                    break;
                }
                // Confirm moves to the next active player or, when none is left, wraps to the
                // first one in the next stage.
                advanceLane(true);
                // Stage 3 ends the event. The championship shows a new medal record first if
                // showStandings found one, and a single event returns to the event list.
                if (attemptStage == 3) {
                    if (medalMode) {
                        if (recordHolder != -1) {
                            showMedalRecord();
                        } else {
                            showRankings();
                        }
                    } else {
                        laneIndex = laneCount;
                        showEventList();
                        panel.setSelected(eventIndex);
                    }
                } else if (laneIndex != -1) {
                    showPlayerUp();
                } else {
                    clearPlaced();
                    generateComputerResults();
                    showStandings(true);
                }
                break;
            case 16:
                if (!confirm) {
                    if (back) {
                        // Back from the medal record returns to the standings it came from, with
                        // the mask restored.
                        lanesMask = savedMask;
                        advanceLane(false);
                        showStandings(false);
                    }
                    break;
                }
                showRankings();
                break;
            case 17:
                if (!confirm) {
                    if (back) {
                        // Back from the medal table goes to the main menu on a resumed screen, to
                        // the medal record if one was set, and otherwise to the standings with the
                        // mask restored.
                        if (finalRound) {
                            showMainMenu();
                            panel.setSelected(1);
                        } else if (recordHolder != -1) {
                            showMedalRecord();
                        } else {
                            lanesMask = savedMask;
                            advanceLane(false);
                            showStandings(false);
                        }
                    }
                    break;
                }
                // Confirm moves to the next event; after event 3 findNextEvent gives -1 and the
                // championship ends.
                eventIndex = findNextEvent(true);
                if (eventIndex != -1) {
                    attemptStage = 0;
                    laneIndex = 0;
                    showEventDescription();
                } else {
                    showChampionshipEnd();
                }
                break;
            case 18:
                if (!confirm) {
                    if (back) {
                        showMainMenu();
                        panel.setSelected(4);
                    }
                    break;
                }
                switch (panel.getSelected()) {
                    case 0:
                        showHelpPage();
                        break;
                    case 1:
                        showAboutPage();
                        break;
                }
                break;
            case 19:
                if (back) {
                    // Leaving the help page clears the flag bytes it set.
                    setTextFlags(false);
                    showInfoMenu();
                    panel.setSelected(0);
                }
                break;
            case 20:
                if (back) {
                    showInfoMenu();
                    panel.setSelected(1);
                }
                break;
            case 21:
                if (!confirm) {
                    if (back) {
                        // eventIndex is set back to the last event so the medal table is rebuilt
                        // as it was.
                        eventIndex = 3;
                        showRankings();
                    }
                    break;
                }
                showClosingText();
                break;
            case 22:
                if (!confirm) {
                    if (back) {
                        showChampionshipEnd();
                    }
                    break;
                }
                showMainMenu();
                panel.setSelected(1);
                break;
        }
    }

    /**
     * Displays the splash screen.
     */
    private void showTitle() {
        // Resetting the timer lets update move on after 2 s. Sprite 3 is spanned over the whole
        // screen in both directions.
        timerStart = -1L;
        setupScreen((short) 0, -1, -1);
        Message header = new Message();
        header.setSprite((short) 3, 0, -1, -1);
        header.setSpan(0, screenWidth);
        header.setVerticalSpan(0, screenHeight);
        screen.add(header);
    }

    /**
     * Displays the text screen that follows the splash screen.
     */
    private void showInstructions() {
        // Resetting the timer lets update open the language list after 2 s.
        timerStart = -1L;
        setupScreen((short) 1, 69, -1);
        Message header = new Message();
        BitmapFont.selectFont(3);
        header.setTextBox(43, 3, -1, -1, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        header.setVerticalSpan(0, screenHeight);
        header.setSpan(0, screenWidth);
        screen.add(header);
    }

    /**
     * Displays the exit confirmation.
     */
    private void showExitConfirm() {
        // menuKind is left as it is, so back on the confirmation knows which screen to rebuild.
        setupScreen((short) 2, 54, 53);
        Message header = new Message();
        header.setTextBox(70, 3, -1, -1, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        header.setSpan(0, screenWidth);
        header.setVerticalSpan(0, screenHeight);
        screen.add(header);
    }

    /**
     * Displays the five-entry list whose choice is kept in language.
     */
    private void showLanguages() {
        setupScreen((short) 3, -1, -1);
        // menuKind 3 makes back on the exit confirmation return here.
        menuKind = 3;
        int top = 0;
        Vector items = new Vector(5);
        // Ids 0 to 4 are 45 or below, so imageIndexFor does not shift them by language and each
        // entry reads the same in every language.
        for (int i = 0; i < 5; ++i) {
            Message item = new Message();
            item.setText(0 + i, 1, 0, 0);
            items.addElement(item);
        }

        panel = new Message();
        panel.setList(items, 9, -1, 11, 23, true, false);
        panel.setSpan(11, 56);
        panel.setOffset(-1);
        panel.setVerticalSpan(top, screenHeight - 11);
        screen.add(panel);
    }

    /**
     * Displays the main menu.
     */
    private void showMainMenu() {
        // Entering the main menu forgets any record holder and the language screen's bars.
        recordHolder = -1;
        infoPanel = null;
        overlayPanel = null;
        SoundPlayer.play(mainMusic, 1);
        setupScreen((short) 4, 69, 48);
        menuKind = 4;
        int top = 0;
        Message title = new Message();
        title.setTextBox(71, 3, 0, top, screenWidth, BitmapFont.getFontHeight(3), true);
        screen.add(title);
        int bottom = top + title.getHeight();
        Vector items = new Vector(6);
        // Items are added in the order that handleKey's case 4 numbers them.
        Message item1 = new Message();
        item1.setText(72, 1, 0, 0);
        items.addElement(item1);
        Message item2 = new Message();
        item2.setText(73, 1, 0, 0);
        items.addElement(item2);
        Message item3 = new Message();
        item3.setText(80, 1, 0, 0);
        items.addElement(item3);
        Message soundItem = new Message();
        // The sound entry shows text 74 while sound is on and text 75 while it is off.
        if (soundEnabled) {
            soundItem.setText(74, 1, 0, 0);
        } else {
            soundItem.setText(75, 1, 0, 0);
        }
        items.addElement(soundItem);
        Message item5 = new Message();
        item5.setText(76, 1, 0, 0);
        items.addElement(item5);
        Message item6 = new Message();
        item6.setText(69, 1, 0, 0);
        items.addElement(item6);
        panel = new Message();
        panel.setScrollList(items, 9, -1, 11, screenHeight - bottom - 11 + 5, true);
        panel.setVerticalSpan(bottom - 2, screenHeight - 11);
        screen.add(panel);
    }

    /**
     * Displays the table of the best results of every event.
     */
    private void showRecords() {
        setupScreen((short) 5, 47, -1);
        int top = 0;
        Message title = new Message();
        title.setText(80, 3, -1, top);
        title.setSpan(0, screenWidth);
        screen.add(title);
        int bottom = top + title.getHeight();
        Message separator = new Message();
        // A single separator Message is added to several rows and columns.
        separator.setText(44, 1, 0, 0);
        int medalRecord = imageIndexFor(36);
        int hurdlesRecord = imageIndexFor(37);
        int shootingRecord = imageIndexFor(38);
        int sprintRecord = imageIndexFor(39);
        int longJumpRecord = imageIndexFor(40);
        Message list = new Message();
        // The list height is capped at 66 pixels.
        int listHeight = Math.min(66, screenHeight - bottom - 11);
        list.setTable(0, bottom, screenWidth, listHeight, 14);
        Vector items = new Vector(10);
        Message label1 = new Message();
        label1.setText(73, 1, 0, 0);
        items.addElement(label1);
        Message value1 = new Message();
        // Holder names sit after the values: at +5 in the medal block and at +3 in each event
        // block.
        value1.setTextData(GameCanvas.sharedData, medalRecord + 5, 1, 0, 0);
        items.addElement(value1);
        Message label2 = new Message();
        label2.setText(64, 1, 0, 0);
        items.addElement(label2);
        Message value2 = new Message();
        value2.setTextData(GameCanvas.sharedData, hurdlesRecord + 3, 1, 0, 0);
        items.addElement(value2);
        Message label3 = new Message();
        label3.setText(65, 1, 0, 0);
        items.addElement(label3);
        Message value3 = new Message();
        value3.setTextData(GameCanvas.sharedData, shootingRecord + 3, 1, 0, 0);
        items.addElement(value3);
        Message label4 = new Message();
        label4.setText(67, 1, 0, 0);
        items.addElement(label4);
        Message value4 = new Message();
        value4.setTextData(GameCanvas.sharedData, sprintRecord + 3, 1, 0, 0);
        items.addElement(value4);
        Message label5 = new Message();
        label5.setText(68, 1, 0, 0);
        items.addElement(label5);
        Message value5 = new Message();
        value5.setTextData(GameCanvas.sharedData, longJumpRecord + 3, 1, 0, 0);
        items.addElement(value5);
        list.addColumn(items, 0, true);
        Vector values = new Vector(10);
        values.addElement(separator);
        Message pointer1 = new Message();
        // The stored lane byte is used as the sprite frame, so each record shows its holder's
        // lane.
        pointer1.setSprite((short) 6, GameCanvas.sharedData[medalRecord], 0, 0);
        values.addElement(pointer1);
        values.addElement(separator);
        Message pointer2 = new Message();
        pointer2.setSprite((short) 6, GameCanvas.sharedData[hurdlesRecord], 0, 0);
        values.addElement(pointer2);
        values.addElement(separator);
        Message pointer3 = new Message();
        pointer3.setSprite((short) 6, GameCanvas.sharedData[shootingRecord], 0, 0);
        values.addElement(pointer3);
        values.addElement(separator);
        Message pointer4 = new Message();
        pointer4.setSprite((short) 6, GameCanvas.sharedData[sprintRecord], 0, 0);
        values.addElement(pointer4);
        values.addElement(separator);
        Message pointer5 = new Message();
        pointer5.setSprite((short) 6, GameCanvas.sharedData[longJumpRecord], 0, 0);
        values.addElement(pointer5);
        list.addColumn(values, -30, true);
        Vector rows = new Vector(10);
        rows.addElement(separator);
        int scoreOffset = imageIndexFor(36);
        // Joins the two stored shorts back into packed counts. The low short is masked so that its
        // sign does not spill into the high half.
        int packed = (BitmapFont.readShort(GameCanvas.sharedData, scoreOffset + 1) << 16) | (BitmapFont.readShort(GameCanvas.sharedData, scoreOffset + 1 + 2) & 0xffff);
        Message digits = new Message();
        digits.setTable(-1, -1, screenWidth, 20, 10);
        // One column per place prints the byte at bit (2 - i) * 8. Example: 0x00010001 prints 1, 0
        // and 1.
        for (int i = 0; i < 3; ++i) {
            Vector cells = new Vector(2);
            Message cellLabel = new Message();
            cellLabel.setSprite((short) 39, i, 0, 0);
            cells.addElement(cellLabel);
            Message cellValue = new Message();
            String text = Integer.toString(packed >> (2 - i << 3) & 0xff);
            // Each place gets 3 bytes of text 26's buffer, room for two digits and the terminator.
            int textPos = imageIndexFor(26) + 3 * i;
            GameCanvas.sharedData[textPos + text.length()] = 0;
            for (int j = text.length() - 1; j >= 0; --j) {
                GameCanvas.sharedData[textPos + j] = (byte) text.charAt(j);
            }

            cellValue.setTextData(GameCanvas.sharedData, textPos, 1, 0, 0);
            cells.addElement(cellValue);
            digits.addColumn(cells, i * 8, true);
        }

        rows.addElement(digits);
        rows.addElement(separator);
        // results[0] to results[3] are overwritten with the records in result units so that
        // scoreCell can format them; the stored 1800 becomes 18000 ms.
        results[0] = (BitmapFont.readShort(GameCanvas.sharedData, hurdlesRecord + 1) & 0xffff) * 10;
        // scoreCell reads eventIndex, so it is set for each row here. It stays at 3 afterward.
        eventIndex = 0;
        rows.addElement(scoreCell(0));
        rows.addElement(separator);
        results[1] = BitmapFont.readShort(GameCanvas.sharedData, shootingRecord + 1);
        eventIndex = 1;
        rows.addElement(scoreCell(1));
        rows.addElement(separator);
        results[2] = (BitmapFont.readShort(GameCanvas.sharedData, sprintRecord + 1) & 0xffff) * 10;
        eventIndex = 2;
        rows.addElement(scoreCell(2));
        rows.addElement(separator);
        results[3] = BitmapFont.readShort(GameCanvas.sharedData, longJumpRecord + 1);
        eventIndex = 3;
        rows.addElement(scoreCell(3));
        list.addColumn(rows, 30, true);
        list.setSpan(0, screenWidth);
        list.setVerticalSpan(bottom, screenHeight - 11);
        screen.add(list);
    }

    /**
     * Displays the two-entry menu of the medal mode; the first entry depends on the saved progress.
     */
    private void showChampionshipMenu() {
        setupScreen((short) 6, 47, 48);
        int top = 0;
        Message title = new Message();
        title.setText(73, 3, -1, top);
        title.setSpan(0, screenWidth);
        screen.add(title);
        int bottom = top + title.getHeight();
        Vector items = new Vector(1);
        for (int i = 0; i < 2; ++i) {
            Message item = new Message();
            int text;
            if (i == 0) {
                // Entry 0's text depends on whether the buffered championship is over. Its fields
                // are restored, state is put back to 6, and one forward step is simulated: text 84
                // appears when that step ends the last event, otherwise text 82. Resuming reloads
                // the buffer, which undoes this step.
                loadGame(false);
                state = 6;
                advanceLane(true);
                eventIndex = findNextEvent(true);
                if (attemptStage == 3 && eventIndex == -1) {
                    text = 84;
                } else {
                    text = 82;
                }
            } else {
                text = 83;
            }

            item.setText(text, 1, 0, 0);
            items.addElement(item);
        }

        panel = new Message();
        panel.setScrollList(items, 9, -1, 11, screenHeight - bottom - 11, true);
        panel.setVerticalSpan(bottom, screenHeight - 11);
        screen.add(panel);
    }

    /**
     * Displays the choice of the number of players.
     */
    private void showPlayerCount() {
        setupScreen((short) 7, 47, 48);
        int top = 0;
        Message title = new Message();
        title.setTextBox(86, 3, 0, top, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        screen.add(title);
        int bottom = top + title.getHeight();
        // Up to four players; the rows reuse the place texts 5 to 8.
        int count = 4;
        Vector items = new Vector(count);
        for (int i = 0; i < count; ++i) {
            Message item = new Message();
            item.setText(placeTextId(i), 1, 0, 0);
            items.addElement(item);
        }

        panel = new Message();
        panel.setList(items, -1, -1, 11, 23, true, false);
        panel.setSpan(17, 56);
        panel.setVerticalSpan(bottom - 2, screenHeight - 11);
        // Preselects the previously chosen count.
        if (laneCount != 0) {
            panel.setSelected(laneCount - 1);
        }

        screen.add(panel);
    }

    /**
     * Displays the name entry of the current player.
     */
    private void showNameEntry() {
        int screenH = GameCanvas.getScreenHeight();
        setupScreen((short) 8, 47, -1);
        Message title = new Message();
        title.setText(87, 3, 0, 0);
        title.setSpan(0, screenWidth);
        screen.add(title);
        Message label = new Message();
        Message value = new Message();
        // Player slot n edits text 13 + n and is labelled by text 88 + n.
        nameOffset = imageIndexFor(nameTextId(laneIndex, true));
        label.setText(nameTextId(laneIndex, false), 1, 25, (screenH >> 1) - BitmapFont.getFontHeight(1) * 2);
        // A first byte of 124 is cleared, so the field starts empty.
        if (GameCanvas.sharedData[nameOffset] == 124) {
            GameCanvas.sharedData[nameOffset] = 0;
        }

        value.setInput(1, GameCanvas.sharedData, nameOffset, 10, 52, 1, 31, 25, (screenH >> 1) - 3);
        screen.add(label);
        screen.add(value);
    }

    /**
     * Displays the lane choice of the current player; lanes taken by earlier players are left out.
     */
    private void showLaneSelect() {
        setupScreen((short) 9, 47, 48);
        int top = 0;
        Message title = new Message();
        // Language 2 gets a one-line title; the others get a two-line box.
        if (language == 2) {
            title.setText(94, 3, 0, top);
            title.setSpan(0, screenWidth);
        } else {
            title.setTextBox(94, 3, 5, top, 60, BitmapFont.getFontHeight(3) * 2, true);
        }

        screen.add(title);
        int bottom = top + title.getHeight();
        int top2 = bottom;
        Message labelA = new Message();
        labelA.setText(nameTextId(laneIndex, false), 1, 57, top2);
        screen.add(labelA);
        Message labelB = new Message();
        labelB.setText(nameTextId(laneIndex, true), 1, 57, labelA.getHeight() + top2);
        screen.add(labelB);
        Vector items = new Vector(8);
        int selectedRow = 0;
        int rowCount = 0;
        // Lists lanes 0 to 7 except those taken by earlier slots, and records each listed lane in
        // availableLanes. Example: with laneOrder[0] = 3 and laneIndex 1, the rows hold 0, 1, 2,
        // 4, 5, 6 and 7, and availableLanes[3] is 4.
        for (int lane = 0; lane < 8; ++lane) {
            boolean used = false;
            for (int k = 0; k < laneIndex; ++k) {
                if (laneOrder[k] == lane) {
                    used = true;
                }
            }

            if (used) {
                continue;
            }

            Message cell = new Message();
            cell.setSprite((short) 6, lane, 0, 0);
            items.addElement(cell);
            // A lane this slot picked before is highlighted again; with -1, row 0 stays selected.
            if (laneOrder[laneIndex] == lane) {
                selectedRow = rowCount;
            }

            availableLanes[rowCount++] = lane;
        }

        panel = new Message();
        panel.setScrollList(items, -1, -1, 11 + 1, screenHeight - bottom - 11, true);
        panel.setSpan(17, 56);
        panel.setVerticalSpan(bottom, screenHeight - 11);
        panel.setSelected(selectedRow);
        screen.add(panel);
    }

    /**
     * Displays the list of events.
     */
    private void showEventList() {
        int heightAdjust = 47;
        // Title image 50 replaces 47 once a result exists, matching the back key that then leaves
        // for the main menu.
        if (awaitingAnswer) {
            heightAdjust = 50;
        }

        setupScreen((short) 10, heightAdjust, 49);
        int top = 0;
        Message title = new Message();
        title.setTextBox(95, 3, 0, top, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        screen.add(title);
        int bottom = top + title.getHeight();
        Vector items = new Vector(4);
        // Texts 64, 65, 67 and 68, through eventNameTextId.
        for (int i = 0; i < 4; ++i) {
            Message item = new Message();
            item.setText(eventNameTextId(i), 1, 0, 0);
            items.addElement(item);
        }

        panel = new Message();
        panel.setList(items, 9, -1, 11, 23, true, false);
        panel.setVerticalSpan(bottom, screenHeight - 11);
        panel.setOffset(-8);
        screen.add(panel);
    }

    /**
     * Displays the final text of the medal mode together with the players' placings.
     */
    private void showChampionshipEnd() {
        int top = 0;
        int itemCount = 0;
        setupScreen((short) 21, 47, 49);
        // Competitors sorted by medals, best first.
        int[] order = sortedOrder();
        int slotCount = 8;
        int rank;
        // position of the best player in the medal order
        for (rank = 0; rank < 8 && order[rank] >= laneCount; rank++) {
        }
        // rank is the place of the best player among all eight competitors, 0 for first.
        Vector lines = new Vector(5);
        // Text 100 heads the list when several players took part or when the single player reached
        // the top three.
        if (rank < 3 || laneCount > 1) {
            Message line = new Message();
            line.setText(100, 3, 0, 0);
            lines.addElement(line);
            itemCount++;
        }
        if (laneCount > 1) {
            Message line = new Message();
            line.setText(106, 3, 0, 0);
            lines.addElement(line);
            itemCount++;
            Message line2 = new Message();
            line2.setText(107, 3, 0, 0);
            lines.addElement(line2);
            itemCount++;
        } else {
            // the placing text goes in at a place that depends on language
            Message placeText = new Message();
            // Place texts start at 112, one per place. Example: rank 2 gives text 114.
            placeText.setText(112 + rank, 3, 0, 0);
            Message part1 = new Message();
            part1.setText(101, 3, 0, 0);
            lines.addElement(part1);
            itemCount++;
            // Languages 0 and 3 put the place after text 101, language 1 after 102 (and add text
            // 105 after 104), language 2 after 103, and language 4 at the end.
            if (language == 0 || language == 3) {
                lines.addElement(placeText);
                itemCount++;
            }
            Message part2 = new Message();
            part2.setText(102, 3, 0, 0);
            lines.addElement(part2);
            itemCount++;
            if (language == 1) {
                lines.addElement(placeText);
                itemCount++;
            }
            Message part3 = new Message();
            part3.setText(103, 3, 0, 0);
            lines.addElement(part3);
            itemCount++;
            if (language == 2) {
                lines.addElement(placeText);
                itemCount++;
            }
            Message part4 = new Message();
            part4.setText(104, 3, 0, 0);
            lines.addElement(part4);
            itemCount++;
            if (language == 1) {
                Message part5 = new Message();
                part5.setText(105, 3, 0, 0);
                lines.addElement(part5);
                itemCount++;
            }
            if (language == 4) {
                lines.addElement(placeText);
                itemCount++;
            }
        }
        int remaining = laneCount;
        int pos = 0;
        // One row per player in medal order. pos walks the full order and skips computers, so
        // place text 5 + pos is the player's place among all eight. Example: an order starting 6,
        // 0 with one player gives that player text 6.
        while (remaining-- > 0) {
            for (; order[pos] >= laneCount; pos++) {
            }
            int lane = order[pos];
            Message row = new Message();
            row.setTable(0, 0, screenWidth, 11, 11);
            Vector placeCells = new Vector(1);
            Vector laneCells = new Vector(1);
            Vector nameCells = new Vector(1);
            Message laneCell = new Message();
            laneCell.setSprite((short) 6, laneOrder[lane], 0, 0);
            laneCells.addElement(laneCell);
            Message nameCell = new Message();
            nameCell.setText(nameTextId(lane, true), 1, 0, 0);
            nameCells.addElement(nameCell);
            Message placeCell = new Message();
            placeCell.setText(5 + pos, 1, 0, 0);
            placeCells.addElement(placeCell);
            row.addColumn(laneCells, -40, false);
            row.addColumn(nameCells, 0, true);
            row.addColumn(placeCells, 30, true);
            lines.addElement(row);
            itemCount++;
            pos++;
        }
        Message list = new Message();
        list.setTable(-1, -1, screenWidth, 44, 11);
        list.addColumn(lines, 0, true);
        list.setSpan(0, screenWidth);
        list.setVerticalSpan(top, screenHeight - 11);
        screen.add(list);
    }

    /**
     * Displays the closing text of the medal mode.
     */
    private void showClosingText() {
        int fontHeight = BitmapFont.getFontHeight(3);
        setupScreen((short) 22, 47, 50);
        Message text = new Message();
        int top = 5;
        text.setTextBox(108, 3, 0, 0, screenWidth, fontHeight * 3, true);
        text.setVerticalSpan(top, screenHeight - 11);
        text.setSpan(0, screenWidth);
        screen.add(text);
    }

    /**
     * Displays the title and description of the current event.
     */
    private void showEventDescription() {
        // Title image 50 on the championship's first or resumed event, 47 otherwise.
        setupScreen((short) 11, finalRound && medalMode ? 50 : 47, 49);
        int top = 0;
        Message title = new Message();
        title.setTextBox(eventNameTextId(eventIndex), 3, 0, top, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        int bottom = top + title.getHeight();
        screen.add(title);
        Message body = new Message();
        int bodyImage = -1;
        // The body's height limit is taken before bottom grows by 5.
        int bodyMaxY = screenHeight - bottom - 11;
        bottom += 5;

        // Each event has its own description text; these ids are among those that setTextFlags
        // sets.
        switch (eventIndex) {
            case 0:
                bodyImage = 140;
                break;
            case 1:
                bodyImage = 136;
                break;
            case 2:
                bodyImage = 138;
                break;
            case 3:
                bodyImage = 142;
                break;
        }

        body.setTextBox(bodyImage, 1, 1, bottom + 5, screenWidth - 2, bodyMaxY, true);
        body.setVerticalSpan(bottom - 2, screenHeight - 11 - 2);
        screen.add(body);
    }

    /**
     * Shows the player who is up next; on the first attempt of an event it sets up the mask of competitors.
     */
    private void showPlayerUp() {
        int bottomY = screenHeight - 11;
        // The first showPlayerUp of an event builds the mask and the starting stage. The
        // championship includes all eight slots, and a single event only the players. Example: 3
        // players give mask 0b111 = 7.
        if (attemptStage == 0 && laneIndex == 0) {
            if (medalMode) {
                lanesMask = 255;
            } else {
                lanesMask = 0;
                for (int i = laneCount; i > 0; --i) {
                    lanesMask <<= 1;
                    lanesMask |= 1;
                }
            }

            // A single player in the championship runs stages 1 and 2, and everyone else runs only
            // stage 2; advanceLane moving past stage 2 ends the event.
            if (medalMode && laneCount <= 1) {
                attemptStage = 1;
            } else {
                attemptStage = 2;
            }

            // Kept so that generateResults can tell how many stages have passed.
            maxAttempt = attemptStage;
        }

        setupScreen((short) 12, 47, 49);
        int top = 0;
        Message title = new Message();
        BitmapFont.selectFont(3);
        title.setTextBox(eventNameTextId(eventIndex), 3, 0, top, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        screen.add(title);
        int bottom = top + title.getHeight();
        Message modeBox = new Message();
        int modeValue = 1;
        // The mode line names the stage in the championship and the kind of game otherwise.
        if (medalMode) {
            switch (attemptStage) {
                case 1:
                    modeBox.setText(96, modeValue, 0, 0);
                    break;
                case 2:
                    modeBox.setText(97, modeValue, 0, 0);
                    break;
            }
        } else if (laneCount > 1) {
            modeBox.setText(111, modeValue, 0, 0);
        } else {
            modeBox.setText(72, modeValue, 0, 0);
        }

        modeBox.setPosition(-1, bottom);
        modeBox.setSpan(0, screenWidth);
        screen.add(modeBox);
        int afterMode = bottom + modeBox.getHeight();
        Message lanes = new Message();
        lanes.setTable(-1, -1, screenWidth, 11, 11);
        Vector laneSlots = new Vector(1);
        Message laneSlot = new Message();
        // Current player's lane and name.
        laneSlot.setSprite((short) 6, laneOrder[laneIndex], 0, 0);
        laneSlots.addElement(laneSlot);
        Vector laneMarks = new Vector(1);
        Message mark = new Message();
        mark.setText(nameTextId(laneIndex, true), 1, 0, 0);
        laneMarks.addElement(mark);
        lanes.addColumn(laneSlots, 0, false);
        lanes.addColumn(laneMarks, 42, true);
        lanes.setSpan(0, screenWidth);
        lanes.setVerticalSpan(afterMode, bottomY);
        screen.add(lanes);
    }

    /**
     * Shows the result of the current player.
     */
    private void showPlayerResult(boolean hold) {
        int top = 0;
        // hold is kept for the standings that follow, and the standings' back key may return here.
        newRoundNext = hold;
        canGoBack = true;
        setupScreen((short) 14, 50, 49);
        Message box = new Message();
        // Three rows: text 100, text 81, and a row with the player's name, lane and result.
        box.setTable(-1, -1, screenWidth, 33, 11);
        Vector choices = new Vector(3);
        Message yes = new Message();
        yes.setText(100, 3, 0, 0);
        choices.addElement(yes);
        Message no = new Message();
        no.setText(81, 3, 0, 0);
        choices.addElement(no);
        Message group = new Message();
        group.setTable(-1, -1, screenWidth, 11, 11);
        Vector groupItems = new Vector(1);
        Message groupItem = new Message();
        groupItem.setSprite((short) 6, laneOrder[laneIndex], 0, -1);
        groupItems.addElement(groupItem);
        Vector groupA = new Vector(1);
        groupA.addElement(nameCell(laneIndex));
        Vector groupB = new Vector(1);
        groupB.addElement(scoreCell(laneIndex));
        group.addColumn(groupA, 0, true);
        group.addColumn(groupItems, -30, true);
        group.addColumn(groupB, 30, true);
        choices.addElement(group);
        box.addColumn(choices, 0, true);
        box.setSpan(0, screenWidth);
        box.setVerticalSpan(top, screenHeight - 11);
        screen.add(box);
        // With hold set, a save handshake starts unless it is suppressed.
        if (hold && !suppressSave) {
            menuRequest = 1;
        }
    }

    /**
     * Shows the standings of the current event.
     */
    private void showStandings(boolean newRound) {
        // A new round clears finalRound.
        if (newRound) {
            finalRound = false;
        }

        int titleImage = 50;
        // Title image 47 marks that back can return to the result screen.
        if (canGoBack && (!finalRound || !medalMode)) {
            titleImage = 47;
        }

        setupScreen((short) 15, titleImage, 49);
        // Saved so that going back from the next screen can restore the mask that buildStandings
        // may trim.
        savedMask = lanesMask;
        int top = 0;
        Message title = new Message();
        title.setTextBox(98, 3, 0, top, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        screen.add(title);
        Message standings = buildStandings(newRound, top + title.getHeight());
        screen.add(standings);
        // After the last player of stage 2, once buildStandings has awarded medals, each player
        // slot is tried against the medal record in index order. recordHolder keeps the last slot
        // that raised it.
        if (newRound && attemptStage == 2 && nextLane(true) == -1) {
            for (int i = 0; i < laneCount; ++i) {
                if (tryPlaceResult(i, true)) {
                    recordHolder = i;
                }
            }
        }

        // In the championship, each standings screen saves unless suppressed.
        if (medalMode && !suppressSave) {
            menuRequest = 1;
        }
    }

    /**
     * Shows the medal counts of the player who set a new medal record.
     */
    private void showMedalRecord() {
        setupScreen((short) 16, 47, 49);
        Message box = new Message();
        box.setTable(-1, -1, screenWidth, 33, 11);
        Vector choices = new Vector(3);
        Message yes = new Message();
        yes.setText(81, 3, 0, 0);
        choices.addElement(yes);
        Message sep = new Message();
        sep.setText(44, 1, 0, 0);
        choices.addElement(sep);
        choices.addElement(sep);
        box.addColumn(choices, 0, false);
        Vector laneRow = new Vector(3);
        laneRow.addElement(sep);
        laneRow.addElement(sep);
        Message laneItem = new Message();
        laneItem.setSprite((short) 6, laneOrder[recordHolder], 0, 0);
        laneRow.addElement(laneItem);
        box.addColumn(laneRow, 0, false);
        Vector valueRow = new Vector(3);
        valueRow.addElement(sep);
        valueRow.addElement(sep);
        Message valueItem = new Message();
        valueItem.setText(nameTextId(recordHolder, true), 1, 0, 0);
        valueRow.addElement(valueItem);
        box.addColumn(valueRow, 42, true);
        // Prints each place the same way as the records screen, 3 bytes per place, into the
        // holder's score text buffer.
        for (int i = 0; i < 3; ++i) {
            Vector digitRow = new Vector(3);
            Message rowLabel = new Message();
            rowLabel.setSprite((short) 39, i, 0, 0);
            digitRow.addElement(sep);
            digitRow.addElement(rowLabel);
            Message digitCell = new Message();
            // Reads as (rankData >> (16 - 8i)) & 0xff, so i = 0 gives first places.
            int digitValue = rankData[recordHolder] >> 16 - (i << 3) & 0xff;
            int digitPos = imageIndexFor(scoreTextId(recordHolder)) + i * 3;
            String text = Integer.toString(digitValue);
            GameCanvas.sharedData[digitPos + text.length()] = 0;
            for (int j = text.length() - 1; j >= 0; --j) {
                GameCanvas.sharedData[digitPos + j] = (byte) text.charAt(j);
            }

            digitCell.setTextData(GameCanvas.sharedData, digitPos, 1, 0, 0);
            digitRow.addElement(digitCell);
            box.addColumn(digitRow, 66 + i * 8, true);
        }

        box.setSpan(0, screenWidth);
        box.setVerticalSpan(0, screenHeight - 11);
        yes.setSpan(0, screenWidth);
        screen.add(box);
    }

    /**
     * Displays the medal table.
     */
    private void showRankings() {
        setupScreen((short) 17, finalRound ? 50 : 47, 49);
        int top = 0;
        Message title = new Message();
        title.setTextBox(99, 3, 0, top, screenWidth, BitmapFont.getFontHeight(3) * 2, true);
        screen.add(title);
        int bottom = top + title.getHeight();
        ++bottom;
        int[] order = sortedOrder();
        Message rankHeader = null;
        // Three medal headers are centred 6 px right of each digit column's start (66 + 8i). The
        // last header's height sets where the grid starts.
        for (int i = 0; i < 3; ++i) {
            rankHeader = new Message();
            rankHeader.setSprite((short) 39, i, -1, -1);
            rankHeader.setPosition(66 + 8 * i + 6 - rankHeader.getWidth() / 2, bottom);
            screen.add(rankHeader);
        }

        int rowsBottom = bottom + rankHeader.getHeight();
        Message grid = new Message();
        int gridPad = 11;
        grid.setTable(6, rowsBottom, screenWidth, gridPad * 2 + 2, gridPad + 1);
        Vector laneItems = new Vector(8);
        // Rows follow sortedOrder. Players are named by their entered names and computers by their
        // lane.
        for (int i = 0; i < 8; ++i) {
            Message laneCell = new Message();
            laneCell.setSprite((short) 6, laneOrder[order[i]], 0, 0);
            laneItems.addElement(laneCell);
        }

        grid.addColumn(laneItems, 0, false);
        Vector markItems = new Vector(8);
        for (int i = 0; i < 8; ++i) {
            int lane = order[i];
            Message markCell = new Message();
            markCell.setText(lane < laneCount ? nameTextId(lane, true) : computerNameTextId(laneOrder[lane]), 1, 0, 0);
            markItems.addElement(markCell);
        }

        grid.addColumn(markItems, 42, true);
        // Each place column writes digits into every slot's score text buffer, 3 bytes per place,
        // over the event scores there; scoreCell writes a score again before showing it.
        for (int i = 0; i < 3; ++i) {
            Vector digitRow = new Vector(8);
            for (int j = 0; j < 8; ++j) {
                int lane = order[j];
                Message digitCell = new Message();
                int digitValue = rankData[lane] >> 16 - (i << 3) & 0xff;
                int digitPos = imageIndexFor(scoreTextId(lane)) + i * 3;
                String text = Integer.toString(digitValue);
                GameCanvas.sharedData[digitPos + text.length()] = 0;
                for (int k = text.length() - 1; k >= 0; --k) {
                    GameCanvas.sharedData[digitPos + k] = (byte) text.charAt(k);
                }

                digitCell.setTextData(GameCanvas.sharedData, digitPos, 1, 0, 0);
                digitRow.addElement(digitCell);
            }

            grid.addColumn(digitRow, 66 + i * 8, true);
        }

        screen.add(grid);
    }

    /**
     * Displays the menu of the two text pages.
     */
    private void showInfoMenu() {
        setupScreen((short) 18, 47, 48);
        int top = 0;
        Message title = new Message();
        title.setText(76, 3, -1, top);
        title.setSpan(0, screenWidth);
        screen.add(title);
        int bottom = top + title.getHeight();
        Vector items = new Vector(2);
        for (int i = 0; i < 2; ++i) {
            Message item = new Message();
            // Entry 0 opens help and entry 1 opens about, as handleKey's case 18 expects.
            item.setText(i == 0 ? 77 : 78, 1, 0, 0);
            items.addElement(item);
        }

        panel = new Message();
        panel.setScrollList(items, 9, -1, 11, screenHeight - bottom - 11, true);
        panel.setVerticalSpan(bottom, screenHeight - 11);
        screen.add(panel);
    }

    /**
     * Displays the help text page.
     */
    private void showHelpPage() {
        setupScreen((short) 19, 47, -1);
        int top = 0;
        // Sets the flag bytes in front of the event description texts before building the help
        // text box.
        setTextFlags(true);
        Message help = new Message();
        help.setTextBox(135, 1, 1, top + 5, screenWidth - 2, screenHeight - top - 11 - 1, true);
        screen.add(help);
    }

    /**
     * Displays the about text page.
     */
    private void showAboutPage() {
        setupScreen((short) 20, 47, -1);
        int top = 0;
        Message about = new Message();
        about.setTextBox(143, 1, 1, top + 5, screenWidth - 2, screenHeight - top - 11 - 4, true);
        screen.add(about);
    }

    /**
     * Starts a new menu screen with its background and both soft key labels.
     */
    private void setupScreen(short id, int titleImage, int footerImage) {
        // Clears held keys so the key that opened this screen does not act on it as well.
        GameCanvas.clearKeyStates();
        // Each show method sets state through here.
        state = id;
        screen = new Message();
        screen.clear();
        // Screen 0 has a white background and screen 1 a single colour; the rest get a top band 44
        // px high, the area below it and a vertical stripe.
        if (id == 0) {
            Message background = new Message();
            background.setColor(255, 255, 255);
            screen.add(background);
        } else if (id == 1) {
            Message background = new Message();
            background.setColor(239, 165, 0);
            screen.add(background);
        } else {
            Message top = new Message();
            top.setRect(0, 0, screenWidth, 44, 239, 165, 0);
            screen.add(top);
            Message middle = new Message();
            middle.setRect(0, 44, screenWidth, screenHeight - 44, 173, 57, 0);
            screen.add(middle);
            Message bottom = new Message();
            bottom.setRect(17, 0, 39, screenHeight, 214, 123, 8);
            screen.add(bottom);
        }

        // The title and footer bars take the image ids given by the caller.
        Message titleBar = new Message();
        titleBar.show(true, titleImage);
        screen.add(titleBar);
        Message footer = new Message();
        footer.show(false, footerImage);
        screen.add(footer);
    }

    /**
     * Builds the standings table; in the medal mode the first three places get medals.
     */
    private Message buildStandings(boolean newRound, int bottom) {
        int[] order = new int[8];
        int[] keys = new int[8];
        // The keys are a copy of results. showStandings calls this while state is 15, so times
        // sort upwards with missing results last.
        for (int i = 7; i >= 0; --i) {
            keys[i] = results[i];
            order[i] = i;
        }

        sortLanes(order, keys);
        Message panelBox = new Message();
        int rowHeight = 11 - 1;
        int listY = screenHeight - bottom - 11 - 2;
        panelBox.setTable(screenWidth / 2, -1, screenWidth, listY, rowHeight);
        panelBox.setVerticalSpan(bottom, screenHeight - 11);
        Vector rankCells = new Vector(8);
        Vector valueCells = new Vector(8);
        Vector labelCells = new Vector(8);
        Vector scoreCells = new Vector(8);
        int rank = 0;
        int tied = 0;
        int placedCount = 0;
        // rank counts distinct results, so ties share a place and the next result takes the next
        // number. Example: 17000, 17000 and 18000 give ranks 0, 0 and 1.
        for (int i = 0; i < 8; ++i) {
            int lane = order[i];
            if (i != 0 && results[order[i]] != results[order[i - 1]]) {
                ++rank;
            }

            // Missing results are left out of the table; they sort last, so the ranks above them
            // are unaffected.
            if (results[lane] == Integer.MIN_VALUE) {
                continue;
            }

            // Once no later player is due, slots from the fifth distinct place down leave the
            // event for the next stage.
            if (rank >= 4 && nextLane(true) == -1) {
                lanesMask &= ~(1 << lane);
            }

            Message rankCell = new Message();
            // Medals go to places 0 to 2 only after the last player of stage 2 in the
            // championship. tied counts medal rows; past three rows, a row still gets a medal only
            // if it ties the last medalled place. Example: ranks 0, 1, 1, 1 give four medals,
            // while ranks 0, 0, 1, 2 give three.
            if (rank >= 0 && rank < 3 && nextLane(true) == -1 && attemptStage == 2 && medalMode && (tied < 3 || rank == placedCount)) {
                // Only a new round awards the medals, so repainting the standings does not award
                // them a second time.
                if (newRound) {
                    addMedal(lane, rank);
                }

                placedCount = rank;
                ++tied;
                rankCell.setSprite((short) 39, rank, 0, 0);
            } else {
                rankCell.setText(placeTextId(rank), 1, 0, 0);
            }

            rankCells.addElement(rankCell);
            Message laneCell = new Message();
            laneCell.setSprite((short) 6, laneOrder[lane], 0, 0);
            valueCells.addElement(laneCell);
            labelCells.addElement(nameCell(lane));
            scoreCells.addElement(scoreCell(lane));
        }

        panelBox.addColumn(labelCells, 0, true);
        panelBox.addColumn(valueCells, -30, true);
        panelBox.addColumn(rankCells, -45, true);
        panelBox.addColumn(scoreCells, 32, true);
        panelBox.setOffset(6);
        return panelBox;
    }

    /**
     * Builds the name cell of one competitor.
     */
    private Message nameCell(int lane) {
        Message row = new Message();
        // Players show their entered name. Computers show the name tied to their lane, so the name
        // follows the lane shuffled to them.
        row.setText(lane < laneCount ? nameTextId(lane, true) : computerNameTextId(laneOrder[lane]), 1, 0, 0);
        return row;
    }

    /**
     * Builds the score cell of one competitor; events 0 and 2 show a time.
     */
    private Message scoreCell(int lane) {
        Message row = new Message();
        int value = results[lane];
        // Events 0 and 2 print a time into the slot's time text 28 + slot; writeTime sets only the
        // digit bytes.
        if (eventIndex == 0 || eventIndex == 2) {
            int imageIndex = timeTextId(lane);
            writeTime(GameCanvas.sharedData, imageIndexFor(imageIndex), value);
            row.setText(imageIndex, 1, 0, 0);
        } else {
            // Other events print the decimal value into score text 19 + slot. Event 3 then appends
            // two fixed bytes and puts the terminator two bytes further on. Example: 57 in event 3
            // writes '5', '7', 32, 109 and 0.
            String text = Integer.toString(value);
            int pos = imageIndexFor(scoreTextId(lane));
            if (eventIndex == 3) {
                GameCanvas.sharedData[pos + text.length() + 2] = 0;
            } else {
                GameCanvas.sharedData[pos + text.length()] = 0;
            }

            for (int i = text.length() - 1; i >= 0; --i) {
                GameCanvas.sharedData[pos + i] = (byte) text.charAt(i);
            }

            if (eventIndex == 3) {
                GameCanvas.sharedData[pos + text.length()] = 32;
                GameCanvas.sharedData[pos + text.length() + 1] = 109;
            }

            row.setText(scoreTextId(lane), 1, 0, 0);
        }

        return row;
    }

    /**
     * Returns the competitor indices sorted by medal score.
     */
    private int[] sortedOrder() {
        int[] order = new int[8];
        int[] keys = new int[8];
        for (int i = 7; i >= 0; --i) {
            // rankKey makes the best weighted medal totals sort first.
            keys[i] = rankKey(rankData[i]);
            order[i] = i;
        }

        sortLanes(order, keys);
        return order;
    }

    /**
     * Sets or clears the prefix bytes of the event description texts.
     */
    private void setTextFlags(boolean on) {
        byte[] data = GameCanvas.sharedData;
        // Sets byte 10 in front of texts 136 to 142. Clearing resets only 137, 139 and 141, so the
        // four texts shown by showEventDescription keep it.
        if (on) {
            data[imageIndexFor(136) - 1] = 10;
            data[imageIndexFor(137) - 1] = 10;
            data[imageIndexFor(138) - 1] = 10;
            data[imageIndexFor(139) - 1] = 10;
            data[imageIndexFor(140) - 1] = 10;
            data[imageIndexFor(141) - 1] = 10;
            data[imageIndexFor(142) - 1] = 10;
        } else {
            data[imageIndexFor(137) - 1] = 0;
            data[imageIndexFor(139) - 1] = 0;
            data[imageIndexFor(141) - 1] = 0;
        }
    }

    /**
     * Writes the digits of a time in milliseconds into a text buffer.
     */
    public static void writeTime(byte[] data, int pos, int millis) {
        // Splits milliseconds into one minute digit (taken mod 10), two second digits and one
        // tenth. Bytes 1 and 4 are not written, so the buffer supplies them. Example: 83450 ms
        // gives '1', '2', '3' and '4' for 1 minute 23.4 seconds.
        int minutes = millis / 60000 % 10;
        int seconds = millis % 60000 / 1000;
        int tenths = millis % 1000 / 100;
        data[pos + 0] = (byte) (48 + minutes);
        data[pos + 2] = (byte) (48 + seconds / 10);
        data[pos + 3] = (byte) (48 + seconds % 10);
        data[pos + 5] = (byte) (48 + tenths);
    }

    /**
     * Stores a competitor's result as the new record if it beats the old one.
     */
    private boolean tryPlaceResult(int lane, boolean medalRecord) {
        short value = -1;
        short valueLow = -1;
        int position = -1;
        boolean ok;
        int width;
        // Medal record: the slot's packed counts need a strictly larger rankKey than the stored
        // ones, and both halves are then stored.
        if (medalRecord) {
            position = imageIndexFor(36);
            int bestKey = rankKey((BitmapFont.readShort(GameCanvas.sharedData, position + 1) << 16) | (BitmapFont.readShort(GameCanvas.sharedData, position + 1 + 2) & 0xffff));
            int packed = rankData[lane];
            ok = rankKey(packed) > bestKey;
            if (ok) {
                value = (short) (packed >>> 16);
                valueLow = (short) (packed & 0xffff);
            }

            width = 5;
        } else {
            switch (eventIndex) {
                case 0:
                    position = imageIndexFor(37);
                    break;
                case 1:
                    position = imageIndexFor(38);
                    break;
                case 2:
                    position = imageIndexFor(39);
                    break;
                case 3:
                    position = imageIndexFor(40);
                    break;
            }

            // Event record: for timed events the stored short is in tens of milliseconds, so the
            // result is compared with it times 10 and stored divided by 10, truncated. Example:
            // 17346 ms beats 1800 and is stored as 1734.
            int stored = BitmapFont.readShort(GameCanvas.sharedData, position + 1) & 0xffff;
            if (eventIndex == 2 || eventIndex == 0) {
                ok = results[lane] < stored * 10 && results[lane] != Integer.MIN_VALUE;
                value = (short) (results[lane] / 10);
            } else {
                // Other events need a strictly higher result, so ties keep the old holder.
                ok = results[lane] > stored;
                value = (short) results[lane];
            }

            width = 3;
        }

        // The block gets the slot's lane, the value, and 10 name bytes after the value field
        // (width 5 or 3).
        if (ok) {
            GameCanvas.sharedData[position] = (byte) laneOrder[lane];
            BitmapFont.writeShort(GameCanvas.sharedData, position + 1, value);
            if (valueLow != -1) {
                BitmapFont.writeShort(GameCanvas.sharedData, position + 1 + 2, valueLow);
            }

            // Computers all copy text 41 as their name; players copy their entered name.
            int textPos = imageIndexFor(41);
            if (lane < laneCount) {
                textPos = imageIndexFor(nameTextId(lane, true));
            }

            for (int i = 0; i < 10; ++i) {
                GameCanvas.sharedData[position + i + width] = GameCanvas.sharedData[textPos + i];
            }
        }

        return ok;
    }

    /**
     * Converts packed medal counts into a comparable key.
     */
    private int rankKey(int packed) {
        // The score is 3 per first place, 2 per second and 1 per third, kept in the top byte, with
        // the packed counts below it as a tie-breaker, so equal scores favour more first places.
        // ((packed >> 7) & 0xfe) is twice the second-place count. Example: 0x00010001 scores 4 for
        // key 0x04010001, beating two second places at 0x04000200.
        return (((packed >> 16) & 0xff) * 3 + ((packed >> 7) & 0xfe) + (packed & 0xff)) << 24 | packed;
    }

    /**
     * Sorts competitor indices by the supplied keys; times sort upwards on the standings screen.
     */
    private void sortLanes(int[] order, int[] keys) {
        // Compares each later position with every earlier one and swaps when the later key should
        // come first, so the order ends sorted. Keys are looked up by slot through order.
        for (int i = order.length - 1; i > 0; --i) {
            for (int j = i - 1; j >= 0; --j) {
                boolean swap;
                // On the standings of a timed event (state 15, events 0 and 2), smaller times come
                // first and missing results go to the end; everywhere else larger keys come first.
                if (state == 15 && (eventIndex == 2 || eventIndex == 0)) {
                    swap = keys[order[i]] < keys[order[j]] && keys[order[i]] != Integer.MIN_VALUE || keys[order[j]] == Integer.MIN_VALUE;
                } else {
                    swap = keys[order[i]] > keys[order[j]];
                }

                if (swap) {
                    int temp = order[i];
                    order[i] = order[j];
                    order[j] = temp;
                }
            }
        }
    }

    /**
     * Gives the computer competitors the lanes no player took, in random order.
     */
    private void shuffleLanes() {
        // The first pass hands the free lanes to the computer slots from the highest down.
        // Example: players on lanes 3 and 5 give slots 2 to 7 the lanes 7, 6, 4, 2, 1 and 0.
        int lane = 7;
        for (int slot = laneCount; slot < 8; ++slot) {
            for (; lane >= 0; --lane) {
                boolean found = false;
                for (int earlier = slot - 1; earlier >= 0; --earlier) {
                    if (laneOrder[earlier] == lane) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    laneOrder[slot] = lane--;
                    break;
                }
            }
        }

        // Then each computer slot swaps with a random computer slot; Math.abs of the remainder
        // keeps pick in 0 to range - 1.
        int range = 8 - laneCount;
        for (int slot = laneCount; slot < 8; ++slot) {
            int pick = Math.abs(this.random.nextInt() % range);
            int temp = laneOrder[slot];
            laneOrder[slot] = laneOrder[laneCount + pick];
            laneOrder[laneCount + pick] = temp;
        }
    }

    /**
     * Adds one medal of the given place to a competitor's packed medal counts.
     */
    private void addMedal(int lane, int place) {
        int packed = rankData[lane];
        // shift is 16, 8 or 0. -16711681 is 0xFF00FFFF, and its arithmetic right shift by 16 -
        // shift lines its zero byte up with the counted byte; for example, place 1 gives
        // 0xFFFF00FF.
        int shift = 16 - (place << 3);
        // Adds one to the byte at the shift and keeps the other two bytes; place 0 touches bits 16
        // to 23 (first place), place 1 bits 8 to 15, place 2 bits 0 to 7.
        rankData[lane] = (packed >> shift & 0xff) + 1 << shift | packed & -16711681 >> 16 - shift;
    }

    /**
     * Clears all medal counts.
     */
    private void clearRanks() {
        for (int i = 0; i < 8; ++i) {
            rankData[i] = 0;
        }
    }

    /**
     * Looks up the offset of a text entry in the shared data; entries above 45 are shifted by language.
     */
    public static int imageIndexFor(int id) {
        // Text ids above 45 come in blocks of 98 per value of language. Changing language
        // changes which block they read from.
        if (id > 45) {
            id += language * 98;
        }

        // The entry is read from the offset table at the start of the shared data. Example: id 50
        // with language 2 reads entry 246.
        return BitmapFont.readShortIndexed(GameCanvas.sharedData, 0, id);
    }

    /**
     * Text id of a place label.
     */
    private int placeTextId(int index) {
        return 5 + index;
    }

    /**
     * Text id of a player's entered name, or of its prompt when flag is false.
     */
    private int nameTextId(int index, boolean entered) {
        if (entered) {
            return 13 + index;
        }
        return 88 + index;
    }

    /**
     * Text id of a competitor's time.
     */
    private int timeTextId(int index) {
        return 28 + index;
    }

    /**
     * Text id of a competitor's score.
     */
    private int scoreTextId(int index) {
        return 19 + index;
    }

    /**
     * Text id of a computer competitor's name.
     */
    private int computerNameTextId(int index) {
        return 55 + index;
    }

    /**
     * Text id of an event name; id 66 is skipped.
     */
    private int eventNameTextId(int index) {
        // Maps 0, 1, 2 and 3 to 64, 65, 67 and 68, the labels used on the records screen.
        if (index > 1) {
            ++index;
        }

        return 64 + index;
    }

    /**
     * Generates the computer competitors' results for the current event.
     */
    private void generateComputerResults() {
        // Each event passes a base added per stage passed, a centre and a spread. Timed events
        // have a negative base, so later stages give faster times. Example: event 0 in its
        // starting stage draws 23000 ms plus a remainder in -2999 to 2999.
        switch (eventIndex) {
            case 0:
                generateResults(-2000, 23000, 3000);
                break;
            case 1:
                generateResults(7, 11, 6);
                break;
            case 2:
                generateResults(-6000, 63000, 7000);
                break;
            case 3:
                generateResults(20, 20, 20);
                break;
        }
    }

    /**
     * Fills random results for the computer competitors still in the event.
     */
    private void generateResults(int base, int spread, int variance) {
        // True when no active slot lies below the current player, that is, for the first player of
        // a round, and then every other result is cleared. Example: with mask 0b111 and laneIndex
        // 0 the results are cleared; with laneIndex 1, 0b110 differs and nothing is cleared.
        if (lanesMask >>> laneIndex << laneIndex == lanesMask) {
            for (int i = 0; i < 8; ++i) {
                if (i != laneIndex) {
                    results[i] = Integer.MIN_VALUE;
                }
            }
        }

        // A variance of 0 would make the remainder below divide by zero.
        if (variance == 0) {
            variance = 1;
        }

        // Counts active slots over all eight bits (bitCount) and over the players' bits only
        // (placedCount).
        int mask = lanesMask;
        int placedCount = 0;
        int bitCount = 0;
        int bits = 0;
        while (bits < 8) {
            bitCount += mask & 1;
            mask >>>= 1;
            ++bits;
            if (bits == laneCount) {
                placedCount = bitCount;
            }
        }

        int remaining;
        // Spreads the computers over the players' turns: after player slot laneIndex, the
        // computers due are that slot's share of all active slots minus the players so far.
        // Example: with mask 255 and 2 players, slot 0 gives 8/2 - 1 = 3, and slot 1 gives 16/2 -
        // 2 = 6, of which the 3 already drawn are skipped.
        if (laneIndex != -1) {
            remaining = (laneIndex + 1) * bitCount / placedCount - (laneIndex + 1);
        } else {
            // With no player left, every active computer is due.
            remaining = bitCount;
        }

        for (int i = 0; i < 8; ++i) {
            if (remaining <= 0) {
                break;
            }

            // Slots that have left the event lose their result.
            if ((lanesMask >> i & 1) == 0) {
                results[i] = Integer.MIN_VALUE;
                continue;
            }

            // Only computers without a result get one, so earlier draws in the round stay.
            if (results[i] == Integer.MIN_VALUE && i >= laneCount) {
                int laneSpread = spread;
                int laneVariance = variance;
                // The computer on lane 0 gets half the variance, and its centre moves that far
                // toward the better side. Example: event 0 gives it centre 21500 and spread 1500.
                if (laneOrder[i] == 0) {
                    laneVariance >>= 1;
                    if (eventIndex == 0 || eventIndex == 2) {
                        laneSpread -= laneVariance;
                    } else {
                        laneSpread += laneVariance;
                    }
                }

                // The remainder of nextInt lies between -(variance - 1) and variance - 1, and a
                // negative total is clamped to 0.
                int value = base * (attemptStage - maxAttempt) + laneSpread + random.nextInt() % laneVariance;
                if (value < 0) {
                    value = 0;
                }

                results[i] = value;
                --remaining;
            }
        }
    }

    /**
     * Clears the results of the competitors still in the event.
     */
    private void clearPlaced() {
        // Only slots still in the event are cleared, so they get new results.
        for (int i = 0; i < 8; ++i) {
            if ((lanesMask >> i & 1) != 0) {
                results[i] = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Advances to the next player or the next attempt stage.
     */
    private void advanceLane(boolean forward) {
        // When no later player is active, play wraps to the first active player from the start (or
        // from the end going back) and the stage moves by one; leaving the range 0 to 3 either way
        // clamps it to 3. Example: 2 players, mask 0b11, laneIndex 1 and stage 2 forward give
        // laneIndex 0 and stage 3.
        boolean hadLane = laneIndex != -1;
        laneIndex = nextLane(forward);
        if (laneIndex == -1) {
            // A laneIndex of -1 stays -1, since there is no player to wrap from.
            if (hadLane) {
                laneIndex = findLane(forward);
            }

            attemptStage += forward ? 1 : -1;
            if (attemptStage == -1 || attemptStage > 3) {
                attemptStage = 3;
            }
        }
    }

    /**
     * Finds the next active player in the chosen direction.
     */
    private int nextLane(boolean forward) {
        // Only player slots below laneCount are searched.
        if (laneIndex == -1) {
            return -1;
        }

        if (forward) {
            for (int i = laneIndex + 1; i < laneCount; ++i) {
                if ((lanesMask >>> i & 1) != 0) {
                    return i;
                }
            }

            return -1;
        }

        for (int i = laneIndex - 1; i >= 0; --i) {
            if ((lanesMask >>> i & 1) != 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the first active player from either end.
     */
    private int findLane(boolean forward) {
        int found = -1;
        int i;
        // Gives -1 when no player bit is set.
        if (forward) {
            for (i = 0; i < laneCount; ++i) {
                if ((lanesMask >>> i & 1) != 0) {
                    found = i;
                    break;
                }
            }

            if (i == laneCount) {
                return -1;
            }

            return found;
        }

        for (i = laneCount - 1; i >= 0; --i) {
            if ((lanesMask >>> i & 1) != 0) {
                found = i;
                break;
            }
        }

        if (i < 0) {
            return -1;
        }

        return found;
    }

    /**
     * Returns the next or previous event of the medal mode, or -1.
     */
    private int findNextEvent(boolean forward) {
        // Only the championship has a next event, and steps stay within 0 to 3.
        if (eventIndex == -1 || !medalMode) {
            return -1;
        }

        int next = forward ? eventIndex + 1 : eventIndex - 1;
        if (next >= 0 && next < 4) {
            return next;
        }

        return -1;
    }

    /**
     * Drops all cached images.
     */
    public static void clearImages() {
        // The old array is dropped before System.gc, so its images can be collected before the new
        // empty cache is created.
        images = null;
        System.gc();
        images = new Image[67];
    }

    /**
     * Releases the menu screens and the cached images.
     */
    private void releaseScreens() {
        // Called before an event starts; every screen shown afterwards is rebuilt from scratch by
        // setupScreen.
        screen = null;
        panel = null;
        Message.release();
        clearImages();
    }

    /**
     * Creates a sprite for the requested image id.
     */
    public static AnimatedSprite loadSprite(short id) {
        // Pairs each sprite id with its resource and two size values passed to AnimatedSprite, and
        // caches the image under the same id. Other ids give null.
        switch (id) {
            case 3:
                return new AnimatedSprite(loadImage(id, "/M35.png"), 90, 26);
            case 4:
                return new AnimatedSprite(loadImage(id, "/M2.png"), 59, 37);
            case 6:
                return new AnimatedSprite(loadImage(id, "/M16.png"), 16, 10);
            case 9:
                return new AnimatedSprite(loadImage(id, "/O2.png"), 10, 15);
            case 11:
                return new AnimatedSprite(loadImage(id, "/O1.png"), 16, 28);
            case 12:
                return new AnimatedSprite(loadImage(id, "/O10.png"), 9, 12);
            case 15:
                return new AnimatedSprite(loadImage(id, "/O12.png"), 7, 27);
            case 16:
                return new AnimatedSprite(loadImage(id, "/S1.png"), 29, 33);
            case 17:
                return new AnimatedSprite(loadImage(id, "/O14.png"), 9, 8);
            case 19:
                return new AnimatedSprite(loadImage(id, "/O29.png"), 19, 16);
            case 20:
                return new AnimatedSprite(loadImage(id, "/O3.png"), 13, 27);
            case 21:
                return new AnimatedSprite(loadImage(id, "/S3.png"), 55, 26);
            case 22:
                return new AnimatedSprite(loadImage(id, "/P7.png"), 17, 17);
            case 23:
                return new AnimatedSprite(loadImage(id, "/O30.png"), 70, 11);
            case 24:
                return new AnimatedSprite(loadImage(id, "/S2.png"), 36, 40);
            case 25:
                return new AnimatedSprite(loadImage(id, "/O19.png"), 13, 15);
            case 26:
                return new AnimatedSprite(loadImage(id, "/O20.png"), 7, 3);
            case 30:
                return new AnimatedSprite(loadImage(id, "/S4.png"), 29, 38);
            case 31:
                return new AnimatedSprite(loadImage(id, "/S5.png"), 31, 12);
            case 33:
                return new AnimatedSprite(loadImage(id, "/O37.png"), 31, 2);
            case 34:
                return new AnimatedSprite(loadImage(id, "/P8.png"), 21, 20);
            case 36:
                return new AnimatedSprite(loadImage(id, "/O36.png"), 6, 6);
            case 38:
                return new AnimatedSprite(loadImage(id, "/M29.png"), 7, 7);
            case 39:
                return new AnimatedSprite(loadImage(id, "/M30.png"), 6, 13);
            case 46:
                return new AnimatedSprite(loadImage(id, "/O40.png"), 5, 10);
            case 47:
                return new AnimatedSprite(loadImage(id, "/O41.png"), 12, 12);
            case 48:
                return new AnimatedSprite(loadImage(id, "/O42.png"), 9, 8);
            case 49:
                return new AnimatedSprite(loadImage(id, "/O34.png"), 10, 10);
            case 50:
                return new AnimatedSprite(loadImage(id, "/O35.png"), 10, 11);
            case 51:
                return new AnimatedSprite(loadImage(id, "/P10.png"), 11, 5);
            default:
                return null;
        }
    }

    /**
     * Loads an image on demand and keeps it in the cache.
     */
    public static Image loadImage(short id, String path) {
        // A failed load leaves the slot null, so null is returned and the next call tries again.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage(path);
            } catch (IOException unusedEx) {
            }
        }

        return images[id];
    }

    /**
     * Fills the save buffer with the records and, unless settingsOnly, the game progress; writes it to the record store if store is set.
     */
    private void saveGame(boolean store, boolean settingsOnly) {
        // Buffer layout: language, 15 bytes of the medal record, and 13 bytes of each event
        // record interleaved byte by byte. Then comes the progress unless settingsOnly is set.
        bufferPos = 0;
        // language is written as four bytes.
        writeSavedInt(language);
        for (int i = 0; i < 15; ++i) {
            saveBuffer[bufferPos++] = GameCanvas.sharedData[imageIndexFor(36) + i];
        }

        for (int i = 0; i < 13; ++i) {
            saveBuffer[bufferPos++] = GameCanvas.sharedData[imageIndexFor(37) + i];
            saveBuffer[bufferPos++] = GameCanvas.sharedData[imageIndexFor(38) + i];
            saveBuffer[bufferPos++] = GameCanvas.sharedData[imageIndexFor(39) + i];
            saveBuffer[bufferPos++] = GameCanvas.sharedData[imageIndexFor(40) + i];
        }

        // Progress part. With four players the buffer is exactly full: 71 bytes of settings and
        // records, then 2 + 4 + 96 + 12 + 40 + 12 + 1 = 167, for 238 in all. With settingsOnly,
        // the bytes after the records keep whatever the buffer held before.
        if (!settingsOnly) {
            saveBuffer[bufferPos++] = (byte) (canGoBack ? 1 : 0);
            saveBuffer[bufferPos++] = (byte) (soundEnabled ? 1 : 0);
            writeSavedInt(state);
            for (int i = 0; i < 8; ++i) {
                writeSavedInt(laneOrder[i]);
                writeSavedInt(results[i]);
                writeSavedInt(rankData[i]);
            }

            writeSavedInt(lanesMask);
            writeSavedInt(savedMask);
            writeSavedInt(laneCount);
            // Only the current players' names are written, 10 bytes each, taken 11 bytes apart
            // from the start of text 13.
            for (int i = 0; i < laneCount; ++i) {
                for (int j = 0; j < 10; ++j) {
                    saveBuffer[bufferPos++] = GameCanvas.sharedData[imageIndexFor(13) + 11 * i + j];
                }
            }

            writeSavedInt(laneIndex);
            writeSavedInt(eventIndex);
            writeSavedInt(attemptStage);
            saveBuffer[bufferPos++] = (byte) (awaitingAnswer ? 1 : 0);
        }

        // The store is deleted and recreated, so its single record gets id 1, which loadGame
        // reads. Exceptions here are caught and ignored.
        if (store) {
            try {
                RecordStore.deleteRecordStore("TrackAndField");
            } catch (RecordStoreNotFoundException unusedEx) {
            } catch (Exception unusedEx) {
            }

            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("TrackAndField", true);
                // All 238 bytes are written, whatever bufferPos reached.
                recordStore.addRecord(saveBuffer, 0, 238);
            } catch (RecordStoreFullException unusedEx) {
            } catch (RecordStoreException unusedEx) {
            } catch (Exception unusedEx) {
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (RecordStoreException unusedEx) {
                } catch (Exception unusedEx) {
                }
            }
        }
    }

    /**
     * Writes a 32-bit integer to the save buffer, low byte first.
     */
    private void writeSavedInt(int value) {
        // Example: 0x01020304 is written as 4, 3, 2 and 1.
        saveBuffer[bufferPos++] = (byte) (value & 0xff);
        saveBuffer[bufferPos++] = (byte) (value >> 8 & 0xff);
        saveBuffer[bufferPos++] = (byte) (value >> 16 & 0xff);
        saveBuffer[bufferPos++] = (byte) (value >> 24 & 0xff);
    }

    /**
     * Restores the state from the save buffer, first reading the buffer from the record store if fromStore is set.
     */
    private boolean loadGame(boolean fromStore) {
        // Reads record 1 into saveBuffer. A missing store returns false with nothing changed; a
        // full store is ignored, and any other failure deletes the store, after which the buffer
        // is parsed as it stands.
        if (fromStore) {
            RecordStore recordStore = null;
            try {
                try {
                    recordStore = RecordStore.openRecordStore("TrackAndField", false);
                    recordStore.getRecord(1, saveBuffer, 0);
                } finally {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
            } catch (RecordStoreNotFoundException unusedEx) {
                return false;
            } catch (RecordStoreFullException unusedEx) {
            } catch (Exception unusedEx) {
                try {
                    RecordStore.deleteRecordStore("TrackAndField");
                } catch (RecordStoreException unusedEx2) {
                }
            }
        }

        // Parses in exactly saveGame's order, so any change to one must be made to the other.
        bufferPos = 0;
        language = (short) readSavedInt();
        for (int i = 0; i < 15; ++i) {
            GameCanvas.sharedData[imageIndexFor(36) + i] = saveBuffer[bufferPos++];
        }

        for (int i = 0; i < 13; ++i) {
            GameCanvas.sharedData[imageIndexFor(37) + i] = saveBuffer[bufferPos++];
            GameCanvas.sharedData[imageIndexFor(38) + i] = saveBuffer[bufferPos++];
            GameCanvas.sharedData[imageIndexFor(39) + i] = saveBuffer[bufferPos++];
            GameCanvas.sharedData[imageIndexFor(40) + i] = saveBuffer[bufferPos++];
        }

        // After a settingsOnly save, these bytes hold the progress of an earlier fill.
        canGoBack = saveBuffer[bufferPos++] == 1;
        soundEnabled = saveBuffer[bufferPos++] == 1;
        state = (short) readSavedInt();
        for (int i = 0; i < 8; ++i) {
            laneOrder[i] = readSavedInt();
            results[i] = readSavedInt();
            rankData[i] = readSavedInt();
        }

        lanesMask = readSavedInt();
        savedMask = readSavedInt();
        laneCount = readSavedInt();
        // laneCount from the buffer decides how many names are read back.
        for (int i = 0; i < laneCount; ++i) {
            for (int j = 0; j < 10; ++j) {
                GameCanvas.sharedData[imageIndexFor(13) + 11 * i + j] = saveBuffer[bufferPos++];
            }
        }

        laneIndex = readSavedInt();
        eventIndex = readSavedInt();
        attemptStage = readSavedInt();
        awaitingAnswer = saveBuffer[bufferPos++] == 1;
        return true;
    }

    /**
     * Reads a 32-bit integer from the save buffer, low byte first.
     */
    private int readSavedInt() {
        // Rebuilds the value from four bytes, low byte first in the buffer. Example: bytes 4, 3, 2
        // and 1 give 0x01020304, and four 255 bytes give -1.
        int value = ((saveBuffer[bufferPos + 3] & 0xff) << 8 | saveBuffer[bufferPos + 2] & 0xff) << 8 | saveBuffer[bufferPos + 1] & 0xff;
        value = value << 8 | saveBuffer[bufferPos] & 0xff;
        bufferPos += 4;
        return value;
    }

    /**
     * Builds a screen with a title and the scrolling text of the given id.
     */
    public static Message buildPauseMenu(int index) {
        // Relies on the screen sizes stored by init.
        Message menu = new Message();
        menu.clear();
        Message titleBar = new Message();
        titleBar.setColor(153, 17, 0);
        menu.add(titleBar);
        Message label = new Message();
        label.setText(121, 3, -1, 0);
        label.setSpan(0, TrackAndFieldScreen.screenWidth);
        menu.add(label);
        Message content = new Message();
        // Text index scrolls below the title line, 2 px in from the left and stopping 10 px short
        // of the bottom.
        content.setScrollText(index, 1, 2, BitmapFont.getFontHeight(3), TrackAndFieldScreen.screenWidth - 4, TrackAndFieldScreen.screenHeight - BitmapFont.getFontHeight(3) - 10, true, true);
        menu.add(content);
        return menu;
    }

    /**
     * Builds a screen with a coloured bar and a single centred text.
     */
    public static Message buildTitleMenu() {
        Message menu = new Message();
        menu.clear();
        Message titleBar = new Message();
        // The bar is one font-3 line high and sits in the screen-high span together with text 122.
        titleBar.setRect(0, 0, TrackAndFieldScreen.screenWidth, BitmapFont.getFontHeight(3), 153, 17, 0);
        titleBar.setVerticalSpan(0, TrackAndFieldScreen.screenHeight);
        menu.add(titleBar);
        Message label = new Message();
        BitmapFont.selectFont(3);
        label.setText(122, 3, -1, -1);
        label.setSpan(0, TrackAndFieldScreen.screenWidth);
        label.setVerticalSpan(0, TrackAndFieldScreen.screenHeight);
        menu.add(label);
        return menu;
    }

    /**
     * Returns the lane of the current player.
     */
    public static int currentLane() {
        // Needs a valid laneIndex; it is -1 when no player is active.
        return laneOrder[laneIndex];
    }

    /**
     * Plays a sound if sound is enabled.
     */
    public static void playSound(int sound) {
        // Checks SoundPlayer.enabled, which the sound switch changes through enable and disable.
        if (SoundPlayer.enabled) {
            SoundPlayer.play(sound, 0);
        }
    }
}
