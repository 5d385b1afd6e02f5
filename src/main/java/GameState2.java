/**
 * Shared static state that any class can read and change directly, with nothing here enforcing
 * order. frameIndexTable and frameDelayTable each have nine rows whose lengths match row for row,
 * with rows 0, 2 and 5 empty; stageFlags also has nine entries. SoundPlayer.playSound sets
 * soundStopFlag when asked to loop with -1, and SoundPlayer.stopSound clears it. Fields such as
 * pendingAction, selectedIndex, currentSound, lastSoundId and the three key states start at -1,
 * and the rest start at Java's defaults unless set here.
 */
public final class GameState2
{
    public static boolean soundStopFlag = false;
    public static byte stageIndex = 0;
    public static byte subStageIndex = 0;
    public static byte[] stageFlags = new byte[9];

    public static int[][] frameIndexTable = new int[][]{
            new int[0],
            new int[]{15, 14, 20, 13},
            new int[0],
            new int[]{16, 17, 18, 19, 21},
            new int[]{11, 12},
            new int[0],
            new int[]{22, 23},
            new int[]{29, 28},
            new int[]{29, 28}};

    public static byte[][] frameDelayTable = new byte[][]{
            new byte[0],
            new byte[]{22, 30, 23, 26},
            new byte[0],
            new byte[]{30, 30, 30, 30, 30},
            new byte[]{29, 29},
            new byte[0],
            new byte[]{23, 23},
            new byte[]{22, 22},
            new byte[]{26, 26}};

    public static byte screenId;
    public static int canvasWidth;
    public static int tickCount;
    public static int maxCount;
    public static int currentLevel;
    public static byte pendingAction = -1;
    public static byte[][] mapData;
    public static int[] iconIds = new int[]{26, 11, 7, 27};
    public static byte[][][] levelData;
    public static int score;
    public static int lives;
    public static ControlSprite menuScene;
    public static ControlSprite gameScene;
    public static short cursorX;
    public static short cursorY;
    public static boolean paused = false;
    public static short scrollX;
    public static short scrollY;
    public static byte lastSoundId = -1;
    public static boolean soundEnabled;

    public static int elapsedTime;
    public static int selectedIndex = -1;
    public static int delayTimer;
    public static int startTime;
    public static int sceneLeftKey;
    public static int sceneRightKey;
    public static boolean gameOver;
    public static int currentSound = -1;
    public static short bonusX;
    public static short bonusY;
    public static boolean resumePending = false;
    public static int resumeMenu;
    public static int columnCount;
    public static boolean needsRedraw;
    public static boolean menuOpen;
    public static int menuIndex;
    public static Rect clipArea;

    public static int keyStateA = -1;
    public static int keyStateB = -1;
    public static int keyStateC = -1;
    public static int spawnCount;

    /**
     * Rows of the pause list (slot 46): resume, volume, help, quit. Filled by CMIDlet once the
     * texts are loaded.
     */
    public static byte[][] pauseItems;
    // Font of the verdict text in steps 48-50 of slot 4.
    public static byte resultStyle = 0;
    public static int resultIndex;
}
