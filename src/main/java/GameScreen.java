/*
 * Runs the whole game on one canvas as a numbered state machine: loading, main and mission menus,
 * briefings, the race with its mission-complete and game-over banners, a continue prompt, the
 * ending, and the credits, buy and help texts. The run loop calls applyState to enter any state
 * requested through nextState, then waitForTick to hold a steady tick, then repaint. paint draws
 * the current state and, for the race states when not paused, calls updateGame first. Key handlers
 * keep a bit set of held directions in keyState and, per state, move selections, page text or
 * request the next state. Settings, unlocked missions and the continue point are mirrored between
 * saveData and record 1 of the "WolfXDemo" record store. A Loader thread, started by the first
 * paint in the loading state, loads the resources and sets its step to 0 to move on to the main
 * menu.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The main canvas of the game.
 * It manages the menus, the briefings and the race itself.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * The owning MIDlet: the run loop calls its destroyApp on quit, the Buy choice calls its
	 * platformRequest, and off-track crashes vibrate its display.
	 */
	public WXMidlet midlet;

	/**
	 * Set by the constructor to the newest instance; static code such as loadImage and playerDied
	 * reaches the canvas through it.
	 */
	public static GameScreen instance;

	/**
	 * Created and started on its own thread by paint the first time state 10 is drawn; its step
	 * and progress fields drive the splash screen.
	 */
	public Loader loader;

	/** The system time at the end of the previous frame. */
	public static long lastFrameTime = 0;

	/** The system time at the start of the current frame. */
	public static long now = 0;

	/** The minimum time between ticks (game loop cycles). */
	public static long tickPeriod = 50;

	/** Time carried over from the previous frame. */
	public static long tickOverflow = 0;

	/** The pressed keys, as a bit set. */
	public static int keyState = 0;
	/**
	 * The time of the last left or right steering press; handleRaceInput clears Camera.leaning
	 * once more than 100 ms pass without one.
	 */
	public static long lastKeyTime = 0;

	/** Set when little time is left, to make the timer blink. */
	public static boolean timeRunningOut = false;
	/**
	 * Set when a timed mission's clock hits zero, which makes drawHud show 0; applyState clears it
	 * when a race starts.
	 */
	public static boolean timeOver = false;
	/**
	 * The time of the last bonus step counted on the mission-complete screen; paint counts at most
	 * one step per 250 ms.
	 */
	public static long lastBonusTime = 0;

	/** The splash screen of the game. */
	public static Image splash;

	/** The system-time based pseudorandom number generator. */
	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * The screen size, read once by Loader; refX and refY are its center, and most layout is
	 * computed from these four values.
	 */
	public static int refWidth;
	public static int refX;
	public static int refHeight;
	public static int refY;
	/**
	 * The translation paint applies after resetting the Graphics origin, to center the reference
	 * area in the canvas.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;

	/**
	 * Transition kind: 0 none, 2 closing toward the center, 3 leftward, 4 rightward, 5 upward, 6
	 * downward. While it is nonzero, paint draws only the transition.
	 */
	public int trState = 0;
	/**
	 * Set by drawTransition once the bands reach their end; the next paint then clears trState.
	 */
	public boolean trDone = false;
	/**
	 * Position of the next band to fill; trW and trH are the band size, which is also the step per
	 * frame.
	 */
	public int trX;
	public int trY;
	public int trW;
	public int trH;

	/** The tracks available for playback. */
	public String[] musicFiles = {
			"/mainscreen.mid",
			"/racestart.mid",
			"/startmission.mid"
		};

	/** Is the music enabled? */
	public static boolean musicEnabled = true;
	/** The currently selected music. */
	public static int currentMusic = -1;

	/** The player that is playing the track. */
	public static Player player;

	public static long stateStartTime;

	/** The time spent while the game is paused. */
	public static long pausedTime;

	/** The bitmap font. */
	public static Image fontImage;

	/**
	 * Pixels from one bitmap-font glyph to the next, which is charWidth plus one column of
	 * spacing; halfCharWidth is half of it and is used to center text.
	 */
	public static int charAdvance = 6;
	public static int halfCharWidth = 3;
	/**
	 * Line pitch for paging the text bubble: scrollUp and scrollDown move by whole multiples of
	 * it.
	 */
	public static int scrollStep = 9;
	public static int charHeight = 7;
	public static int charWidth = 5;

	/** The X offset of each character in the bitmap font. */
	public static int[] glyphOffsets = new int[256];

	/**
	 * The main menu labels, rebuilt by buildMenu. selectChoice compares entries by reference with
	 * the LABEL_ strings, so only those exact String objects may be stored here.
	 */
	public Vector choices = new Vector();

	/**
	 * Index of the selected entry in choices.
	 */
	public int choice = 0;

	/**
	 * Vertical pixel offset of the menu lines; paint moves it back to 0 after each move of the
	 * selection.
	 */
	public int choiceOffset = 0;

	/**
	 * Direction and speed of that animation. -1 and 1 move 2 px per frame after a single step, -2
	 * and 2 move fontHeight per frame after wrapping around, and 0 means the menu is at rest.
	 */
	public int choiceMove = 0;

	/**
	 * The menu logo; Loader scales it to 64 px high when it is more than 20 px wider than the
	 * screen.
	 */
	public Image background;

	/**
	 * Every two-element text table here is indexed by language, 0 for English and 1 for Spanish.
	 */
	public static final String[] LABEL_CONTINUE = {"Continue", "Continuar"};
	public static final String[] LABEL_NEW_GAME = {"New game", "Nueva partida"};
	public static final String[] LABEL_AUDIO_ON = {"Audio: on", "Sonido: si"};
	public static final String[] LABEL_AUDIO_OFF = {"Audio: off", "Sonido: no"};
	public static final String[] LABEL_LANGUAGE = {"Language: english", "Idioma: espa\u00f1ol"};
	public static final String[] LABEL_BUY = {"Buy game", "Comprar juego"};
	public static final String[] LABEL_CREDITS = {"Credits", "Cr\u00e9ditos"};
	public static final String[] LABEL_HELP = {"Help", "Ayuda"};
	public static final String[] LABEL_EXIT = {"Exit", "Salir"};

	/** The height of the current font. */
	public static int fontHeight;

	/** Set when the main menu must be rebuilt. */
	public static boolean menuDirty;

	/**
	 * The two halves of the game-over banner, which slide in from opposite sides.
	 */
	public static final String[] TEXT_GAME = {"GAME", "GAME"};
	public static final String[] TEXT_OVER = {"OVER", "OVER"};
	public static final String[] TEXT_MISSION = {"MISSION", "\u00a1MISI\u00d3N"};
	public static final String[] TEXT_COMPLETED = {"COMPLETED!", "SUPERADA!"};
	public static final String[] TEXT_PAUSED = {"PAUSED", "EN PAUSA"};
	public static final String[] TEXT_CONTINUE_QUESTION = {"Continue?", "\u00bfContinuar?"};
	public static final String[] TEXT_PAY = {"They'll pay for this!", "\u00a1Lo paga\u0155an caro!"};
	public static final String[] TEXT_LATER = {"Later", "M\u00e1s tarde"};
	public static final String[] TEXT_MISSIONS = {"MISSIONS", "MISIONES"};
	/**
	 * Text of the credits screen, state 8, which applyState puts into bubble2.
	 */
	public static final String[] TEXT_CREDITS = {
		"Wolfram X\n" +
		" \n" +
		"Development:\n" +
		"Alex Doe\n" +
		" \n" +
		"Script:\n" +
		"Maria Doe and Alex Doe\n" +
		" \n" +
		"Quality:\n" +
		"Testhouse\n" +
		" \n" +
		"Translation: Sam and Kim Poe\n" +
		" \n" +
		"Copyright Studio.example 2007\n" +
		"All rights reserved.",
		"Wolfram X\n" +
		" \n" +
		"Desarrollo:\n" +
		"Alex Doe\n" +
		" \n" +
		"Gui\u00f3n:\n" +
		"Maria Doe y Alex Doe\n" +
		" \n" +
		"Calidad:\n" +
		"Testhouse\n" +
		" \n" +
		"Traducci\u00f3n: Sam y Kim Poe\n" +
		" \n" +
		"Copyright Studio.example 2007\n" +
		"Todos los derechos reservados."};
	/**
	 * Shown in state 9. selectChoice enters that state when platformRequest throws, and
	 * completeMission enters it once the mission index reaches 2.
	 */
	public static final String[] TEXT_BUY = {
		"Buy the full version in studio.example or from the main menu.\n" +
		"\n" +
		"12 missions full of action await you!",
		"Compra la versi\u00f3n completa en studio.example o desde el men\u00fa principal.\n" +
		"\n" +
		"\u00a1Te esperan 12 misiones cargadas de acci\u00f3n! "
	};
	/**
	 * Shown in state 12, entered from the Help entry.
	 */
	public static final String[] TEXT_HELP = {
		"Achieve the challenges in each mission to get to the next one.\n" +
		"\n" +
		"Keys\n" +
		"Accelerate: Up, 2\n" +
		"Brake: Down, 8\n" +
		"Right: Right, 6\n" +
		"Left: Left, 4\n" +
		"Fire: Central button, 5 ",
		"Supera los retos de cada misi\u00f3n para pasar a la siguiente.\n" +
		"\n" +
		"Controles\n" +
		"Acelerar: Arriba, 2\n" +
		"Frenar: Abajo, 8\n" +
		"Derecha: Derecha, 6\n" +
		"Izquierda: Izquierda, 4\n" +
		"Disparar: Bot\u00f3n central, 5 "
	};

	/** The titles shown in the mission menu. */
	public String[] menuTitles = new String[2];
	/** The two tile colors of each mission's briefing background. */
	public int[][] missionColors = new int[2][2];
	/**
	 * Index of the chosen mission. It selects the briefing colors, the save flag and the titles,
	 * and completeMission advances it.
	 */
	public int selectedMission = 0;

	/** The Y coordinate of the menu area in the mission menu. */
	public int menuY = 16;
	/**
	 * Positions of the two "mission completed" words. initMissionComplete puts them at opposite
	 * edges, one just above and one just below a row, and drawOverlay moves each 5 px per frame
	 * toward refX.
	 */
	public int[] missionTextX = new int[2];
	public int[] missionTextY = new int[2];
	/**
	 * lastFrameTime when the words met in the center, or -1 before that; 30000 ms later
	 * drawOverlay calls completeMission.
	 */
	public long completeTime = -1;
	/**
	 * Same as missionTextX and missionTextY, for the game-over banner.
	 */
	public int[] gameOverX = new int[2];
	public int[] gameOverY = new int[2];
	/**
	 * lastFrameTime when the game-over words met, or -1; 30000 ms later drawOverlay moves to the
	 * continue screen.
	 */
	public long gameOverTime = -1;
	/**
	 * The reason shown on the continue screen, set by playerDied or by the failure checks in
	 * updateGame.
	 */
	public static String failReason;

	/** Should the player continue, rather than quit? */
	public boolean continueChosen = true;

	/** Explosions. */
	public static Sprite[] explosions = new Sprite[5];
	/**
	 * Effects drawn by drawOverlay in insertion order; each is removed once its sprite is hidden
	 * or its frame passes the last one.
	 */
	public static Vector effects = new Vector(16);

	/** The rain particles of the ending screen. */
	public int[] dropX = new int[50];
	/**
	 * dropY, dropSize, dropLength, dropColor and dropFade are parallel to dropX, one slot per
	 * particle; updateRain respawns a slot when its drop leaves the top or fades to black.
	 */
	public int[] dropY = new int[50];
	public int[] dropSize = new int[50];
	public int[] dropLength = new int[50];
	public int[] dropColor = new int[50];
	public int[] dropFade = new int[50];

	/** Vertical offsets of the waving congratulation letters. */
	public static int[] waveOffsets = {
			-5, -5, -5, -5, -4, -4, -4, -3, -3, -2,
			0, 2, 3, 3, 4, 4, 4, 5, 5, 5,
			5, 4, 4, 4, 3, 3, 2, 0, -2, -3,
			-3, -4, -4, -4
		};
	/**
	 * Advanced once per ending frame. Together with each letter's index it picks that letter's
	 * entry in waveOffsets, so the wave runs along the word.
	 */
	public int waveTick = 0;

	/** The saved game record. */
	public byte[] saveData;

	/** The current level configuration. */
	public GameConfig level;

	/** The steering ratio, in percent. */
	public int steerRatio = 12;

	/** How far above the bottom of the screen the bike stands. */
	public int groundMargin = 5;
	/**
	 * Scratch channel values written by darken and brighten.
	 */
	public static int channelR;
	public static int channelG;
	public static int channelB;

	/**
	 * The player's car. initGame creates it, and shutdown also uses it as the lock object it
	 * notifies on.
	 */
	public Camera camera;

	/**
	 * GameConfig.progress from the previous race tick; a lower value now counts a lap.
	 */
	public int lastProgress = 0;

	/**
	 * The mission clock. It is set from GameConfig.timeLimit at race start, lowered by 10 on each
	 * unpaused tick and shown divided by 1000; updateGame tests it with == 0.
	 */
	public static int timeLeft = 0;
	/**
	 * Count of unpaused race ticks; drawRadar switches its display every 25 of them, and drawHud
	 * hides the pickup notice 50 ticks after pickupTime.
	 */
	public static int gameTicks = 0;

	/**
	 * Fixed creature slots, null when empty; sortCreatures reorders them on each update, so a
	 * creature's index does not stay the same.
	 */
	public Creature[] creatures = new Creature[10];

	/**
	 * Temporary slot used by sortCreatures when swapping.
	 */
	public Creature swapTemp;

	/**
	 * The creature the player must follow in target missions; buildLevel puts it in the first
	 * slot.
	 */
	public Creature target;
	/**
	 * Starts true when the level has no target label, so only target missions wait for contact;
	 * hitEnemy sets it when the car touches the live target.
	 */
	public boolean targetReached;

	/**
	 * The "Kill N" objective text; resetLevel builds it and enemyKilled updates N to the kills
	 * still needed.
	 */
	public static String killsText;

	public static final String[] LABEL_KILL = {"Kill ", "Matar "};

	/**
	 * The "Pick N" objective text, updated by collectPart.
	 */
	public static String partsText;

	public static final String[] LABEL_PICK = {"Pick ", "Coger "};

	/**
	 * Index into GameConfig.hudSprites of the pickup notice, or -1 for none; pickupTime is the
	 * gameTicks value when it appeared and pickupText is its caption.
	 */
	public static int pickupIcon = -1;
	public static int pickupTime = 0;
	public static String pickupText;

	/**
	 * HUD captions, indexed first by language and then by item.
	 */
	public static final String[][] LABEL_HUD = {
		{"LIFE", "SPEED", "ACCEL.", "SINGLE", "DOUBLE", "TRIPLE", "MISSILE", "AIM", "PART", "PART"},
		{"VIDA", "VEL.", "ACCEL.", "SIMPLE", "DOBLE", "TRIPLE", "MISIL", "OBJETIVO", "PIEZA", "PIEZA"}
	};

	/** The portraits of all the characters in the game. */
	public Image[] unitImages = new Image[9];

	/** The mission whose briefing is shown. */
	public int briefingMission;
	/** The briefing message being shown. */
	public int messageIndex;

	/**
	 * Portrait bubble of a briefing. bubble2 holds the text and is reused by the credits, buy,
	 * help and ending screens.
	 */
	public SpeechBubble bubble;
	public SpeechBubble bubble2;

	/** The language of the texts. */
	public int language = 1;

	/** Names for the different characters. */
	public static final String[][] UNIT_NAMES = {
		{"Wolfram", "Mee", "Mercenary", "Mercenary", "Argus", "Gwen", "SpeedTiger", "Berger", "Garf"},
		{"Wolfram", "Mee", "Mercenario", "Mercenario", "Argus", "Gwen", "SpeedTiger", "Berger", "Garf"}
	};
	/** The letter that marks each character's lines in the briefing files. */
	public static final char[] UNIT_CODES = {'W', 'M', 'Y', 'Y', 'A', 'G', 'S', 'B', 'F'};
	/**
	 * Briefing lines and, at the same index, the speaker of each as an index into UNIT_NAMES and
	 * unitImages; loadMessages fills both.
	 */
	public String[] messages;
	public int[] speakers;
	/**
	 * Mission titles, indexed by language and then by mission.
	 */
	public String[][] missionTitles = {
		{"Wolfram X", "The League", "Interrogation", "Capital Tichy", "Garf", "Berger",
			"Lurg at night", "Argus", "Wanted", "The rescue", "To the Palace", "Betrayal", "The End"},
		{"Wolfram X", "La Liga", "Interrogatorio", "Capital Tichy", "Garf", "Berger",
			"Noche en Lurg", "Argus", "Se busca", "El rescate", "Al Palacio", "Traici\u00f3n", "Fin"}
	};

	/** The HUD. */
	public Image hud;

	/** The typeface for numbers. */
	public Image numbersImage;

	/** The health bar. */
	public Image lifeImage;

	/**
	 * The overlay shown over the paused race: 0 none, 1 the HUD and radar, 2 the missile system, 3
	 * the aim system.
	 */
	public static int overlayMode;
	public static final String[] TEXT_LIFE = {"LIFE", "VIDA"};
	public static final String[] TEXT_TIME = {"TIME", "TIEMPO"};
	public static final String[] TEXT_SPEED = {"SPEED", "VELOCIDAD"};
	public static final String[] TEXT_RADAR = {"RADAR AND OBJECTIVES", "RADAR Y OBJETIVOS"};
	public static final String[] TEXT_MISSILE_SYSTEM = {"MISSILE SYSTEM", "SISTEMA DE MISILES"};
	public static final String[] TEXT_AIM_SYSTEM = {"AIM SYSTEM", "SISTEMA DE GU\u00cdA"};
	/**
	 * overlayY slides down from above the screen to refY, then overlayProgress rises to 100; a key
	 * press closes the overlay only once it reaches 100.
	 */
	public int overlayX;
	public int overlayY;
	public int overlayProgress;

	/**
	 * The current screen: 0 main menu, 1 mission menu, 2 briefing, 3 race, 4 mission complete, 6
	 * game over, 7 ending, 8 credits, 9 buy, 10 loading, 11 continue, 12 help. Code writes
	 * nextState, and applyState switches on the run loop, keeping the old value in previousState.
	 */
	public int state;
	public int nextState;
	public int previousState;

	/** Is the ingame display paused? */
	public static boolean paused = false;
	/** Does the whole screen need to be repainted? */
	public static boolean reDraw = true;
	/** Has the main thread stopped? */
	public boolean stopped = false;

	/** Has the player ordered the game to quit? */
	public boolean quitRequested = false;

	/**
	 * Reset to 0 by Loader along with the shadow sprite.
	 */
	public static int shadowFrame = 0;
	public static Sprite shadow;

	/** The system time at which the current pause started, or 0. */
	public static long pauseStart;

	/**
	 * The time since the previous frame plus the carried overflow, computed by waitForTick.
	 */
	public static long frameDuration;

	/** Starts as a command never added, so the first removeCommand has one to remove. */
	public static Command backCommand = new Command("Back", Command.SCREEN, 0);

	/**
	 * Recomputed on each ending frame from the banner width.
	 */
	public static int congratsX = 0;

	/**
	 * True while the ending shows the rain and congratulations; a select or fire press clears it,
	 * and the final messages follow.
	 */
	public static boolean showCongrats = false;
	public static final String[] TEXT_CONGRATULATIONS = {"CONGRATULATIONS!", "\u00a1ENHORABUENA!"};

	/**
	 * Counts spawn attempts; every (3 + selectedMission)-th attempt chooses kind 2.
	 */
	public static int spawnTimer = 0;

	/**
	 * The number of filled creature slots; spawnEnemies does nothing once it exceeds
	 * GameConfig.maxEnemies.
	 */
	public static int enemyCount = 0;

	/**
	 * Images loaded by loadImage, keyed by resource path.
	 */
	public static Hashtable imageCache = new Hashtable();


	/** Generates a nonnegative random int. */
	public static int rnd() {
		// Callers take the result modulo a count to pick an index or a value in a range.
		return Math.abs(random.nextInt());
	}

	/**
	 * Loads the briefing lines of a mission.
	 * @param mission the mission number.
	 */
	private void loadMessages(int mission) {
		// Each line of the resource has the form "W: text". The first character is a speaker
		// letter from UNIT_CODES and the text starts three characters in, so "W: Hello" gives
		// speaker 0 and text "Hello". Only lines ended by a newline are kept.
		Vector lines = new Vector();
		Vector codes = new Vector();
		try {
			// The name joins the language and the mission, as "1_0.txt", and is resolved relative
			// to this class's package. A missing resource gives a null stream, and the resulting
			// exception sends the method to the catch.
			InputStream in = getClass().getResourceAsStream("" + language + "_" + mission + ".txt");
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
			char[] chars = new char[bytes.length];
			int start = 0;
			for (int i = 0; i < chars.length; i++) {
				// Bytes are signed, so negative ones get 256 added; this turns values 128–255 into
				// the matching Latin-1 characters, such as the accented letters of the Spanish
				// texts.
				chars[i] = (char)(bytes[i] > 0 ? (int)bytes[i] : bytes[i] + 256);
				if (chars[i] == '\n') {
					for (int j = 0; j < UNIT_CODES.length; j++) {
						if (chars[start] == UNIT_CODES[j]) {
							codes.addElement(new Integer(j));
							break;
						}
					}
					// Every kept line must start with a known speaker letter. Otherwise codes ends
					// up shorter than lines, the copy below throws, and the catch leaves messages
					// empty.
					lines.addElement(new String(chars, start + 3, i - (start + 3)));
					start = i + 1;
				}
			}
			messages = new String[lines.size()];
			speakers = new int[codes.size()];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = (String)lines.elementAt(i);
				speakers[i] = ((Integer)codes.elementAt(i)).intValue();
			}
		} catch (Exception e) {
			// Any failure leaves the briefing with no messages.
			messages = new String[0];
		}
	}

	/**
	 * @param ms the milliseconds to wait.
	 */
	public static void sleep(long ms) {
		// An interruption is ignored, and the caller simply resumes early.
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/** Starts counting paused time, unless already counting. */
	public static void startPause() {
		// Only the first call of a pause records its start, so repeated calls do not shorten the
		// measured pause.
		if (pauseStart == 0) {
			pauseStart = System.currentTimeMillis();
		}
	}

	/** Adds the time spent in the pause to the paused time. */
	private static void endPause() {
		// waitForTick calls this at the next tick. pausedTime grows by the whole pause, and
		// pauseStart returns to 0 so that a new pause can start.
		pausedTime += System.currentTimeMillis() - pauseStart;
		pauseStart = 0;
	}

	/** Updates the frame time and sleeps to keep a steady tick period. */
	private void waitForTick() {
		if (pauseStart != 0) {
			endPause();
		}

		// Example with tickPeriod 50: a frame that took 30 ms with no overflow sleeps 20 ms, and
		// any oversleep is carried into tickOverflow.
		now = System.currentTimeMillis();
		frameDuration = tickOverflow + (now - lastFrameTime);
		if (frameDuration < tickPeriod) {
			// This frame was processed too quickly.
			long wait = tickPeriod - frameDuration;
			sleep(wait);
			lastFrameTime = System.currentTimeMillis();
			// The carry is how much longer the sleep lasted than asked, and it shortens the next
			// frame's wait by that much.
			tickOverflow = lastFrameTime - now - wait;
			return;
		}
		// This frame took more than one tick.
		lastFrameTime = System.currentTimeMillis();
		// A frame that took 80 ms with no overflow carries 30 ms, so the next frame waits 30 ms
		// less. The cap at one tick period stops a long stall from cutting many later frames
		// short.
		tickOverflow = Math.min(tickPeriod, frameDuration - tickPeriod);
	}

	/**
	 * Replaces any existing store with a fresh record 1 built from saveData, so saveData must
	 * already be allocated, as Loader does.
	 */
	private void createSave() {
		try {
			try {
				RecordStore.deleteRecordStore("WolfXDemo");
			} catch (RecordStoreNotFoundException e) {
			}
			RecordStore store = RecordStore.openRecordStore("WolfXDemo", true);
			// The default save: mission 0 unlocked, mission 1 locked, no continue point, music on,
			// language byte 0.
			for (int i = 0; i < 2; i++)
				saveData[i] = 0;
			saveData[0] = 1;
			saveData[2] = 0;
			saveData[3] = 1;
			saveData[4] = 0;
			store.addRecord(saveData, 0, saveData.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * If no store exists, createSave makes one and saveData keeps its defaults. musicEnabled
	 * and language are only set from a record that already exists.
	 */
	private void loadSave() {
		try {
			RecordStore store;
			try {
				store = RecordStore.openRecordStore("WolfXDemo", false);
			} catch (RecordStoreNotFoundException e) {
				createSave();
				return;
			}
			// Record 1 is the only record this class reads or writes.
			saveData = store.getRecord(1);
			musicEnabled = saveData[3] != 0;
			// Only the byte value 1 selects Spanish; any other value selects English.
			language = (saveData[4] == 1 ? 1 : 0);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * @param mi the mission to edit.
	 * @param locked whether the mission is locked.
	 */
	private void setMissionLocked(int mi, boolean locked) {
		try {
			RecordStore store = RecordStore.openRecordStore("WolfXDemo", false);
			// Updates the in-memory flag first, then rewrites the whole record. The store must
			// already exist, because it is opened without creating it.
			saveData[mi] = (locked ? (byte)0 : (byte)1);
			store.setRecord(1, saveData, 0, saveData.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes the whole saveData array to record 1; callers change the bytes first, as enableMusic,
	 * disableMusic and the language choice do.
	 */
	private void writeSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("WolfXDemo", false);
			store.setRecord(1, saveData, 0, saveData.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * @return whether this is the demo version.
	 */
	private static boolean isDemo() {
		// Always true, so initMissionMenu never fills titles past the second.
		return true;
	}

	/**
	 * @param mi the mission.
	 * @return whether the mission is unlocked and playable.
	 */
	private boolean isUnlocked(int mi) {
		// A nonzero byte at the mission's index means unlocked; the index must lie inside
		// saveData.
		return saveData[mi] != 0;
	}

	/**
	 * @return the mission the game resumes at.
	 */
	private int getSaveContinue() {
		// Byte 2 holds the mission to resume; 0 means there is none, and buildMenu then leaves out
		// Continue.
		return saveData[2];
	}

	/**
	 * @param mi the mission the game resumes at.
	 */
	private void setSaveContinue(int mi) {
		// Like setMissionLocked, changes saveData and then rewrites record 1 in an existing store.
		try {
			RecordStore store = RecordStore.openRecordStore("WolfXDemo", false);
			saveData[2] = (byte)mi;
			store.setRecord(1, saveData, 0, saveData.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Resets the list scroll and the message index, then copies the selected mission's tile colors
	 * from GameConfig's palettes, cycling through them with the modulo. Finally it rebuilds the
	 * titles, showing locked missions as "???".
	 */
	private void initMissionMenu() {
		menuY = 16;
		messageIndex = 0;
		for (int i = 0; i < 2; i++) {
			missionColors[selectedMission][0] = GameConfig.tileColors1[selectedMission % GameConfig.tileColors1.length];
			missionColors[selectedMission][1] = GameConfig.tileColors2[selectedMission % GameConfig.tileColors2.length];
		}
		menuTitles[0] = missionTitles[language][0];
		menuTitles[1] = (isUnlocked(1) ? missionTitles[language][1] : "???");
		if (!isDemo())
			for (int i = 2; i < menuTitles.length; i++)
				if (isUnlocked(i))
					menuTitles[i] = missionTitles[language][i];
				else
					menuTitles[i] = "???";
	}

	/**
	 * @param mi the mission.
	 * @param index the briefing message to show.
	 */
	private void showMessage(int mi, int index) {
		// Lays out the two bubbles from the screen size. The portrait bubble sits at a quarter of
		// the height, at least 38 px down, and the text bubble fills the space below it, up to 128
		// px high and keeping 12 px free. The first message passes a different last argument to
		// each bubble than later messages do.
		briefingMission = mi;
		messageIndex = index;

		int top = Math.max(refHeight / 4, 38);
		bubble = new SpeechBubble(refX, top, 64, 64, messageIndex == 0 ? 2 : 4);
		int bottom = top + bubble.height / 2;
		// Example: refHeight 320 with a portrait bubble 64 px high gives top 80, bottom 112 and
		// textHeight min(196, 128) = 128.
		int textHeight = Math.min(refHeight - bottom - 12, 128);
		bubble2 = new SpeechBubble(refX, bottom + (textHeight + 12) / 2, Math.min(256, refWidth - 32), textHeight, messageIndex == 0 ? 1 : 4);
		reDraw = true;

		// messageIndex must be a valid index into messages and speakers, which loadMessages fills.
		bubble.icon = unitImages[speakers[messageIndex]];
		bubble2.setText(UNIT_NAMES[language][speakers[messageIndex]] + ": " + messages[messageIndex]);
	}

	/**
	 * loadMessages must run before showMessage, which reads messages and speakers for the first
	 * line.
	 */
	private void startBriefing() {
		initMissionMenu();
		briefingMission = selectedMission;
		messageIndex = 0;
		loadMessages(briefingMission);
		showMessage(briefingMission, messageIndex);
	}

	/**
	 * Subtracts v from each color channel, stopping at 0, and drops the alpha byte. Example:
	 * darken(0xDDAA00, 32) gives 0xBD8A00, and 0xFF000000 comes out as plain black 0.
	 */
	private static int darken(int color, int v) {
		channelR = (color & 0xFF0000) >> 16;
		channelG = (color & 0x00FF00) >> 8;
		channelB = (color & 0x0000FF);
		channelR -= channelR < v ? channelR : v;
		channelG -= channelG < v ? channelG : v;
		channelB -= channelB < v ? channelB : v;
		return ((channelR << 16) | (channelG << 8) | channelB);
	}

	/**
	 * Adds v to each channel, caps each at 255 and drops alpha. Example: brighten(0xF01000, 32)
	 * gives 0xFF3020.
	 */
	public static int brighten(int color, int v) {
		channelR = (color & 0xFF0000) >> 16;
		channelG = (color & 0x00FF00) >> 8;
		channelB = (color & 0x0000FF);
		channelR += v;
		channelG += v;
		channelB += v;
		if (channelR > 255) channelR = 255;
		if (channelG > 255) channelG = 255;
		if (channelB > 255) channelB = 255;
		return ((channelR << 16) | (channelG << 8) | channelB);
	}

	/** Scales an image; a size of -1 keeps the aspect ratio. */
	public static Image scaleImage(Image source, int newWidth, int newHeight, boolean processAlpha) {
		// Nearest-neighbor scaling: each destination pixel copies one source pixel, sampled from
		// the middle of its source cell.
		int width = source.getWidth();
		int height = source.getHeight();

		int dstW = newWidth;
		int dstH = newHeight;

		if (newHeight == -1) {
			// Example: a 128x64 image scaled with width -1 and height 32 gets a width of 32 * 128
			// / 64 = 64.
			dstH = dstW * height / width;
		} else
			if (newWidth == -1) {
				dstW = dstH * width / height;
			}

		int srcData[] = new int[width * height];
		source.getRGB(srcData, 0, width, 0, 0, width, height);

		int dstData[] = new int[dstW * dstH];
		// Half the cell size in source pixels, 1 in the example, so destination x reads source x *
		// 2 + 1. When enlarging, the cell is under one pixel and the offset is 0.
		int sX = width / dstW / 2;
		int sY = height / dstH / 2;
		// scale
		for (int y = 0; y < dstH; y++) {
			for (int x = 0; x < dstW; x++) {
				dstData[x + (y * dstW)] = srcData[(x * width / dstW + sX) + (y * height / dstH + sY) * width];
			}
		}

		return Image.createRGBImage(dstData, dstW, dstH, processAlpha);
	}

	/**
	 * loadSave runs first so that buildMenu sees the saved continue point, music setting and
	 * language.
	 */
	private void initMainMenu() {
		loadSave();
		playMusic(0, 3);
		buildMenu();
		choice = 0;
		menuDirty = false;
	}

	/** Builds the menu with the corresponding options. */
	private void buildMenu() {
		// The main menu shows no soft command.
		removeCommand(backCommand);
		choices.removeAllElements();
		if (getSaveContinue() != 0)
			choices.addElement(LABEL_CONTINUE[language]);
		choices.addElement(LABEL_NEW_GAME[language]);
		if (musicEnabled)
			choices.addElement(LABEL_AUDIO_ON[language]);
		else
			choices.addElement(LABEL_AUDIO_OFF[language]);
		choices.addElement(LABEL_LANGUAGE[language]);
		choices.addElement(LABEL_BUY[language]);
		choices.addElement(LABEL_CREDITS[language]);
		choices.addElement(LABEL_HELP[language]);
		choices.addElement(LABEL_EXIT[language]);
	}

	/**
	 * Constructs the game.
	 * @param midlet the owner MIDlet.
	 * @param suppressKeyEvents whether to suppress game actions.
	 */
	public GameScreen(WXMidlet midlet, boolean suppressKeyEvents) {
		// The constructor enters state 10 straight away, so the first paint starts the Loader;
		// state 10 adds no soft command.
		super(suppressKeyEvents);
		instance = this;
		quitRequested = false;
		gameTicks = 0;
		nextState = 10;
		applyState();
		this.midlet = midlet;
		setFullScreenMode(false);
		setFullScreenMode(true);
	}

	/** Screen changed size. */
	public final void sizeChanged(int width, int height) {
	}

	/** Sets up the game environment. */
	public final void initGame() {
		// Must run before a race starts or shutdown is called, since both use camera.
		fontHeight = Font.getDefaultFont().getHeight();
		camera = new Camera();
	}

	/** Clears all explosions. */
	public static void clearExplosions() {
		// Needs the explosion sprites, which Loader creates before it first calls this.
		for (int i = 0; i < explosions.length; i++) {
			explosions[i].visible = false;
		}
	}

	/**
	 * Adds an explosion if a free one is available.
	 * @param x the x coordinate of the explosion.
	 * @param y the y coordinate of the explosion.
	 * @param speedY the vertical speed of the explosion, to match the scroll.
	 */
	public static void spawnExplosion(int x, int y, int speedY) {
		// Takes the first hidden sprite of the pool; when every sprite is showing, the new
		// explosion is dropped.
		for (int i = 0; i < explosions.length; i++) {
			if (!explosions[i].visible) {
				explosions[i].frame = 0;
				explosions[i].x = x;
				explosions[i].y = y;
				explosions[i].speedY = speedY;
				explosions[i].visible = true;
				break;
			}
		}
	}

	/** Resets the current level to its beginning, without rebuilding it. */
	private void resetLevel() {
		// Puts the car and the track back at their start. laps starts at -1, so the first drop in
		// progress that updateGame counts brings it to 0.
		Camera.setPose((byte)0);
		Camera.speed = Camera.maxSpeed / 2;
		Camera.pitch = 0;
		camera.laps = -1;
		camera.pickupCount = 0;
		camera.killsDone = 0;
		Camera.autopilot = false;
		// Must follow setting GameConfig.progress, which buildLevel zeroes first.
		camera.baseX = GameConfig.progress;

		camera.init();

		GameConfig.resetTrack();
		Creature.clearProjectiles();
		timeRunningOut = false;
		timeOver = false;
		Camera.setPosition(refX, refHeight - groundMargin);
		GameConfig.originX = refX;
		GameConfig.worldScroll = 0;
		GameConfig.worldOffset = 0;
		// A level without a target label needs no contact, so the target checks in updateGame pass
		// at once.
		targetReached = GameConfig.targetLabel == null;
		target = null;

		// The objective texts are rebuilt only when the level asks for kills or parts.
		if (GameConfig.requiredKills > 0)
			killsText = LABEL_KILL[language] + GameConfig.requiredKills;
		if (GameConfig.requiredParts > 0)
			partsText = LABEL_PICK[language] + GameConfig.requiredParts;

		// Clearing every slot and zeroing enemyCount together keeps the count equal to the number
		// of filled slots.
		for (int i = 0; i < creatures.length; i++)
			creatures[i] = null;
		enemyCount = 0;
		pickupIcon = -1;
		pickupTime = 0;
	}

	/**
	 * Draws the shadow sprite.
	 * @param g The graphics to draw on.
	 * @param x The x of the shadow.
	 * @param y The y of the shadow.
	 */
	public static void drawShadow(Graphics g, int x, int y) {
		// One sprite serves every shadow, moved before each paint.
		shadow.x = x;
		shadow.y = y;
		shadow.paint(g);
	}

	/** Initializes the "game over" screen. */
	private void initGameOver() {
		// Autopilot keeps the car driving while the banner shows. The first word starts at the
		// left edge just above the row at level.baseY + level.baseHeight, and the second starts at
		// the right edge just below it.
		Camera.autopilot = true;
		gameOverX[0] = 0;
		gameOverY[0] = level.baseY + level.baseHeight - 1;
		gameOverX[1] = refWidth;
		gameOverY[1] = level.baseY + level.baseHeight + 1;
		gameOverTime = -1;
	}

	/** Updates the rain particles. */
	private void updateRain() {
		// A live drop climbs by its size each frame and darkens by its fade; a drop that has left
		// the top or turned black respawns at the bottom.
		for (int i = 0; i < 50; i++) {
			if (dropY[i] >= 0
				&& dropColor[i] != 0) {
				dropY[i] -= dropSize[i];
				dropColor[i] = darken(dropColor[i], dropFade[i]);
			} else {
				// Initialize a particle.
				dropSize[i] = 1 + (rnd() % 5);
				// refWidth must exceed twice the drop size for this modulo.
				dropX[i] = rnd() % (refWidth - 2 * dropSize[i]);
				dropY[i] = refHeight;
				dropLength[i] = 10 + (rnd() % refX);
				// The starting color is 190 plus up to 91.
				dropColor[i] = 190 + (rnd() % 92);
				// The fade spreads the color over about half the screen. Example: refHeight 200
				// and size 4 give 25 steps, so a color of 250 fades by 10 a step while climbing
				// 100 px.
				dropFade[i] = Math.max(1, dropColor[i] / (refHeight / 2 / dropSize[i]));
			}
		}
	}

	/** Draws the ending screen: the rain and congratulations, or the final messages. */
	private void drawEnding(Graphics g) {
		// Draws each drop as a trail of squares reaching down from its head, each square darker by
		// 4 per step; squares below the screen are skipped.
		if (showCongrats) {
			int y;
			for (int i = 0; i < 50; i++) {
				y = dropY[i];
				for (int j = 0; j < dropLength[i]; j++) {
					if (y < refHeight) {
						g.setColor(darken(dropColor[i], j << 2));
						g.fillRect(dropX[i], y, dropSize[i], dropSize[i]);
					}
					y += dropSize[i];
				}
			}

			congratsX = (refWidth - textWidth(TEXT_CONGRATULATIONS[language])) / 2;

			int length = TEXT_CONGRATULATIONS[language].length();
			int half = length / 2;
			int boxWidth = (length + 1) * charAdvance;
			int halfBox = boxWidth / 2;
			waveTick++;
			g.setColor(0x000000);
			// A black box four glyph rows high goes behind the banner.
			g.fillRect(refX - halfBox, refY - 2 * charHeight, boxWidth, 4 * charHeight);
			for (int m = 0; m < length; m++) {
				// Each letter is placed from the center by its index and raised or lowered by the
				// waveOffsets entry at waveTick + index, so the offsets shift one letter per
				// frame.
				drawChar(g, TEXT_CONGRATULATIONS[language].charAt(m), refX - (half - m) * charAdvance, refY + waveOffsets[(waveTick + m) % waveOffsets.length], Graphics.BASELINE | Graphics.HCENTER);
				congratsX += charAdvance;
			}
			return;
		}
		// The tiled background is repainted only while a full redraw is pending or bubble2 is not
		// in state 4; each 16 px row is darker by its y.
		if (reDraw || bubble2.state != 4) {
			reDraw = true;
			for (int y = 0; y < refHeight; y += 16) {
				drawTiles(g, 0, y, refWidth, 16, darken(0xFF000000, y), darken(0xDDAA00, y), 16, 16);
			}
		}
		drawPanels(g, reDraw);
		reDraw = false;
	}

	/** Starts the ending screen. */
	private void startEnding() {
		// The ending uses the briefing of the last mission index, menuTitles.length - 1.
		loadMessages(menuTitles.length - 1);
		showMessage(menuTitles.length - 1, 0);
		showCongrats = true;
	}

	/** Initializes the "mission completed" screen. */
	private void initMissionComplete() {
		// Works like initGameOver, for the "mission completed" banner.
		Camera.autopilot = true;
		missionTextX[0] = 0;
		missionTextY[0] = level.baseY + level.baseHeight - 1;
		missionTextX[1] = refWidth;
		missionTextY[1] = level.baseY + level.baseHeight + 1;
		completeTime = -1;
	}

	/**
	 * @param min the minimum value.
	 * @param max the maximum value.
	 * @param elements the number of elements in the range [min,max].
	 * @return a random value.
	 */
	private static int randomStep(int min, int max, int elements) {
		// Returns one of elements evenly spaced values starting at min. Example: min 10, max 70
		// and elements 4 give a step of 20 and one of 10, 30, 50 or 70. A count under 1 is treated
		// as 2.
		if (elements < 1) {
			elements = 2;
		}
		int step = (max - min) / (elements - 1);
		return min + rnd() % elements * step;
	}

	/** Builds the level. */
	private void buildLevel() {
		startLeftTransition(20);
		// Leaves for the main menu when GameConfig reports the mission as locked.
		if (!level.isUnlockedMission(selectedMission)) {
			nextState = 0;
			return;
		}
		// progress must be 0 before resetLevel copies it into camera.baseX.
		GameConfig.progress = 0;
		resetLevel();
		if (GameConfig.targetLabel != null) {
			// The target goes in the first slot with 2000 hit points and half the car's top speed,
			// and it counts toward enemyCount.
			creatures[0] = new Creature(GameConfig.targetType, 0);
			creatures[0].setPosition(0, GameConfig.targetStartY);
			creatures[0].setTopSpeed(Camera.maxSpeed / 2);
			creatures[0].reset();
			creatures[0].setLabel(GameConfig.targetLabel);
			creatures[0].maxHp = 2000;
			creatures[0].hp = 2000;
			target = creatures[0];
			enemyCount++;
		}
		// applyState sets timeOver back to false right after this returns for state 3.
		timeOver = true;
	}

	/** Pauses the game to show an overlay. */
	private void startOverlay(int mode) {
		// Pausing stops updateGame, so the race holds while the overlay animates; overlayY starts
		// above the screen.
		paused = true;
		overlayMode = mode;
		overlayX = refX;
		overlayY = -8;
		overlayProgress = 0;
	}

	/**
	 * Also asks for a full redraw so that the race scene replaces the overlay.
	 */
	private static void endOverlay() {
		overlayMode = 0;
		paused = false;
		reDraw = true;
	}

	/**
	 * Draws the HUD.
	 * @param g The graphics to draw on.
	 */
	private void drawHud(Graphics g) {
		// The HUD is drawn at the origin, so callers translate the Graphics to move it, as
		// drawOverlay does.
		g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);

		//Speed
		drawNumber(g, Integer.toString(Camera.speed), 98, 2);

		drawRadar(g);

		//Life
		g.setClip(2, 2, lifeImage.getWidth() * camera.energy / 3000, lifeImage.getHeight());
		// The clip set just before limits this draw to energy / 3000 of the bar width. Example:
		// energy 1500 shows half the bar.
		g.drawImage(lifeImage, 2, 2, Graphics.TOP | Graphics.LEFT);
		// Restores the full clip before the timer and the pickup notice are drawn.
		g.setClip(0, 0, refWidth, refHeight);

		//Time
		if ((GameConfig.missionFlags & 4) == 4) {
			// Flag 4 marks a timed mission. Once timeRunningOut is set, the timer blinks: it is
			// hidden whenever timeLeft / 250 is even, so 9800 (39) shows and 9700 (38) hides. The
			// early return also hides the pickup notice on those frames.
			if (timeRunningOut && timeLeft / 250 % 2 == 0) {
				return;
			}
			if (timeOver)
				drawText(g, "0", 81, 7, Graphics.TOP | Graphics.RIGHT);
			else
				drawText(g, Integer.toString(timeLeft / 1000), 81, 7, Graphics.TOP | Graphics.RIGHT);
		}

		if (pickupIcon >= 0) {
			g.drawImage(GameConfig.hudSprites[pickupIcon].frames[0][0], 1, 25, Graphics.TOP | Graphics.LEFT);
			drawText(g, pickupText, 18, 30, Graphics.TOP | Graphics.LEFT);
			// The notice lasts 50 unpaused race ticks after pickupTime.
			if (gameTicks - pickupTime > 50) {
				pickupIcon = -1;
				pickupTime = 0;
			}
		}
	}

	/** Draws the radar, or the pending objectives in turns with it. */
	private void drawRadar(Graphics g) {
		// gameTicks / 25 % 4 cycles through four phases of 25 ticks each. Phase 1 shows the kills
		// still needed; once they are done it falls through to phase 2, which shows the parts
		// still needed. In every other case the radar shows.
		switch (gameTicks / 25 % 4) {
			case 1:
				if ((GameConfig.missionFlags & 2) != 0
					&& camera.killsDone < GameConfig.requiredKills) {
					drawText(g, killsText, 2, 16, Graphics.TOP | Graphics.LEFT);
					return;
				}
			case 2:
				if ((GameConfig.missionFlags & 8) != 0
					&& camera.pickupCount < GameConfig.requiredParts) {
					drawText(g, partsText, 2, 16, Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			default:
				break;
		}

		// The radar appears only after collectPart unlocks it in the first mission; until then the
		// HUD reads "NO RADAR".
		if (Camera.boostUnlocked) {
			// The line's shade pulses with now, and the player's dot uses the opposite shade.
			int pulse = 127 + (int)(now / 10) % 128;

			//Straight line
			g.setColor(0, pulse, 0);
			g.drawLine(2, 19, 62, 19);

			//Player
			int playerX = Math.min(2 + 60 * GameConfig.distance / GameConfig.raceLength, 59);
			// The player's dot sits 2 + 60 * distance / raceLength px across, capped at 59;
			// halfway through the race it is at 32.
			g.setColor(0, 255 - pulse, 0);
			g.fillArc(playerX - 3, 16, 7, 7, 0, 360);

			//Target, if on the radar or close to the player
			int targetX;
			// Flag 0x20 marks a target mission. The ring is drawn while the target's radar
			// position is under the 59 px cap, or while it is within radarRange of the player;
			// targetX is assigned inside the condition.
			if ((GameConfig.missionFlags & 0x20) != 0
				&& ((targetX = Math.min(2 + 60 * target.sprite.y / GameConfig.raceLength, 59)) < 59
					|| Math.abs(target.sprite.y - GameConfig.distance) < GameConfig.radarRange)) {
				g.setColor(255 - pulse, 0, 0);
				g.drawArc(targetX - 3, 16, 7, 7, 0, 360);
			}
			return;
		}
		drawText(g, "NO RADAR", 2, 16, Graphics.TOP | Graphics.LEFT);
	}

	/** Performs tasks related to a change in the current state. */
	private void applyState() {
		// Runs on the run loop before each frame, so a nextState written by a key handler or by
		// paint takes effect on the next loop pass; nothing happens while the two match.
		if (nextState == state) {
			return;
		}

		System.gc();

		// stateStartTime is the point that the 3000 ms and 8000 ms delays in keyPressed and
		// updateGame measure from.
		stateStartTime = now;
		previousState = state;
		state = nextState;
		reDraw = true;

		switch (state) {
			case 0:
				startDownTransition(20);
				initMainMenu();
				break;

			case 1:
				initMissionMenu();
				startUpTransition(20);
				break;

			case 2:
				startBriefing();
				// Stops the menu music for the briefing.
				stopPlayer();
				startRightTransition(20);
				break;

			case 3:
				buildLevel();
				// Reading the key states clears any presses GameCanvas latched, and keyState is
				// zeroed, so a key held from the briefing does not act on the first race frame.
				getKeyStates();
				keyState = 0;
				timeLeft = GameConfig.timeLimit;
				timeOver = false;
				break;

			case 4:
				if (previousState != 4) {
					initMissionComplete();
				}
				break;

			case 6:
				if (previousState != 6) {
					initGameOver();
				}
				break;

			case 7:
				startCenterTransition(10);
				startEnding();
				break;

			case 8:
				bubble2 = new SpeechBubble(refX, refY, Math.min(128, refWidth - 32), Math.min(128, refHeight - 32), 1);
				bubble2.setText(TEXT_CREDITS[language]);
				startCenterTransition(20);
				break;

			case 9:
				bubble2 = new SpeechBubble(refX, refY, Math.min(128, refWidth - 32), Math.min(128, refHeight - 32), 2);
				bubble2.setText(TEXT_BUY[language]);
				startCenterTransition(20);
				break;

			case 10:
				try {
					splash = Image.createImage(getClass().getResourceAsStream("cl.png"));
				} catch (Exception e) {
					splash = null;
				}
				break;

			case 11:
				continueChosen = true;
				startCenterTransition(10);
				break;

			case 12:
				bubble2 = new SpeechBubble(refX, refY, Math.min(128, refWidth - 32), Math.min(128, refHeight - 32), 2);
				bubble2.setText(TEXT_HELP[language]);
				startCenterTransition(20);
				break;

			default:
				break;
		}
		// Every state except the main menu and loading gets a fresh soft command in the current
		// language: "Skip" in the briefing and "Back" elsewhere.
		if (state != 0
			&& state != 10) {
			removeCommand(backCommand);
			if (state == 2)
				backCommand = new Command(language == 1 ? "Saltar" : "Skip", Command.SCREEN, 0);
			else
				backCommand = new Command(language == 1 ? "Atr\u00e1s" : "Back", Command.SCREEN, 0);
			addCommand(backCommand);
		}
	}

	/**
	 * Moves down. The offset starts one line below and paint eases it back; with fontHeight 14, an
	 * offset of 14 falls by 2 per frame and settles after 7 frames.
	 */
	private void nextChoice() {
		reDraw = true;
		// Wrapping to the top starts the list a whole menu height away and moves it back one line
		// per frame.
		if (++choice >= choices.size()) {
			choice = 0;
			choiceMove = 2;
			choiceOffset = -Font.getDefaultFont().getHeight() * choices.size();
			return;
		}
		choiceMove = -1;
		choiceOffset = Font.getDefaultFont().getHeight();
	}

	/**
	 * Mirrors nextChoice for moving up.
	 */
	private void previousChoice() {
		reDraw = true;
		if (--choice < 0) {
			choice = choices.size() - 1;
			choiceMove = -2;
			choiceOffset = Font.getDefaultFont().getHeight() * choices.size();
			return;
		}
		choiceMove = 1;
		choiceOffset = -Font.getDefaultFont().getHeight();
	}

	/**
	 * Prepares the camera for selectedMission before the briefing or the race starts.
	 */
	private void startMission() {
		camera.startLevel(selectedMission);
		clearExplosions();
	}

	/** Reacts to the currently selected item. */
	private void selectChoice() {
		// Entries are matched by reference against the current language's labels, which works
		// because buildMenu stores these same objects.
		if (choices.elementAt(choice) == LABEL_CONTINUE[language]) {
			//Continue
			selectedMission = getSaveContinue();
			// The continue point names the mission to resume; the briefing follows only for a
			// nonzero one.
			if (selectedMission != 0)
				nextState = 2;
			startMission();
			return;
		}
		if (choices.elementAt(choice) == LABEL_NEW_GAME[language]) {
			//New game
			nextState = 1;
			selectedMission = 0;
			return;
		}
		// Turning audio on starts the menu track. If the player could not be created, playMusic
		// has turned music off again and the label stays unchanged.
		if (choices.elementAt(choice) == LABEL_AUDIO_OFF[language]) {
			reDraw = true;
			enableMusic();
			playMusic(0, 3);
			if (player != null) {
				choices.setElementAt(LABEL_AUDIO_ON[language], choice);
				writeSave();
			}
		} else
			if (choices.elementAt(choice) == LABEL_AUDIO_ON[language]) {
				reDraw = true;
				disableMusic();
				choices.setElementAt(LABEL_AUDIO_OFF[language], choice);
				writeSave();
			} else
				if (choices.elementAt(choice) == LABEL_LANGUAGE[language]) {
					reDraw = true;
					// Flips between 0 and 1; menuDirty makes paint rebuild the labels in the new
					// language.
					language = 1 - language;
					menuDirty = true;
					saveData[4] = (byte)language;
					writeSave();
				} else
					if (choices.elementAt(choice) == LABEL_CREDITS[language]) {
						//Credits
						nextState = 8;
					} else
						if (choices.elementAt(choice) == LABEL_BUY[language]) {
							//Buy the game
							try {
								// If the platform refuses the request, the buy screen is shown
								// instead.
								midlet.platformRequest("http://www.studio.example");
							} catch (Exception e) {
								nextState = 9;
							}
						} else
							if (choices.elementAt(choice) == LABEL_HELP[language]) {
								nextState = 12;
							} else
								if (choices.elementAt(choice) == LABEL_EXIT[language]) {
									//Exit
									quitRequested = true;
								}
	}

	/** Selects the next mission in the mission menu. */
	private void nextMission() {
		// Tries up to two following missions, wrapping at the end, and stops at the first unlocked
		// one. Example with mission 1 locked: from 0 it passes 1 and comes back to 0.
		reDraw = true;
		int i = 0;
		while (++i <= 2) {
			if (++selectedMission >= menuTitles.length) {
				selectedMission = 0;
			}
			if (isUnlocked(selectedMission))
				break;
		}
	}

	/** Selects the previous mission in the mission menu. */
	private void previousMission() {
		// Mirrors nextMission, stepping backward.
		reDraw = true;
		int i = 0;
		while (++i <= 2) {
			if (--selectedMission < 0) {
				selectedMission = menuTitles.length - 1;
			}
			if (isUnlocked(selectedMission))
				break;
		}
	}

	/** Reacts to the player choosing a mission in the mission menu. */
	private void chooseMission() {
		// Choosing the last listed mission opens the ending instead of a race; locked missions are
		// stopped later, by buildLevel.
		if (selectedMission == menuTitles.length - 1) {
			//The end
			nextState = 7;
			return;
		}
		startMission();
		nextState = 2;
	}

	/** Shows the whole message, or goes on once it is all shown. */
	private void skipText() {
		// A first press shows the rest of the text at once. A press once the text is complete
		// shows the next message; after the last one it goes to the race from the briefing, or to
		// the main menu from the ending.
		if (bubble2.charIndex >= bubble2.text.length() - 1) {
			if (state != 2
				&& state != 7) {
				nextState = 0;
				return;
			}
			if (messageIndex < messages.length - 1) {
				showMessage(briefingMission, messageIndex + 1);
				return;
			}
			switch (state) {
				case 2:
					nextState = 3;
					return;
				default:
					nextState = 0;
					return;
			}
		}
		bubble2.charIndex = bubble2.text.length() - 1;
		bubble2.lineIndex = bubble2.lineCount - 1;
		reDraw = true;
	}

	/** Shows the whole message, or goes to the given state once it is all shown. */
	private void skipDialog(int next) {
		// Follows the same two-press rule as skipText, but the second press goes straight to next.
		if (bubble2.charIndex >= bubble2.text.length() - 1) {
			nextState = next;
			return;
		}
		bubble2.charIndex = bubble2.text.length() - 1;
		bubble2.lineIndex = bubble2.lineCount - 1;
		reDraw = true;
	}

	/** Scrolls the text up one page. */
	private void scrollUp() {
		// Scrolls back only while the text is above its start. Each page is the largest multiple
		// of scrollStep inside the visible height, so 100 px with a step of 9 scrolls 99.
		if (bubble2.scrollOffset < 0) {
			int visible = bubble2.limitY - bubble2.textY;
			bubble2.scrollOffset += scrollStep * (visible / scrollStep);
			reDraw = true;
		}
	}

	/** Scrolls the text down one page. */
	private void scrollDown() {
		// Scrolls only while the last line's bottom is below limitY.
		if (bubble2.charY + bubble2.scrollOffset + charHeight > bubble2.limitY) {
			int visible = bubble2.limitY - bubble2.textY;
			bubble2.scrollOffset -= scrollStep * (visible / scrollStep);
			reDraw = true;
		}
	}

	/**
	 * @param buttonCode the key code.
	 * @return the game action, or 0.
	 */
	private int gameActionOf(int buttonCode) {
		// getGameAction throws for an invalid key code. Returning 0 lets callers treat the key as
		// having no game action and look at its digit instead.
		try {
			return getGameAction(buttonCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Key released event. */
	public final void keyReleased(int buttonCode) {
		// Every release clears all bits, even while another key is still held.
		keyState = 0;
	}

	/** Key pressed event. */
	public final void keyPressed(int buttonCode) {
		// A key with no game action clears all the bits.
		switch (gameActionOf(buttonCode)) {
			case UP:
				keyState |= UP_PRESSED;
				break;
			case LEFT:
				keyState |= LEFT_PRESSED;
				break;
			case RIGHT:
				keyState |= RIGHT_PRESSED;
				break;
			case DOWN:
				keyState |= DOWN_PRESSED;
				break;
			case FIRE:
				keyState |= FIRE_PRESSED;
				break;
			default:
				keyState = 0;
				break;
		}

		// Each state handles keys that have a game action through that action. For keys without
		// one it reads the digit: 2 and 4 go back, 6 and 8 go forward, 5 selects, and 0 returns to
		// the main menu where handled.
		int action = gameActionOf(buttonCode);
		switch (state) {

			case 0:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '2':
							case '4':
								previousChoice();
								break;
							case '5':
								selectChoice();
								break;
							case '6':
							case '8':
								nextChoice();
								break;
						}
						break;
					case UP:
					case LEFT:
						previousChoice();
						break;
					case RIGHT:
					case DOWN:
						nextChoice();
						break;
					case FIRE:
						selectChoice();
						break;
				}
				break;

			case 1:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '0':
								nextState = 0;
								break;
							case '2':
							case '4':
								previousMission();
								break;
							case '5':
								chooseMission();
								break;
							case '6':
							case '8':
								nextMission();
								break;
						}
						break;
					case UP:
					case LEFT:
						previousMission();
						break;
					case RIGHT:
					case DOWN:
						nextMission();
						break;
					case FIRE:
						chooseMission();
						break;
				}
				break;

			case 2:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '0':
								nextState = 0;
								break;
							case '2':
							case '4':
								scrollUp();
								break;
							case '5':
								skipText();
								break;
							case '6':
							case '8':
								scrollDown();
								break;
						}
						break;
					case UP:
					case LEFT:
						scrollUp();
						break;
					case RIGHT:
					case DOWN:
						scrollDown();
						break;
					case FIRE:
						skipText();
						break;
				}
				break;

			case 3:
				// While paused, a press unpauses at once when no overlay is up; an overlay closes
				// only after its animation reaches 100.
				if (paused) {
					if (overlayMode == 0) {
						//Unpausing
						paused = false;
						reDraw = true;
						return;
					}
					if (overlayProgress == 100) {
						endOverlay();
					}
					break;
				}

				switch (action) {
					case 0:
						switch (buttonCode) {
							case '0':
								//Cancel
								nextState = 0;
								break;
						}
						break;
				}
				break;

			case 4:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '5':
								// Ignored until 3000 ms after the screen opened.
								if (now - stateStartTime > 3000)
									completeMission();
								break;
						}
						break;
					case FIRE:
						if (now - stateStartTime > 3000)
							completeMission();
						break;
				}
				break;

			case 6:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '0':
							case '5':
								// Likewise ignored for the first 3000 ms of the game-over screen.
								if (now - stateStartTime > 3000)
									nextState = 11;
								break;
						}
						break;
					case FIRE:
						if (now - stateStartTime > 3000)
							nextState = 11;
						break;
				}
				break;

			case 7:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '2':
							case '4':
								scrollUp();
								break;
							case '5':
								// With the 5 key, leaving the congratulations starts a center
								// transition, and later presses use skipDialog. FIRE clears the
								// flag without a transition, and later presses use skipText.
								if (showCongrats) {
									showCongrats = false;
									startCenterTransition(20);
								} else {
									skipDialog(0);
								}
								break;
							case '6':
							case '8':
								scrollDown();
								break;
						}
						break;
					case UP:
					case LEFT:
						scrollUp();
						break;
					case RIGHT:
					case DOWN:
						scrollDown();
						break;
					case FIRE:
						if (showCongrats) {
							showCongrats = false;
						} else {
							skipText();
						}
						break;
				}
				break;

			case 8:
			case 9:
			case 12:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '0':
								nextState = 0;
								break;
							case '2':
							case '4':
								scrollUp();
								break;
							case '5':
								skipDialog(0);
								break;
							case '6':
							case '8':
								scrollDown();
								break;
						}
						break;
					case UP:
					case LEFT:
						scrollUp();
						break;
					case RIGHT:
					case DOWN:
						scrollDown();
						break;
					case FIRE:
						skipDialog(0);
						break;
				}
				break;

			case 11:
				switch (action) {
					case 0:
						switch (buttonCode) {
							case '2':
							case '4':
								// Any direction toggles between the two answers.
								continueChosen = !continueChosen;
								break;
							case '5':
								//Accept
								if (continueChosen) {
									// Continuing restarts the same mission straight in the race,
									// without the briefing.
									startMission();
									nextState = 3;
								} else
									nextState = 0;
								break;
							case '6':
							case '8':
								continueChosen = !continueChosen;
								break;
						}
						break;
					case UP:
					case LEFT:
						continueChosen = !continueChosen;
						break;
					case RIGHT:
					case DOWN:
						continueChosen = !continueChosen;
						break;
					case FIRE:
						//Accept
						if (continueChosen) {
							startMission();
							nextState = 3;
						} else
							nextState = 0;
						break;
				}
				break;
		}
	}

	/**
	 * Ends the current mission.
	 */
	private void completeMission() {
		// paint's state 4 counts extra parts and kills into the score one at a time. It lowers
		// pickupCount and killsDone toward the requirement as it goes, so only the extras not yet
		// counted are added here. Example: 3 extra parts with 1 already counted adds 10000.
		camera.pendingScore += 5000 * (camera.pickupCount - GameConfig.requiredParts);
		camera.pendingScore += 2000 * (camera.killsDone - GameConfig.requiredKills);
		// Zeroing both counts stops paint's bonus count for this mission.
		camera.killsDone = 0;
		camera.pickupCount = 0;
		// Example: finishing mission 0 unlocks mission 1, stores 1 as the continue point and opens
		// its briefing. Finishing mission 1 makes the index 2 and opens the buy screen instead.
		if (++selectedMission < 2) {
			if (!isUnlocked(selectedMission))
				setMissionLocked(selectedMission, false);
			if (selectedMission > 0 && getSaveContinue() != selectedMission)
				setSaveContinue(selectedMission);
			nextState = 2;
			return;
		}
		nextState = 9;
	}

	private void countLap() {
		camera.laps++;
	}

	/**
	 * Applies the pressed keys to the car.
	 */
	private void handleRaceInput() {
		// Poses 6 and 7 ignore input and force full redraws.
		if (Camera.poseIndex != 6
			&& Camera.poseIndex != 7) {
			// Left wins over right, and accelerating over braking, when both are held; fire works
			// alongside either.
			if (LEFT_PRESSED == (keyState & LEFT_PRESSED)) {
				camera.leanLeft();
				lastKeyTime = now;
			} else
				if (RIGHT_PRESSED == (keyState & RIGHT_PRESSED)) {
					camera.leanRight();
					lastKeyTime = now;
				} else
					if (now - lastKeyTime > 100) {
						Camera.leaning = false;
					}
			if (UP_PRESSED == (keyState & UP_PRESSED)) {
				camera.accelerate();
			} else
				if (DOWN_PRESSED == (keyState & DOWN_PRESSED)) {
					camera.brake();
				}
			if (FIRE_PRESSED == (keyState & FIRE_PRESSED)) {
				camera.fire();
			}
		} else {
			reDraw = true;
		}
	}

	/** Draws the overlay or the game scene. */
	private void drawOverlay(Graphics graphics) {
		// With an overlay up, the race is not drawn: the screen is blacked out and the overlay
		// eases in.
		if (overlayMode > 0) {
			if (overlayY < refY) {
				// Each frame covers a quarter of the remaining distance, at least 1 px: going from
				// -8 toward refY 100, it moves to 19, then 39, then 54.
				overlayY += Math.max(1, (refY - overlayY) / 4);
			} else if (overlayProgress < 100) {
				// overlayProgress then eases to 100 in the same way.
				overlayProgress += Math.max(1, (100 - overlayProgress) / 4);
			}
			graphics.setColor(0xFF000000);
			graphics.fillRect(0, 0, refWidth, refHeight);
			switch (overlayMode) {

				case 1: {
					//Obtained the radar
					int halfWidth = hud.getWidth() / 2;
					int halfHeight = hud.getHeight() / 2;
					// The guide lines grow toward refX / 2 as the progress reaches 100.
					int length = refX / 2 * overlayProgress / 100;
					// The HUD is drawn centered on the overlay point by translating; the
					// translation and the clip are undone afterward.
					graphics.translate(overlayX - halfWidth, overlayY - halfHeight);
					drawHud(graphics);
					graphics.translate(-(overlayX - halfWidth), -(overlayY - halfHeight));
					graphics.setClip(0, 0, refWidth, refHeight);
					if (overlayY == refY) {
						graphics.setColor(0xFFFFFFFF);
						graphics.drawLine(refX - halfWidth + 16, refY - 8, refX - halfWidth + 16, refY - 8 - length);
						graphics.drawLine(refX + 8, refY - 8, refX + 8, refY - 8 - length / 2);
						graphics.drawLine(refX + halfWidth - 8, refY - 8, refX + halfWidth - 8, refY - 8 - length);
						graphics.drawLine(refX - halfWidth + 16, refY + 8, refX - halfWidth + 16, refY + 8 + length);
					}
					if (overlayProgress == 100) {
						drawText(graphics, TEXT_LIFE[language], refX - halfWidth + 16, refY - 10 - length, Graphics.BOTTOM | Graphics.HCENTER);
						drawText(graphics, TEXT_TIME[language], refX + 8, refY - 10 - length / 2, Graphics.BOTTOM | Graphics.HCENTER);
						drawText(graphics, TEXT_SPEED[language], refX + halfWidth - 8, refY - 10 - length, Graphics.BOTTOM | Graphics.RIGHT);
						drawText(graphics, TEXT_RADAR[language], refX - halfWidth, refY + 10 + length, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				case 2: //Obtained a missile
					graphics.drawImage(GameConfig.hudSprites[6].frames[0][0], refX, overlayY - 4, Graphics.BOTTOM | Graphics.HCENTER);
					drawText(graphics, TEXT_MISSILE_SYSTEM[language], refX, overlayY + 4, Graphics.TOP | Graphics.HCENTER);
					return;

				case 3: //Obtained aiming system
					graphics.drawImage(GameConfig.hudSprites[7].frames[0][0], refX, overlayY - 4, Graphics.BOTTOM | Graphics.HCENTER);
					drawText(graphics, TEXT_AIM_SYSTEM[language], refX, overlayY + 4, Graphics.TOP | Graphics.HCENTER);
					return;

				default:
					break;
			}
			return;
		}

		// Each layer is drawn in its own try, so a failure in one does not stop the later ones.
		// The order is track, creatures, effects, projectiles, car, HUD, pause text, explosions
		// and banners.
		try {
			level.draw(graphics);
		} catch (Exception e) {
		}

		// Creatures are drawn in slot order, with larger y first, as sortCreatures leaves them.
		for (int i = 0; i < creatures.length; i++) {
			if (creatures[i] != null
				&& creatures[i].sprite.visible) {
				try {
					creatures[i].draw(graphics);
				} catch (Exception e) {
				}
				if (creatures[i] == camera.target) {
					creatures[i].drawCrosshair(graphics);
				}
			}
		}

		//Draw effects
		int count = effects.size();
		for (int i = 0; i < count; i++) {
			Effect effect = (Effect)effects.elementAt(i);
			effect.render(graphics);
			if (!effect.sprite.visible
				|| effect.sprite.frame >= effect.sprite.frames.length) {
				// Removing an element shifts the later ones down, so count and i step back to
				// visit the element now at i.
				effects.removeElementAt(i);
				count--;
				i--;
			}
		}

		try {
			Creature.drawProjectiles(graphics);
		} catch (Exception e) {
		}
		try {
			camera.render(graphics);
		} catch (Exception e) {
		}
		try {
			drawHud(graphics);
		} catch (Exception e) {
		}

		//Paused
		if (paused) {
			drawOutlinedText(graphics, TEXT_PAUSED[language], 0, 0xFF, refX, refY, Graphics.BASELINE | Graphics.HCENTER);
		}
		// Explosions advance one frame per draw and hide after their last frame.
		for (int i = 0; i < explosions.length; i++) {
			if (explosions[i].visible) {
				explosions[i].update();
				explosions[i].paint(graphics);
				explosions[i].frame++;
				if (explosions[i].frame >= explosions[i].frames.length) {
					explosions[i].visible = false;
				}
			}
		}

		//Draw the "game over" or "mission complete" screen
		if (state == 6) {
			// The banner words move 5 px per frame toward refX and stop there; the time is
			// recorded when the left word arrives.
			drawOutlinedText(graphics, TEXT_GAME[language], 0, 0xFF0000, gameOverX[0], gameOverY[0], Graphics.BOTTOM | Graphics.HCENTER);
			drawOutlinedText(graphics, TEXT_OVER[language], 0, 0xFF0000, gameOverX[1], gameOverY[1], Graphics.TOP | Graphics.HCENTER);
			gameOverX[0] += 5;
			gameOverX[1] -= 5;
			if (gameOverX[0] >= refX) {
				gameOverX[0] = refX;
				if (gameOverTime == -1) {
					gameOverTime = lastFrameTime;
				}
			}
			if (gameOverX[1] <= refX) {
				gameOverX[1] = refX;
			}
			// 30000 ms after the words meet, the game goes on to the continue screen even without
			// a key press.
			if (gameOverTime != -1 && lastFrameTime - gameOverTime > 30000) {
				nextState = 11;
			}
		} else
			if (state == 4) {
				drawOutlinedText(graphics, TEXT_MISSION[language], 0, 0x00FF00, missionTextX[0], missionTextY[0], Graphics.BOTTOM | Graphics.HCENTER);
				drawOutlinedText(graphics, TEXT_COMPLETED[language], 0, 0x00FF00, missionTextX[1], missionTextY[1], Graphics.TOP | Graphics.HCENTER);
				missionTextX[0] += 5;
				missionTextX[1] -= 5;
				if (missionTextX[0] >= refX) {
					missionTextX[0] = refX;
					if (completeTime == -1) {
						completeTime = lastFrameTime;
					}
				}
				if (missionTextX[1] <= refX) {
					missionTextX[1] = refX;
				}
				// Likewise, the mission completes on its own 30000 ms after the words meet.
				if (completeTime != -1 && lastFrameTime - completeTime > 30000) {
					completeMission();
				}
			}
	}

	/** Handles the car running into an enemy. */
	private void hitEnemy(Creature enemy) {
		// Contact between the car and a creature. Touching the live target marks it reached. A
		// phase 4 creature stops the car unless the car is at 90% of top speed or more. A creature
		// moving at least as fast, with no steering under way, pushes the car sideways. Otherwise
		// the creature is run over and takes |pitch| + speed / 4 damage: speed 80 and steer 5
		// take away 25.
		if (enemy == target
			&& GameConfig.targetLabel != null
			&& enemy.alive) {
			targetReached = true;
		}
		if (enemy.phase == 4) {
			if (Camera.speed >= Camera.maxSpeed * 9 / 10) {
				camera.crash();
				return;
			}
			Camera.speed = 0;
			return;
		}
		if (enemy.sprite.speedY >= Camera.speed
			&& Math.abs(Camera.pitch) <= 0) {
			// stunned is the side of contact set by updateGame, 1 or -1, and the car's pitch is
			// set opposite in sign to it.
			Camera.pitch = -enemy.stunned * camera.steerFactor;
			enemy.stunned = 0;
			return;
		}
		// The enemy got run over.
		enemy.hp -= Math.abs(Camera.pitch) + Camera.speed / 4;
		camera.tickEnergy();
		// The explosion is placed at the car's x in track coordinates, shifted half a car width
		// toward the enemy's side, at the current distance and moving at the car's speed.
		spawnExplosion(Camera.sprites[Camera.poseIndex].getRefPixelX()
			- GameConfig.originX
			+ enemy.stunned * Camera.sprites[Camera.poseIndex].getWidth() / 2, GameConfig.distance, Camera.speed);
		// The enemy is thrown forward 20 faster than the car, and sideways by 4 in the direction
		// of stunned.
		enemy.sprite.speedY = Camera.speed + 20;
		enemy.sprite.speedX = enemy.stunned * 4;
		// The car's pitch is set three times as large as in a push.
		Camera.pitch = -3 * enemy.stunned * camera.steerFactor;
		enemy.lastHitTime = lastFrameTime;
		if (enemy.hp <= 0) {
			enemyKilled(enemy);
			return;
		}
		// Clearing stunned lets the enemy be hit again on a later contact.
		enemy.stunned = 0;
	}

	/**
	 * Ends the game.
	 */
	public final void playerDied() {
		// Reached through instance, so other classes can call it.
		failReason = (language == 0 ? "You're dead!" : "\u00a1Est\u00e1s muerto!");
		instance.nextState = 6;
	}

	/**
	 * @param enemy the enemy killed.
	 */
	public final void enemyKilled(Creature enemy) {
		// hp is set to exactly 0, and the score rises by the enemy's maximum hit points.
		enemy.hp = 0;
		camera.killsDone++;
		camera.pendingScore += enemy.maxHp;
		// Kind 2 enemies drop a part; all other kinds drop loot.
		if (enemy.kind == 2) {
			GameConfig.dropPart(enemy.sprite.x, enemy.sprite.y);
		} else {
			GameConfig.dropLoot(enemy.sprite.x, enemy.sprite.y);
		}
		// Shows the kills still needed: 5 required and 2 done give "Kill 3".
		killsText = LABEL_KILL[language] + (GameConfig.requiredKills - camera.killsDone);
	}

	/**
	 * Updates the parts objective after a part has been picked up.
	 */
	public final void collectPart() {
		// Only parts missions, flag 8, update the objective.
		if ((GameConfig.missionFlags & 8) == 0) return;
		partsText = LABEL_PICK[language] + (GameConfig.requiredParts - camera.pickupCount);
		if (camera.pickupCount >= GameConfig.requiredParts) {
			// Clearing flag 8 stops further updates here, and also removes the parts checks in
			// updateGame and the parts text in drawRadar.
			GameConfig.missionFlags &= ~8;
			// Meeting the parts goal also grants equipment in some missions: the radar in mission
			// 0, loot type 6 in mission 2, and targeting with loot type 7 in mission 5. Each is
			// announced by an overlay that pauses the race.
			if (selectedMission == 0) {
				Camera.boostUnlocked = true;
				startOverlay(1);
				return;
			}
			if (selectedMission == 2) {
				// The loot list grows by one element, copied into a new array.
				int[] parts = new int[GameConfig.lootTypes.length + 1];
				System.arraycopy(GameConfig.lootTypes, 0, parts, 0, GameConfig.lootTypes.length);
				parts[parts.length - 1] = 6;
				GameConfig.lootTypes = parts;
				startOverlay(2);
				return;
			}
			if (selectedMission == 5) {
				Camera.targetingEnabled = true;
				int[] parts = new int[GameConfig.lootTypes.length + 1];
				System.arraycopy(GameConfig.lootTypes, 0, parts, 0, GameConfig.lootTypes.length);
				parts[parts.length - 1] = 7;
				GameConfig.lootTypes = parts;
				startOverlay(3);
			}
		}
	}

	/** Creates new enemies. */
	private void spawnEnemies() {
		// Stops once enemyCount is over GameConfig.maxEnemies.
		if (enemyCount > GameConfig.maxEnemies) {
			return;
		}

		// toSpawn is positive only for the top few rolls. In mission 0 a roll of 98 or 99 spawns 1
		// or 2 creatures, and every two missions widen the window by one.
		int toSpawn = rnd() % 100 - (97 - selectedMission / 2);
		// spawnTimer advances on every call, even when nothing spawns.
		int kind = ++spawnTimer % (3 + selectedMission) == 0 ? 2 : rnd() % 6;

		for (int i = 0; i < creatures.length && toSpawn > 0; i++) {
			if (creatures[i] == null) {
				// Kind 1 always has a negative speedY, so its x is one of five lanes centered on
				// 0. Its offset is one of 20 steps starting at a third of the radar range.
				if (kind == 1) {
					int laneWidth = (GameConfig.sideMargin - Creature.templates[5].frames[0][0].getWidth() / 2) / 5;
					int speedY = -80 + -10 * (rnd() % 4);
					int speedX = -10 * (rnd() % 3);
					int offset = randomStep(GameConfig.radarRange / 3, GameConfig.radarRange / 3 + 6 * GameConfig.spawnSpread, 20);
					int x = speedY < 0 ? -2 * laneWidth + rnd() % 5 * laneWidth : (rnd() % 2 == 0 ? -GameConfig.sideMargin : GameConfig.sideMargin);
					creatures[i] = Creature.createStillMover(kind, x, speedX, speedY, offset);
				} else
					if (kind == 5) {
						// Kind 5 spawns only while the car moves; when it does not, the slot stays
						// empty but toSpawn still drops.
						if (Camera.speed > 0) {
							int laneWidth = randomStep(-GameConfig.sideMargin, GameConfig.sideMargin, 2 * GameConfig.sideMargin / Creature.templates[5].frames[0][0].getWidth());
							// Choose one of five lanes.
							int x = -2 * laneWidth + rnd() % 5 * laneWidth;
							creatures[i] = Creature.createPathMover(kind, x, 0);
						}
					} else
						if (kind == 2) {
							int laneWidth = (GameConfig.sideMargin - Creature.templates[5].frames[0][0].getWidth() / 2) / 5;
							// Kind 2 goes either way. With a negative speedY it starts at the far
							// end of the track in one of the five lanes; otherwise it starts at
							// the player's distance on one edge.
							int speedY = rnd() % 2 == 0 ? -80 + -10 * (rnd() % 4) : 80 + 10 * (rnd() % 4);
							int speedX = -10 * (rnd() % 2);
							int startProgress = speedY < 0 ? GameConfig.trackWidth - 1 : GameConfig.distance;
							int x = speedY < 0 ? -2 * laneWidth + rnd() % 5 * laneWidth : (rnd() % 2 == 0 ? -GameConfig.sideMargin : GameConfig.sideMargin);
							int offset = randomStep(GameConfig.radarRange / 3, GameConfig.radarRange / 3 + 6 * GameConfig.spawnSpread, 20);
							int oscillationLength = 100 + rnd() % 100;
							int shift;
							// The shift is the radar range, the offset or 0, each chosen by one of
							// three roll values.
							switch (rnd() % 3) {
								case 0:
									shift = GameConfig.radarRange;
									break;
								case 2:
									shift = offset;
									break;
								default:
									shift = 0;
									break;
							}
							creatures[i] = Creature.createTimedMover(kind, x, speedX, speedY, startProgress, offset, oscillationLength, shift);
						} else {
							// Every other kind becomes a ground mover at the far end of the track.
							creatures[i] = Creature.createGroundMover(kind, GameConfig.trackWidth - 1, -20 - 30 * (rnd() % 3), 10);
						}

				toSpawn--;
				// enemyCount counts only slots that were filled.
				if (creatures[i] != null)
					enemyCount++;
			}
		}
	}

	/**
	 * Sorts all enemies by Y coordinate so that closer enemies are drawn later.
	 */
	private void sortCreatures() {
		// An exchange sort over the slots: filled slots move before empty ones, and larger y comes
		// first.
		for (int i = 0; i < creatures.length - 1; i++) {
			for (int j = i + 1; j < creatures.length; j++) {
				if (creatures[j] != null
					&& (creatures[i] == null
						|| creatures[i].sprite.y < creatures[j].sprite.y)) {
					swapTemp = creatures[i];
					creatures[i] = creatures[j];
					creatures[j] = swapTemp;
				}
			}
		}
	}

	/** Updates the logic of the game. */
	private void updateGame() {
		// Sorting first means drawOverlay later draws the creatures in this order.
		sortCreatures();

		level.update();

		switch (state) {
			case 3:
				try {
					// The race tick runs input, clock, car, projectiles, creatures with
					// collisions, lap counting, the mission checks and spawning, in that order.
					handleRaceInput();
				} catch (Exception e) {
				}
				if (!paused) {
					// The clock runs only while the game is not paused.
					timeLeft -= 10;
					gameTicks++;
				}
				try {
					camera.update();
				} catch (Exception e) {
				}
				try {
					Creature.updateProjectiles();
				} catch (Exception e) {
				}
				try {
					for (int i = 0; i < creatures.length; i++) {
						if (creatures[i] != null) {
							creatures[i].update();
							// Creatures that are hidden and dead, or hidden in phase 1, 2 or 4,
							// are dropped, and enemyCount follows.
							if (!creatures[i].sprite.visible
								&& (!creatures[i].alive
									|| creatures[i].phase == 1
									|| creatures[i].phase == 4
									|| creatures[i].phase == 2)) {
								// Delete enemies that are gone.
								creatures[i] = null;
								enemyCount--;
							} else
								if (creatures[i].stunned == 0
									&& creatures[i].sprite.visible) {
									// A visible creature not already in contact is tested against
									// the car's point in track coordinates; stunned records the
									// side, 1 when the car's x is below the creature's.
									int carX = Camera.getCurrentSprite().getRefPixelX() - GameConfig.originX;
									if (creatures[i].sprite.collidesWithPoint(carX, GameConfig.distance, Camera.getCurrentSprite().getWidth())) {
										creatures[i].stunned = carX < creatures[i].sprite.x ? 1 : -1;
									}
									if (creatures[i].stunned != 0) {
										hitEnemy(creatures[i]);
									}
								}
						}
					}
				} catch (Exception e) {
				}

				// A drop in GameConfig.progress counts a lap.
				if (GameConfig.progress < lastProgress) {
					countLap();
				}
				lastProgress = GameConfig.progress;
				// Mission flags: 1 means reach the end of the race, 2 a kill quota, 4 a time
				// limit, 8 a parts quota, and 0x20 a target to keep alive and near. A failure sets
				// failReason and requests game over, and each break skips spawning for this tick.
				if ((GameConfig.missionFlags & 4) == 4) {
					if (timeLeft == 0) {
						timeOver = true;
						failReason = language == 0 ? "Time up" : "Tiempo agotado";
						nextState = 6;
						break;
					}
					if (timeLeft <= 10000) {
						timeRunningOut = true;
					}
				}
				if ((GameConfig.missionFlags & 0x20) != 0) {
					if (!target.alive) {
						failReason = language == 0 ? "Target killed" : "Objetivo muerto";
						nextState = 6;
						break;
					}
					// The target is lost once it passes the end of the race while out of radar
					// range of the player.
					if (target.sprite.y > GameConfig.raceLength && Math.abs(target.sprite.y - GameConfig.distance) > GameConfig.radarRange) {
						failReason = language == 0 ? "Target lost" : "Objetivo perdido";
						nextState = 6;
						break;
					}
				}

				if ((GameConfig.missionFlags & 1) == 1) {
					// Race missions are judged only at the finish; until then none of these checks
					// apply.
					if (GameConfig.distance >= GameConfig.raceLength) {
						if (camera.lostRace != 0) {
							failReason = language == 0 ? "Race lost" : "Carrera perdida";
							nextState = 6;
							break;
						}
						// At the finish a lost race fails first, then missing kills, then missing
						// parts. A mission that passes these wins when targetReached holds, or
						// straight away if it has a kill quota but no parts flag.
						if ((GameConfig.missionFlags & 2) == 2) {
							if (camera.killsDone < GameConfig.requiredKills) {
								failReason = language == 0 ? "Enemies alive" : "Enemigos vivos";
								nextState = 6;
								break;
							}
							if ((GameConfig.missionFlags & 8) != 8) {
								nextState = 4;
								break;
							}
							if (camera.pickupCount < GameConfig.requiredParts) {
								failReason = language == 0 ? "Need more parts" : "Faltan piezas";
								nextState = 6;
								break;
							}
							if (targetReached) {
								nextState = 4;
								break;
							}
						} else
							if ((GameConfig.missionFlags & 8) == 8) {
								if (camera.pickupCount < GameConfig.requiredParts) {
									failReason = language == 0 ? "Need more parts" : "Faltan piezas";
									nextState = 6;
									break;
								}
								if (targetReached) {
									nextState = 4;
									break;
								}
							} else
								if (targetReached) {
									nextState = 4;
									break;
								}
					}
				} else
					if ((GameConfig.missionFlags & 2) == 2) {
						if (camera.killsDone >= GameConfig.requiredKills) {
							if ((GameConfig.missionFlags & 8) == 8) {
								if (camera.pickupCount >= GameConfig.requiredParts && targetReached) {
									nextState = 4;
									break;
								}
							} else
								if (targetReached) {
									nextState = 4;
									break;
								}
						}
					} else
						if ((GameConfig.missionFlags & 8) == 8) {
							if (camera.pickupCount >= GameConfig.requiredParts && targetReached) {
								nextState = 4;
								break;
							}
						} else
							if (targetReached) {
								nextState = 4;
								break;
							}

				spawnEnemies();
				break;

			case 4:
			case 6:
				// Keep the scene moving after the mission ends.
				if (state == 4
					|| Camera.poseIndex != 7) {
					// After the end, the car and the creatures keep moving; on game over they stop
					// once the car shows pose 7.
					camera.update();
					Creature.updateProjectiles();
					for (int i = 0; i < creatures.length; i++) {
						if (creatures[i] != null) {
							creatures[i].update();
							if (!creatures[i].sprite.visible
								&& (!creatures[i].alive
									|| creatures[i].phase == 1
									|| creatures[i].phase == 4
									|| creatures[i].phase == 2)) {
								creatures[i] = null;
								enemyCount--;
							} else
								if (creatures[i].stunned == 0
									&& creatures[i].sprite.visible) {
									int carX = Camera.getCurrentSprite().getRefPixelX() - GameConfig.originX;
									if (creatures[i].sprite.collidesWithPoint(carX, GameConfig.distance, Camera.getCurrentSprite().getWidth())) {
										creatures[i].stunned = carX < creatures[i].sprite.x ? 1 : -1;
									}
									if (creatures[i].stunned != 0) {
										hitEnemy(creatures[i]);
									}
								}
						}
					}
				}
				// 8000 ms after the end the game moves on by itself: game over goes to the
				// continue screen, and completion to completeMission.
				if (now - stateStartTime > 8000) {
					if (state == 6) {
						nextState = 11;
						break;
					}
					completeMission();
				}
				break;

			default:
				break;
		}

		//Move the car.
		int move = Camera.pitch * steerRatio / 100;
		// The sideways move is steerRatio percent of pitch. Example: pitch 40 at ratio
		// 12 moves 4 px.
		Camera.sprites[Camera.poseIndex].move(move, 0);

		//Move the map so as to keep the car near the center of the screen.
		if (Camera.sprites[Camera.poseIndex].getRefPixelX() + move < refX - 10) {
			// Keeps the car's x within 10 px either side of refX by moving the world offset and
			// the car by the same amount in opposite directions.
			int shift = refX - 10 - (Camera.sprites[Camera.poseIndex].getRefPixelX() + move);
			GameConfig.worldOffset += shift;
			Camera.sprites[Camera.poseIndex].move(shift, 0);
		} else
			if (Camera.sprites[Camera.poseIndex].getRefPixelX() + move > refX + 10) {
				int shift = Camera.sprites[Camera.poseIndex].getRefPixelX() + move - (refX + 10);
				GameConfig.worldOffset -= shift;
				Camera.sprites[Camera.poseIndex].move(-shift, 0);
			}

		int offset;
		// offsetAt gives the car's distance from the track; within hitRange the car is on it, and
		// off center above maxDrift speed it brakes unless on autopilot.
		if ((offset = GameConfig.offsetAt(Camera.getCurrentSprite().getRefPixelX() - GameConfig.originX)) >= -GameConfig.hitRange
			&& offset <= GameConfig.hitRange) {
			if (!Camera.autopilot && offset != 0 && Camera.speed > GameConfig.maxDrift) {
				camera.brake();
			}
		} else {
			// Off the track.
			if (!Camera.autopilot) {
				// Off the track at 90% of top speed or more, the car crashes and the phone
				// vibrates for 200 ms. This happens when trackPoints.length - progress + 5 is a
				// multiple of 16 with a positive offset, or of 8 with a negative one.
				if (Camera.speed >= Camera.maxSpeed * 9 / 10) {
					if (offset > 0 && (GameConfig.trackPoints.length - GameConfig.progress + 5) % 16 == 0
						|| offset < 0 && (GameConfig.trackPoints.length - GameConfig.progress + 5) % 8 == 0) {
						camera.crash();
						Display.getDisplay(midlet).vibrate(200);
					}
				} else {
					// At lower speed the car brakes while above maxDrift, and at certain track
					// points its pitch is set to kickStep with the sign opposite to the offset.
					if (Camera.speed > GameConfig.maxDrift) {
						camera.brake();
					}
					if (offset < 0 && (GameConfig.trackPoints.length - GameConfig.progress - 3) % 16 == 0) {
						Camera.pitch = Camera.kickStep;
					} else
						if (offset > 0 && (GameConfig.trackPoints.length - GameConfig.progress - 3) % 8 == 0) {
							Camera.pitch = -Camera.kickStep;
						}
				}
			}
			// Past driftLimit the world shifts by the excess, so the car drifts no farther: an
			// offset of 30 with a limit of 20 moves worldOffset by 10.
			if (offset > 0) {
				if (offset > GameConfig.driftLimit) {
					GameConfig.worldOffset += offset - GameConfig.driftLimit;
				}
			} else
				if (offset < -GameConfig.driftLimit) {
					GameConfig.worldOffset += GameConfig.driftLimit + offset;
				}
		}
	}

	/**
	 * Starts a transition that grows from the borders to the center.
	 */
	private void startCenterTransition(int speed) {
		// Bands grow from all four edges; trH scales the speed by the screen's aspect so both
		// directions reach the center together. Example: 176x208 at speed 20 gives trH 23.
		trState = 2;
		trDone = false;
		trX = 0;
		trY = 0;
		trW = speed;
		trH = speed * refHeight / refWidth;
		reDraw = true;
	}

	/**
	 * Starts a transition from right to left.
	 */
	private void startLeftTransition(int speed) {
		// Bands fill from the right edge leftward, trW per frame.
		trState = 3;
		trDone = false;
		trX = refWidth;
		trY = 0;
		trW = speed;
		trH = refHeight;
		reDraw = true;
	}

	/**
	 * Starts a transition from left to right.
	 */
	private void startRightTransition(int speed) {
		// Bands fill from the left edge rightward.
		trState = 4;
		trDone = false;
		trX = 0;
		trY = 0;
		trW = speed;
		trH = refHeight;
		reDraw = true;
	}

	/**
	 * Starts a transition from top to bottom.
	 */
	private void startDownTransition(int speed) {
		// Bands fill from the top downward.
		trState = 6;
		trDone = false;
		trX = 0;
		trY = 0;
		trW = refWidth;
		trH = speed;
		reDraw = true;
	}

	/**
	 * Starts a transition from bottom to top.
	 */
	private void startUpTransition(int speed) {
		// Bands fill from the bottom upward.
		trState = 5;
		trDone = false;
		trX = 0;
		trY = refHeight;
		trW = refWidth;
		trH = speed;
		reDraw = true;
	}

	/**
	 * paint calls this in place of all state drawing, so updateGame does not run and the race
	 * stands still while a transition plays.
	 */
	private void drawTransition(Graphics g) {
		// The frame after the last band clears trState; when this happens in the race state, it
		// also stops the music.
		if (trDone) {
			trState = 0;
			switch (state) {
				case 3:
					stopPlayer();
					break;
				default:
					break;
			}
			return;
		}

		switch (trState) {
			// Four bands per frame, one per edge, each inset by the distance already covered; the
			// transition is done once trX passes refX or trY passes refY.
			case 2:
				// Center
				g.fillRect(trX, trY, refWidth - 2 * trX, trH);
				g.fillRect(trX, trY, trW, refHeight - 2 * trY);
				g.fillRect(refWidth - trX - trW, trY, trW, refHeight - 2 * trY);
				g.fillRect(trX, refHeight - trY - trH, refWidth - 2 * trX, trH);
				if (trX > refX
					|| trY > refY) {
					trDone = true;
				}
				trX += trW;
				trY += trH;
				return;
			// The leftward transition moves before drawing, so the first band ends at the right
			// edge.
			case 3:
				// To left
				trX -= trW;
				g.fillRect(trX, trY, trW, trH);
				if (trX <= 0) {
					trDone = true;
					return;
				}
				break;
			case 4:
				// To right
				g.fillRect(trX, trY, trW, trH);
				if (trX + trW >= refWidth) {
					trDone = true;
				}
				trX += trW;
				return;
			case 5:
				// Up
				trY -= trH;
				g.fillRect(trX, trY, trW, trH);
				if (trY <= 0) {
					trDone = true;
				}
				break;
			case 6:
				// Down
				g.fillRect(trX, trY, trW, trH);
				if (trY >= refHeight) {
					trDone = true;
				}
				trY += trH;
				return;
			default:
				break;
		}
	}

	/** Draws a box with a beveled border. */
	private static void drawBox(Graphics g, int cPrimary, int x, int y, int w, int h) {
		// The outer ring is darkest and the inner rings are lighter, with the inside filled with
		// the base color 3 px in. With 0xFF000000, every ring and the fill come out black.
		int c2 = darken(cPrimary, 0x80);
		int c3 = darken(cPrimary, 0x40);
		int c4 = darken(cPrimary, 0x20);
		g.setColor(cPrimary);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
		g.setColor(c2);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(c3);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(c4);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** Fills an area with boxes in a checkered pattern. */
	private void drawTiles(Graphics g, int x, int y, int w, int h, int c1, int c2, int tileW, int tileH) {
		// The counts round up so that a partial tile covers the edge: 176 px with 16 px tiles
		// gives 11 columns, and 180 gives 12. Neighboring tiles alternate c1 and c2.
		int columns = w / tileW;
		if (w % tileW != 0) columns++;
		int rows = h / tileH;
		if (h % tileH != 0) rows++;
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				drawBox(g, (((i + j) % 2) == 0 ? c1 : c2), x + i * tileW, y + j * tileH, tileW, tileH);
			}
		}
	}

	public final void paint(Graphics g) {
		try {
			// Reset the viewport.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			// Any translation left from the last frame has just been undone; this applies the
			// centering offset before clipping to the reference area.
			g.translate(offsetX, offsetY);
			g.setClip(0, 0, refWidth, refHeight);

			//Transitions have a higher priority than game state drawing.
			if (trState != 0) {
				drawTransition(g);
				return;
			}

			switch (state) {

				//Draw the menu.
				case 0: {
					// Picks up a language change made by selectChoice.
					if (menuDirty) {
						buildMenu();
					}
					reDraw = false;
					drawBox(g, 0xFF000000, 0, 0, refWidth, refHeight);
					g.setColor(0);
					// Brings choiceOffset toward 0 by 2 px or one line per frame without
					// overshooting, then stops the animation.
					switch (choiceMove) {
						case -2:
							choiceOffset -= (fontHeight > choiceOffset ? choiceOffset : fontHeight);
							break;
						case -1:
							choiceOffset -= (2 > choiceOffset ? choiceOffset : 2);
							break;
						case 1:
							choiceOffset += (-2 < choiceOffset ? -choiceOffset : 2);
							break;
						case 2:
							choiceOffset += (-fontHeight < choiceOffset ? -choiceOffset : fontHeight);
							break;
						default:
							break;
					}
					if (choiceMove != 0) {
						if (choiceOffset == 0) {
							choiceMove = 0;
						} else {
							reDraw = true;
						}
					}

					// Logo
					g.drawImage(background, refX, Math.max(0, Math.min(refHeight / 3, refHeight - background.getHeight() - 3 * fontHeight)), Graphics.TOP | Graphics.HCENTER);

					// The logo sits at a third of the height, raised to leave three lines of text
					// below it. The three visible menu lines start halfway between the logo's
					// bottom and the screen's bottom, and stay at least three lines above the
					// bottom.
					int menuTop;
					if ((menuTop = (refHeight + background.getHeight() + 3 * fontHeight) / 2) > refHeight - 3 * fontHeight) {
						menuTop = refHeight - 3 * fontHeight;
					}

					// Show the previous, the selected and the next choice.
					g.setClip(0, menuTop - fontHeight, refWidth, 3 * fontHeight);
					if (choice > 0) {
						g.setColor(0xDDAA00);
						g.drawString((String)choices.elementAt(choice - 1), refX, choiceOffset + menuTop, Graphics.BASELINE | Graphics.HCENTER);
					}
					int selectedY = menuTop + fontHeight;
					int cBright;
					// The brightness of the selected line cycles with time and is folded into
					// 128–255.
					if ((cBright = Math.abs((int)now / 4 % 255)) < 128) {
						cBright = 255 - cBright;
					}
					drawOutlinedText(g, (String)choices.elementAt(choice), cBright << 16 | cBright << 8 | cBright, 0xDDAA00, refX, choiceOffset + selectedY, Graphics.BASELINE | Graphics.HCENTER);
					int nextY = selectedY + fontHeight;
					if (choice < choices.size() - 1) {
						g.setColor(0xDDAA00);
						g.drawString((String)choices.elementAt(choice + 1), refX, choiceOffset + nextY, Graphics.BASELINE | Graphics.HCENTER);
					}
					g.setClip(0, 0, refWidth, refHeight);
					return;
				}

				case 1: { // Mission menu
					drawBox(g, 0x2266AA, 0, 0, refWidth, 16);
					drawText(g, TEXT_MISSIONS[language], refX, 8, Graphics.BASELINE | Graphics.HCENTER);

					int rowHeight = 2 * fontHeight;
					int baseline = 5 * fontHeight / 4;
					// Scroll to keep the selected mission visible.
					if (menuY + (selectedMission + 1) * rowHeight > refHeight) {
						// Scrolls by a quarter of the overshoot per frame, at least 1 px, until
						// the selected row lies between the 16 px header and the bottom. Example:
						// rows of 28 px, menuY 16 and row 7 selected on a 208 px screen overshoot
						// by 32, so menuY drops by 8. Full redraws stop once no scroll is needed.
						menuY -= Math.max(1, (menuY + (selectedMission + 1) * rowHeight - refHeight) / 4);
					} else if (menuY + selectedMission * rowHeight < 16) {
						menuY -= Math.min(-1, (menuY + selectedMission * rowHeight - 16) / 4);
					} else {
						reDraw = false;
					}
					int backgroundY = menuY;

					g.setClip(0, 16, refWidth, refHeight - 16);
					for (int i = 0; i < menuTitles.length; i++) {
						drawBox(g, (i == selectedMission ? 0x3377BB : 0x2266AA), 0, backgroundY, refWidth, rowHeight);
						if (selectedMission == i) {
							g.setColor(0xFFFFFF);
							int cBright;
							if ((cBright = Math.abs((int)now / 4 % 255)) < 128) {
								cBright = 255 - cBright;
							}
							drawOutlinedText(g, "" + (i + 1) + "." + menuTitles[i], cBright << 16 | cBright << 8 | cBright, 0xDDAA00, refX, backgroundY + baseline, Graphics.BASELINE | Graphics.HCENTER);
						} else {
							int cText;
							if (isUnlocked(i))
								cText = 0xDDAA00;
							else
								cText = 0x888888;
							drawShadowText(g, "" + (i + 1) + "." + menuTitles[i], cText, refX, backgroundY + baseline, Graphics.BASELINE | Graphics.HCENTER);
						}
						backgroundY += rowHeight;
					}
					if (backgroundY < refHeight) {
						drawBox(g, 0xFF000000, 0, backgroundY, refWidth, refHeight - backgroundY);
					}
					g.setClip(0, 0, refWidth, refHeight);
					return;
				}

				case 2: { // Briefing
					if (reDraw || bubble2.state != 4) {
						reDraw = true;
						int c1 = missionColors[selectedMission][0];
						int c2 = missionColors[selectedMission][1];
						int yCoord = 0;
						// Each 16 px row darkens both colors by 16 until both are black or the
						// screen is full; one rectangle then fills the rest.
						while (yCoord < refHeight && (c1 > 0 || c2 > 0)) {
							drawTiles(g, 0, yCoord, refWidth, 16, c1, c2, 16, 16);
							c1 = darken(c1, 16);
							c2 = darken(c2, 16);
							yCoord += 16;
						}
						if (yCoord < refHeight)
							g.fillRect(0, yCoord, refWidth, refHeight - yCoord);
					}
					drawPanels(g, reDraw);
					reDraw = false;
					return;
				}

				case 3:
				case 6:
					break;

				case 4:
					// Count the extra parts and kills into the score.
					if ((camera.pickupCount - GameConfig.requiredParts > 0 || camera.killsDone - GameConfig.requiredKills > 0)
						&& now - lastBonusTime > 250) {
						// At most one extra part and one extra kill are counted per 250 ms.
						lastBonusTime = now;
						if (camera.pickupCount - GameConfig.requiredParts > 0) {
							camera.pendingScore += 5000;
							camera.pickupCount--;
						}
						if (camera.killsDone - GameConfig.requiredKills > 0) {
							camera.pendingScore += 2000;
							camera.killsDone--;
						}
					}
					break;

				case 7:
					// The rain is updated on every paint of the ending, even while only the
					// messages show.
					updateRain();
					drawEnding(g);
					return;

				case 8:
				case 9:
				case 12:
					// The background and bubble2 follow the same redraw rule as in drawEnding.
					if (reDraw || bubble2.state != 4) {
						reDraw = true;
						for (int y = 0; y < refHeight; y += 16) {
							drawTiles(g, 0, y, refWidth, 16, darken(0xFF000000, y), darken(0xDDAA00, y), 16, 16);
						}
					}
					bubble2.draw(g, reDraw);
					reDraw = false;
					return;

				case 10: { // Loading
					// The first paint in state 10 starts the Loader thread and draws nothing else.
					if (loader == null) {
						loader = new Loader();
						new Thread(loader).start();
						return;
					}
					// Before Loader reads the screen size, the canvas size is used instead.
					int width = refWidth > 0 ? refWidth : getWidth();
					int height = refHeight > 0 ? refHeight : getHeight();
					int centerX = width / 2;
					int centerY = height / 2;
					int splashHalf;
					if (splash == null) {
						g.setColor(0xFF000000);
						g.fillRect(-offsetX, -offsetY, width, height);
						splashHalf = 0;
					} else {
						splashHalf = splash.getHeight() / 2;
						// The white background and the splash image are drawn only on full
						// redraws; the step text is drawn over them on each frame.
						if (reDraw) {
							g.setColor(0xFFFFFFFF);
							g.fillRect(-offsetX, -offsetY, getWidth(), getHeight());
							g.drawImage(splash, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					g.setColor(0xFF000000);
					g.drawString("Setting up", centerX, splashHalf + fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
					g.setClip(0, 0, width, height);
					// Loader sets step as it goes. Negative steps show error labels, and 0 means
					// loading has finished, which moves to the main menu.
					switch (loader.step) {
						case -5:
							g.drawString("Generic Excp", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case -4:
							g.drawString("Arithmetic Excp", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case -3:
							g.drawString("Null pointer", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case -2:
							g.drawString("OOM - Free:" + Runtime.getRuntime().freeMemory(), centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case -1:
							g.drawString("Error loading", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 0:
							nextState = 0;
							break;
						case 1:
							g.drawString("Engines", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 2:
							g.drawString("Control panel", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 3:
							g.drawString("A.I. Level 1", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 4:
							g.drawString("A.I. Level 2", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 5:
							g.drawString("A.I. Level 3", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 6:
							g.drawString("A.I. Level 4", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 7:
							g.drawString("A.I. Level 5", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 8:
							g.drawString("A.I. Level 6", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 9:
							g.drawString("A.I. Level 7", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 10:
							g.drawString("A.I. Level 8", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 11:
							g.drawString("A.I. Level 9", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 12:
							g.drawString("A.I. Level 10", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 13:
							g.drawString("A.I. Level 11", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 14:
							g.drawString("A.I. Level 12", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 15:
							g.drawString("A.I. Level 13", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 16:
							g.drawString("A.I. Level 14", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 17:
							g.drawString("A.I. Level 15", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 18:
							g.drawString("A.I. Level 16", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 19:
							g.drawString("A.I. Level 17", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 20:
							g.drawString("ST is ready", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						case 21:
							g.drawString("Weapons", centerX, splashHalf + 2 * fontHeight + centerY, Graphics.BASELINE | Graphics.HCENTER);
							break;
						default:
							break;
					}
					// Progress bar
					g.setColor(0xFF000000);
					g.drawRect(centerX - 50, splashHalf + 3 * fontHeight + centerY, 100, 7);
					// The bar brightens from green 127 to 227 and fills 97 px at 100 percent.
					g.setColor(0, 127 + loader.progress, 0);
					g.fillRect(centerX - 48, splashHalf + 3 * fontHeight + centerY + 2, 97 * loader.progress / 100, 4);
					return;
				}

				case 11: { // Continue?
					int x = refX;
					// Four lines are centered vertically; the selected answer is outlined in
					// white, and the other is drawn in gold with a shadow.
					int y = (refHeight - 4 * fontHeight) / 2;
					drawOutlinedText(g, failReason, 0, 0xDDAA00, x, y, Graphics.BASELINE | Graphics.HCENTER);
					y += fontHeight;
					drawOutlinedText(g, TEXT_CONTINUE_QUESTION[language], 0, 0xDDAA00, x, y, Graphics.BASELINE | Graphics.HCENTER);
					y += fontHeight;
					if (continueChosen) {
						drawOutlinedText(g, TEXT_PAY[language], 0, 0xFFFFFF, x, y, Graphics.BASELINE | Graphics.HCENTER);
						y += fontHeight;
						drawShadowText(g, TEXT_LATER[language], 0xDDAA00, x, y, Graphics.BASELINE | Graphics.HCENTER);
						return;
					}
					drawShadowText(g, TEXT_PAY[language], 0xDDAA00, x, y, Graphics.BASELINE | Graphics.HCENTER);
					y += fontHeight;
					drawOutlinedText(g, TEXT_LATER[language], 0, 0xFFFFFF, x, y, Graphics.BASELINE | Graphics.HCENTER);
					return;
				}

				default:
					return;
			}

			// Race, mission-complete and game-over frames end here. Paused frames only draw, while
			// others update and then draw, each guarded so that an exception skips just that part.
			if (paused) {
				drawOverlay(g);
			} else {
				try {
					updateGame();
				} catch (Exception e) {
				}
				try {
					drawOverlay(g);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	private void drawPanels(Graphics g, boolean redraw) {
		// The portrait goes first, then the text bubble over it.
		bubble.draw(g, redraw);
		bubble2.draw(g, redraw);
	}

	/** Draws a string with a black shadow. */
	private static void drawShadowText(Graphics graphics, String text, int color, int x, int y, int anchor) {
		// A 1 px black shadow, down and to the right.
		graphics.setColor(0x000000);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/** Draws a string with an outline. */
	private static void drawOutlinedText(Graphics graphics, String text, int c1, int c2, int x, int y, int anchor) {
		// The text drawn in c1 at four 1 px offsets forms the outline, then c2 goes on top.
		graphics.setColor(c1);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.setColor(c2);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * The phone is about to hide the game.
	 */
	public final void hideNotify() {
		// Pauses a running race while the canvas is hidden, and asks for a full redraw on return.
		super.hideNotify();
		reDraw = true;
		// If the player is playing, pause the game.
		if (state == 3) {
			paused = true;
		}
	}

	public final void run() {
		try {
			// Each pass applies pending state changes, paces the frame, then requests one paint
			// and waits for it; that paint both updates and draws. While the canvas is hidden, the
			// loop sleeps 100 ms without ticking.
			while (!stopped) {
				applyState();
				if (isShown()) {
					waitForTick();
					if (!stopped) {
						// A quit set by the Exit choice ends the loop before another frame, and
						// the MIDlet is destroyed after the loop.
						if (quitRequested) {
							stopped = true;
							continue;
						}
						repaint();
						serviceRepaints();
					}
					continue;
				}
				sleep(100);
			}
		} catch (Exception ex) {
		}
		if (quitRequested) {
			try {
				midlet.destroyApp(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Tells the game to shut down. */
	public final void shutdown() {
		disableMusic();
		// Setting stopped ends the run loop; notifyAll under camera's lock wakes any thread
		// waiting on it.
		synchronized (camera) {
			stopped = true;
			camera.notifyAll();
		}
	}

	/** Enables music playback, but does not start a song. */
	public final void enableMusic() {
		musicEnabled = true;
		// Only the in-memory byte changes; writeSave stores it.
		saveData[3] = 1;
	}

	/** Disables music playback. */
	private void disableMusic() {
		musicEnabled = false;
		if (player != null) {
			// Closing releases the player; the next playMusic creates a new one.
			player.close();
			player = null;
		}
		saveData[3] = 0;
	}

	/**
	 * Stops without closing, so playMusic with the same track resumes this player.
	 */
	private static void stopPlayer() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Plays background music.
	 * @param newMusic the song to play.
	 * @param loops the loop count.
	 */
	private void playMusic(int newMusic, int loops) {
		// If music is disabled, don't play it.
		if (!musicEnabled) {
			currentMusic = -1;
			return;
		}
		if (player != null) {
			// Resume the same song, or drop the player of a different one.
			if (currentMusic == newMusic) {
				// The same track resumes through start; a failure there only forgets the track and
				// leaves music enabled.
				try {
					player.start();
					return;
				} catch (Exception e) {
					currentMusic = -1;
					return;
				}
			}
			player.close();
			player = null;
		}
		try {
			// Tracks are MIDI resources from musicFiles. Any failure closes the player and turns
			// music off, which selectChoice detects through player being null.
			player = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[newMusic]), "audio/midi");
			player.setLoopCount(loops);
			player.start();
			currentMusic = newMusic;
		} catch (Exception e) {
			if (player != null) {
				try {
					player.close();
				} catch (Exception ex) {
				}
				player = null;
			}
			musicEnabled = false;
			currentMusic = -1;
		}
	}

	/** @return the width of a text in the bitmap font. */
	public static int textWidth(String string) {
		// Example: "CONGRATULATIONS!" has 16 characters, so with charWidth 5 it is 96 px wide.
		return string.length() * (charWidth + 1);
	}

	/**
	 * Draws a text with the bitmap font.
	 * @param g the graphics to draw on.
	 * @param text the text.
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 * @param alignment the anchor.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int alignment) {
		// Every character must be below 256 to index glyphOffsets; spaces draw nothing but still
		// advance.
		int length = text.length();
		// A baseline anchor lifts the text 3 px; a bottom anchor lifts it by charWidth.
		if ((alignment & Graphics.BASELINE) != 0) {
			y -= 3;
		} else
			if ((alignment & Graphics.BOTTOM) != 0) {
				y -= charWidth;
			}
		if ((alignment & Graphics.HCENTER) != 0) {
			// Centering shifts the text left by halfCharWidth per character, so a 6-character text
			// moves 18 px.
			x -= text.length() * halfCharWidth;
		} else
			if ((alignment & Graphics.RIGHT) != 0) {
				x -= text.length() * charAdvance;
			}
		for (int i = 0; i < length; i++) {
			char cChar = text.charAt(i);
			if (cChar != ' ') {
				g.drawRegion(fontImage, glyphOffsets[cChar], 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charAdvance;
		}
	}

	/** Draws a single character with the bitmap font. */
	public static void drawChar(Graphics g, char cChar, int x, int y, int alignment) {
		// Uses the same anchor rules as drawText, for a single character.
		if ((alignment & Graphics.BASELINE) != 0) {
			y -= 3;
		} else
			if ((alignment & Graphics.BOTTOM) != 0) {
				y -= charWidth;
			}
		if ((alignment & Graphics.HCENTER) != 0) {
			x -= halfCharWidth;
		} else
			if ((alignment & Graphics.RIGHT) != 0) {
				x -= charAdvance;
			}
		if (cChar != ' ') {
			g.drawRegion(fontImage, glyphOffsets[cChar], 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws a string of digits with the numbers image. */
	private void drawNumber(Graphics g, String text, int x, int y) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char cChar = text.charAt(i);
			// Digit cells are 8 px wide and 11 px high, drawn 9 px apart; only '0' to '9' map to
			// cells.
			g.drawRegion(numbersImage, 8 * (cChar - '0'), 0, 8, 11, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += 9;
		}
	}

	/** Loads the bitmap font and its character offsets. */
	public static void loadFont() {
		fontImage = loadImage("/font.png");
		// Glyphs are 5 px wide in one strip: capitals from 0, digits from 145, lowercase from 230,
		// and punctuation and accented letters at fixed places. 'C' is at 10, '7' at 180 and 'c'
		// at 240; characters without a glyph use 215, the same as '?'.
		for (int i = 0; i < 256; i++) {
			if (i >= 'a' && i <= 'z') {
				glyphOffsets[i] = 230 + (i - 'a') * 5;
			}
			else
				if (i >= 'A' && i <= 'Z') {
					glyphOffsets[i] = (i - 'A') * 5;
				}
				else
					if (i >= '0' && i <= '9') {
						glyphOffsets[i] = 145 + (i - '0') * 5;
					} else {
						switch (i) {
							case '!':
								glyphOffsets[i] = 135;
								break;
							case '%':
								glyphOffsets[i] = 420;
								break;
							case '\'':
								glyphOffsets[i] = 205;
								break;
							case '*':
								glyphOffsets[i] = 225;
								break;
							case ',':
								glyphOffsets[i] = 210;
								break;
							case '.':
								glyphOffsets[i] = 195;
								break;
							case ':':
								glyphOffsets[i] = 200;
								break;
							case '?':
								glyphOffsets[i] = 215;
								break;
							case '\u00a1':
								glyphOffsets[i] = 140;
								break;
							case '\u00bf':
								glyphOffsets[i] = 220;
								break;
							case '\u00c1':
								glyphOffsets[i] = 395;
								break;
							case '\u00c9':
								glyphOffsets[i] = 400;
								break;
							case '\u00cd':
								glyphOffsets[i] = 405;
								break;
							case '\u00d1':
								glyphOffsets[i] = 130;
								break;
							case '\u00d3':
								glyphOffsets[i] = 410;
								break;
							case '\u00da':
								glyphOffsets[i] = 415;
								break;
							case '\u00e1':
								glyphOffsets[i] = 365;
								break;
							case '\u00e9':
								glyphOffsets[i] = 370;
								break;
							case '\u00ed':
								glyphOffsets[i] = 375;
								break;
							case '\u00f1':
								glyphOffsets[i] = 360;
								break;
							case '\u00f3':
								glyphOffsets[i] = 380;
								break;
							case '\u00fa':
								glyphOffsets[i] = 385;
								break;
							case '\u00fc':
								glyphOffsets[i] = 390;
								break;
							default:
								glyphOffsets[i] = 215;
								break;
						}
					}
		}
	}

	/** Loads an image, and uses caching to avoid loading the same image twice. */
	public static Image loadImage(String path) {
		Image image;
		// A cached path returns its image. On an IOException the error is printed, nothing is
		// cached and null is returned, so a later call tries again.
		if ((image = imageCache.containsKey(path) ? (Image)imageCache.get(path) : null) == null) {
			try {
				image = Image.createImage(instance.getClass().getResourceAsStream(path));
				imageCache.put(path, image);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	public static void addEffect(int x, int y, int altitude, int speed) {
		// Queued effects are drawn and dropped by drawOverlay.
		effects.addElement(new Effect(x, y, altitude, speed));
	}

	/** Loads the game resources in the background while the splash screen is shown. */
	public class Loader implements Runnable {
		/** The loading step shown on the splash screen; negative values are errors, 0 is done. */
		public int step = 1;
		/**
		 * The owning canvas, passed to GameConfig.
		 */
		public GameScreen screen = GameScreen.this;
		/** The loading progress, in percent. */
		public int progress = 0;

		public final void run() {
			// Waits until the canvas is shown, flushing graphics every 100 ms, before reading its
			// size.
			GameScreen.this.setFullScreenMode(true);
			while (!GameScreen.this.isShown()) {
				sleep(100);
				GameScreen.this.flushGraphics();
			}
			refWidth = GameScreen.this.getWidth();
			refHeight = GameScreen.this.getHeight();
			// The size is read before a 1000 ms pause; after it, latched key presses are cleared
			// and keyState is zeroed.
			sleep(1000);
			GameScreen.this.getKeyStates();
			keyState = 0;
			refX = refWidth / 2;
			refY = refHeight / 2;
			// Centers the reference area in the canvas, using a size read again after the pause.
			offsetX = (GameScreen.this.getWidth() - refWidth) / 2;
			offsetY = (GameScreen.this.getHeight() - refHeight) / 2;
			level = new GameConfig(screen);
			// saveData gets a fresh five-byte array before any save code runs.
			saveData = new byte[5];
			shadowFrame = 0;
			shadow = new Sprite(new String[]{"/shadow.png"}, true);
			shadow.visible = true;
			// Each step and progress change, together with reDraw, is shown by paint on the main
			// thread; the step numbers match the labels paint draws.
			step = 2;
			reDraw = true;
			background = loadImage("/cb_ui_bg.png");
			hud = loadImage("/ui.png");
			step = 21;
			reDraw = true;
			// A logo more than 20 px wider than the screen is scaled to 64 px high, keeping its
			// aspect ratio.
			if (background.getWidth() > refWidth + 20) {
				background = scaleImage(background, -1, 64, false);
			}
			loadFont();
			SpeechBubble.loadImages();
			progress = 10;
			Projectile.loadSprites();
			progress = 15;
			GameConfig.loadImages();
			progress = 20;
			numbersImage = loadImage("/nums.png");
			lifeImage = loadImage("/life.png");
			step = 3;
			progress = 25;
			reDraw = true;
			unitImages[0] = loadImage("/wolfram.png");
			System.gc();
			step = 4;
			progress = 28;
			reDraw = true;
			unitImages[1] = loadImage("/mee.png");
			step = 5;
			progress = 31;
			reDraw = true;
			unitImages[4] = loadImage("/argus.png");
			step = 6;
			progress = 34;
			reDraw = true;
			unitImages[5] = loadImage("/gwen.png");
			step = 7;
			progress = 37;
			reDraw = true;
			unitImages[2] = loadImage("/mercenary1.png");
			step = 8;
			progress = 40;
			reDraw = true;
			unitImages[3] = loadImage("/mercenary2.png");
			step = 9;
			progress = 43;
			reDraw = true;
			unitImages[6] = loadImage("/st.png");
			step = 10;
			progress = 46;
			reDraw = true;
			// Slots 7 and 8 reuse the two mercenary portraits.
			unitImages[7] = loadImage("/mercenary1.png");
			step = 11;
			progress = 52;
			reDraw = true;
			unitImages[8] = loadImage("/mercenary2.png");
			step = 12;
			progress = 55;
			reDraw = true;
			System.gc();
			Creature.loadTemplates();
			progress = 80;
			step = 20;
			reDraw = true;
			String[] frames = {"/exp0.png", "/exp1.png", "/exp2.png", "/exp3.png", "/exp4.png"};
			// The explosion sprites must exist before clearExplosions and spawnExplosion touch
			// them.
			for (int i = 0; i < explosions.length; i++) {
				explosions[i] = new Sprite(frames, true);
			}
			clearExplosions();
			GameConfig.loadSprites();
			progress = 100;
			// Music starts enabled; loadSave in the main menu then reads the saved setting if a
			// record exists.
			enableMusic();
			// Set last, so paint leaves the loading screen only after every resource has loaded.
			step = 0;
		}
	}
}
