/*
 * Holds one set of ball, bar, background and item settings, read from and written to text lines of
 * the form name(value), keyed by the L_ constants and defaulting to the V_ constants.
 * setDefaultData builds a base set from the V_ values plus any lines given, while setStageData
 * copies a base FDBSetFile and then applies one stage's lines on top of it. Both send each line
 * through takeoutDataToString and then one of the changeStringTo helpers, which return their
 * results through the shared tmp fields, so each result must be read before the next helper runs.
 * The get...DataString methods go the other way, writing each setting through addProperty as
 * name() when it matches its baseline and name(value) otherwise.
 */
import java.awt.Color;

/**
 * A new instance has null arrays and zero fields until setDefaultData or setStageData runs; the
 * serializers index direction and itemRatio and call equals on the colors, so one of those calls
 * must come first.
 */
public class FDBSetFile {


	/**
	 * A ball count of 0 read from lines is never kept: setDefaultData replaces it with
	 * V_BALL_COUNT and setStageData replaces it with BALL_CONTINUE_IN.
	 */
	static final int   BALL_CONTINUE_OUT = 0;
	/**
	 * A stage built with ballFormatFlag false starts with this count, and getStageDataString
	 * writes ball_count() whenever the stage holds it.
	 */
	static final int   BALL_CONTINUE_IN  = -2;


	/**
	 * Keys are the text before the first parenthesis of a line and are matched with String.equals,
	 * so matching is exact and case-sensitive and the name is not trimmed.
	 */
	static final String L_STAGE_MAX                    = "stage_max";
	static final String L_STAGE_START                  = "stage_start";
	static final String L_STAGE_CONTINUE               = "stage_continue";
	static final String L_PREMIUM_PAGE                 = "premium_page";

	static final String L_LIFEUP_SCORE                 = "lifeup_score";

	static final String L_BALL_COUNT                   = "ball_count";
	static final String L_BALL_SPEED                   = "ball_speed";
	static final String L_BALL_RADIUS                  = "ball_radius";
	static final String L_BALL_COLOR                   = "ball_color";
	static final String L_POWER_EFFECT                 = "power_effect";

	static final String L_BARS_LENGTH                  = "bar_length";
	static final String L_BARS_COLOR                   = "bar_color";
	static final String L_BARS_OVERHANG                = "bar_overhang";

	static final String L_DIRECTION_UP                 = "direction_up";
	static final String L_DIRECTION_DOWN               = "direction_down";
	static final String L_DIRECTION_LEFT               = "direction_left";
	static final String L_DIRECTION_RIGHT              = "direction_right";

	static final String L_BACK_COLOR                   = "back_color";
	static final String L_BACK_IMAGE                   = "back_image";

	static final String L_CLEAR_RATE                   = "clear_rate";
	static final String L_FRONT_LINE                   = "front_line";

	static final String L_ITEM_RATE                    = "item_rate";

	static final String L_ITEM_BARLONG                 = "item_barlong";
	static final String L_ITEM_BARSHORT                = "item_barshort";
	static final String L_ITEM_BALLBIG                 = "item_ballbig";
	static final String L_ITEM_BALLSMALL               = "item_ballsmall";
	static final String L_ITEM_SPEEDUP                 = "item_speedup";
	static final String L_ITEM_SPEEDDOWN               = "item_speeddown";

	static final String L_ITEM_LIFEUP                  = "item_lifeup";
	static final String L_ITEM_LIFEDOWN                = "item_lifedown";
	static final String L_ITEM_BLOCKINCREASE           = "item_blockincrease";
	static final String L_ITEM_BLOCKDECREASE           = "item_blockdecrease";
	static final String L_ITEM_SCOREUP                 = "item_scoreup";
	static final String L_ITEM_SCOREDOWN               = "item_scoredown";

	static final String L_ITEM_BLOCKHIDE               = "item_blockhide";
	static final String L_ITEM_GOTHROUGH               = "item_gothrough";
	static final String L_ITEM_KEEPIN                  = "item_keepin";
	static final String L_ITEM_BALLINCREASE             = "item_ballincrease";

	/**
	 * setDefaultData starts from these values, and getDefaultDataString compares against them, so
	 * a setting left at its default is written as an empty name().
	 */
	static final int     V_STAGE_MAX                   = 1;
	static final int     V_STAGE_START                 = 1;
	static final boolean V_STAGE_CONTINUE              = true;
	static final String  V_PREMIUM_PAGE                = null;

	static final int     V_LIFEUP_SCORE                = 500;

	static final int     V_BALL_COUNT                  = 5;
	static final int     V_BALL_SPEED                  = 15;
	static final int     V_BALL_RADIUS                 = 10;
	static final Color   V_BALL_COLOR                  = Color.white;
	static final int     V_POWER_EFFECT                = 5;

	static final int     V_BARS_LENGTH                 = 100;
	static final Color   V_BARS_COLOR                  = Color.white;
	static final int     V_BARS_OVERHANG               = 15;

	static final boolean V_DIRECTION_UP                = false;
	static final boolean V_DIRECTION_DOWN              = false;
	static final boolean V_DIRECTION_LEFT              = false;
	static final boolean V_DIRECTION_RIGHT             = false;

	static final Color   V_BACK_COLOR                  = Color.black;
	static final String  V_BACK_IMAGE                  = null;

	static final int     V_CLEAR_RATE                  = 100;
	/**
	 * Equals 3 * V_BALL_RADIUS, the lowest value the front line clamp allows with the default
	 * radius.
	 */
	static final int     V_FRONT_LINE                  = 30;

	static final int     V_ITEM_RATE                   = 15;
	/**
	 * Per-item values stored in itemRatio, with opposing items sharing a row, e.g. bar long in
	 * [0][0] and bar short in [0][1].
	 */
	static final int     V_ITEM_BARLONG                = 6;
	static final int     V_ITEM_BARSHORT               = 6;
	static final int     V_ITEM_BALLBIG                = 6;
	static final int     V_ITEM_BALLSMALL              = 6;
	static final int     V_ITEM_SPEEDUP                = 6;
	static final int     V_ITEM_SPEEDDOWN              = 6;
	static final int     V_ITEM_LIFEUP                 = 2;
	static final int     V_ITEM_LIFEDOWN               = 2;
	static final int     V_ITEM_BLOCKINCREASE          = 2;
	static final int     V_ITEM_BLOCKDECREASE          = 2;
	static final int     V_ITEM_SCOREUP                = 2;
	static final int     V_ITEM_SCOREDOWN              = 2;
	static final int     V_ITEM_BLOCKHIDE              = 1;
	static final int     V_ITEM_GOTHROUGH              = 1;
	static final int     V_ITEM_KEEPIN                 = 1;
	static final int     V_ITEM_BALLINCREASE           = 1;

	FDBFrame              frame;

	/**
	 * Only setDefaultData and getDefaultDataString touch these four; setStageData leaves them at
	 * zero, false and null.
	 */
	int                   gStageMax;
	int                   gStageStart;
	boolean               gStageContinue;
	String                gPremiumPage;

	/**
	 * Raised to 0 if negative after lines are read.
	 */
	int                   lifeupScore;

	int                   ballCount;
	int                   ballSpeed;
	int                   ballRadius;
	Color                 ballColor;
	int                   powerEffect;

	int                   barsLength;
	Color                 barsColor;
	int                   barsOverhang;

	/**
	 * Four flags indexed 0 up, 1 down, 2 left, 3 right, matching the direction_ keys.
	 */
	boolean[]             direction;

	Color                 backColor;
	String                backImage;

	/**
	 * Clamped into 0..100 after lines are read.
	 */
	int                   clearRate;
	/**
	 * Raised to at least 3 * ballRadius after lines are read.
	 */
	int                   frontLine;

	int                   itemRate;

	/**
	 * 10 rows by 2 columns; rows 3, 4, 5 and 9 hold a single item in column 0, and their column 1
	 * stays 0 because no key sets or writes it.
	 */
	int[][]               itemRatio;

	/**
	 * Outputs of the parse helpers, overwritten on every call; each one means something only right
	 * after the helper that set it returned true.
	 */
	String                tmpName;
	String                tmpValueString;
	int                   tmpValueInt;
	Color                 tmpValueColor;
	boolean               tmpValueBoolean;

	public FDBSetFile(FDBFrame frm) {
		frame                     = frm;
	}

	/**
	 * Resets every setting to its V_ default, then applies the lines in order, so a key repeated
	 * later wins, while unknown keys or values that fail to convert leave the field as it was.
	 * data and each element must be non-null. The range corrections below run only when data has
	 * at least one element, and the defaults already satisfy them.
	 */
	public void setDefaultData(String[] data) {
		gStageMax                 = V_STAGE_MAX;
		gStageStart               = V_STAGE_START;
		gStageContinue            = V_STAGE_CONTINUE;
		gPremiumPage              = V_PREMIUM_PAGE;

		lifeupScore               = V_LIFEUP_SCORE;

		ballCount                 = V_BALL_COUNT;
		ballSpeed                 = V_BALL_SPEED;
		ballRadius                = V_BALL_RADIUS;
		ballColor                 = V_BALL_COLOR;
		powerEffect               = V_POWER_EFFECT;

		barsLength                = V_BARS_LENGTH;
		barsColor                 = V_BARS_COLOR;
		barsOverhang              = V_BARS_OVERHANG;

		// Fresh arrays on each call, so arrays taken from this object earlier are not changed by
		// what follows.
		direction                 = new boolean[4];
		direction[0]              = V_DIRECTION_UP;
		direction[1]              = V_DIRECTION_DOWN;
		direction[2]              = V_DIRECTION_LEFT;
		direction[3]              = V_DIRECTION_RIGHT;

		backColor                 = V_BACK_COLOR;
		backImage                 = V_BACK_IMAGE;

		clearRate                 = V_CLEAR_RATE;
		frontLine                 = V_FRONT_LINE;

		itemRate                  = V_ITEM_RATE;
		itemRatio                 = new int[10][2];
		itemRatio[0][0]           = V_ITEM_BARLONG;
		itemRatio[0][1]           = V_ITEM_BARSHORT;
		itemRatio[1][0]           = V_ITEM_BALLBIG;
		itemRatio[1][1]           = V_ITEM_BALLSMALL;
		itemRatio[2][0]           = V_ITEM_SPEEDUP;
		itemRatio[2][1]           = V_ITEM_SPEEDDOWN;
		itemRatio[3][0]           = V_ITEM_BLOCKHIDE;
		itemRatio[4][0]           = V_ITEM_GOTHROUGH;
		itemRatio[5][0]           = V_ITEM_KEEPIN;
		itemRatio[6][0]           = V_ITEM_LIFEUP;
		itemRatio[6][1]           = V_ITEM_LIFEDOWN;
		itemRatio[7][0]           = V_ITEM_BLOCKINCREASE;
		itemRatio[7][1]           = V_ITEM_BLOCKDECREASE;
		itemRatio[8][0]           = V_ITEM_SCOREUP;
		itemRatio[8][1]           = V_ITEM_SCOREDOWN;
		itemRatio[9][0]           = V_ITEM_BALLINCREASE;

		if(data.length > 0) {
			for(int i = 0; i < data.length; i++) {

				// Lines without a non-empty name(value) shape, such as blank lines or key()
				// entries, are skipped, so the field keeps its current value; this is how an empty
				// key() written by the serializers comes to mean the default.
				if(takeoutDataToString(data[i]) != true) {
					continue;
				}


				// Each branch assigns only when the conversion succeeds, e.g. stage_max(abc) fails
				// parseInt and gStageMax stays 1.
				if(tmpName.equals(L_STAGE_MAX)) {
					if(changeStringToInt(tmpValueString)) {
						gStageMax = tmpValueInt;
					}

				} else if(tmpName.equals(L_STAGE_START)) {
					if(changeStringToInt(tmpValueString)) {
						gStageStart = tmpValueInt;
					}

				} else if(tmpName.equals(L_STAGE_CONTINUE)) {
					if(changeStringToBoolean(tmpValueString)) {
						gStageContinue = tmpValueBoolean;
					}

				} else if(tmpName.equals(L_PREMIUM_PAGE)) {
					// Text values are stored as read, with no conversion. Because key() lines are
					// skipped, lines can change these values but cannot set them back to null.
					gPremiumPage = tmpValueString;

				} else if(tmpName.equals(L_LIFEUP_SCORE)) {
					if(changeStringToInt(tmpValueString)) {
						lifeupScore = tmpValueInt;
					}


				} else if(tmpName.equals(L_BALL_COUNT)) {
					if(changeStringToInt(tmpValueString)) {
						ballCount = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_SPEED)) {
					if(changeStringToInt(tmpValueString)) {
						ballSpeed = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_RADIUS)) {
					if(changeStringToInt(tmpValueString)) {
						ballRadius = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_COLOR)) {
					// ball_color(ff0000) decodes to opaque red; a value that is not hexadecimal
					// fails, and the current color stays.
					if(changeStringToColor(tmpValueString)) {
						ballColor = tmpValueColor;
					}

				} else if(tmpName.equals(L_POWER_EFFECT)) {
					if(changeStringToInt(tmpValueString)) {
						powerEffect = tmpValueInt;
					}

				} else if(tmpName.equals(L_BARS_LENGTH)) {
					if(changeStringToInt(tmpValueString)) {
						barsLength = tmpValueInt;
					}

				} else if(tmpName.equals(L_BARS_COLOR)) {
					if(changeStringToColor(tmpValueString)) {
						barsColor = tmpValueColor;
					}

				} else if(tmpName.equals(L_BARS_OVERHANG)) {
					if(changeStringToInt(tmpValueString)) {
						barsOverhang = tmpValueInt;
					}

				} else if(tmpName.equals(L_DIRECTION_UP)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[0] = tmpValueBoolean;
					}
				} else if(tmpName.equals(L_DIRECTION_DOWN)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[1] = tmpValueBoolean;
					}
				} else if(tmpName.equals(L_DIRECTION_LEFT)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[2] = tmpValueBoolean;
					}
				} else if(tmpName.equals(L_DIRECTION_RIGHT)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[3] = tmpValueBoolean;
					}

				} else if(tmpName.equals(L_BACK_COLOR)) {
					if(changeStringToColor(tmpValueString)) {
						backColor = tmpValueColor;
					}

				} else if(tmpName.equals(L_BACK_IMAGE)) {
					backImage = tmpValueString;

				} else if(tmpName.equals(L_CLEAR_RATE)) {
					if(changeStringToInt(tmpValueString)) {
						clearRate = tmpValueInt;
					}

				} else if(tmpName.equals(L_FRONT_LINE)) {
					if(changeStringToInt(tmpValueString)) {
						frontLine = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_RATE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRate = tmpValueInt;
					}


				} else if(tmpName.equals(L_ITEM_BARLONG)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[0][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_BARSHORT)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[0][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BALLBIG)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[1][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_BALLSMALL)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[1][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_SPEEDUP)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[2][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_SPEEDDOWN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[2][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_LIFEUP)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[6][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_LIFEDOWN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[6][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BLOCKINCREASE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[7][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_BLOCKDECREASE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[7][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_SCOREUP)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[8][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_SCOREDOWN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[8][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BLOCKHIDE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[3][0] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_GOTHROUGH)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[4][0] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_KEEPIN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[5][0] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BALLINCREASE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[9][0] = tmpValueInt;
					}
				}
			}


			// Runs after every line is read, e.g. lifeup_score(-100) ends as 0.
			if(lifeupScore < 0) {
				lifeupScore = 0;
			}

			// Only an exact 0 is replaced, by the default 5; negative counts pass through
			// unchanged.
			if(ballCount == BALL_CONTINUE_OUT) {
				ballCount = V_BALL_COUNT;
			}

			// Checked after the loop, so line order does not matter: front_line(20) and
			// ball_radius(12) end with frontLine 36 whichever comes first.
			if(frontLine < 3 * ballRadius) {
				frontLine = 3 * ballRadius;
			}

			// e.g. clear_rate(150) becomes 100 and clear_rate(-5) becomes 0.
			if(clearRate < 0) {
				clearRate = 0;
			} else if(clearRate > 100) {
				clearRate = 100;
			}
		}
	}

	/**
	 * Starts from def's settings and applies this stage's lines on top. Only settings from
	 * lifeup_score onward are read, so stage_ and premium_page lines are ignored and the g fields
	 * keep their zero values. ballFormatFlag sets the ball count used when no valid ball_count
	 * line appears: def's count when true, BALL_CONTINUE_IN when false.
	 */
	public void setStageData(String[] data, boolean ballFormatFlag, FDBSetFile def) {


		// def must already be filled by setDefaultData or setStageData, since its direction and
		// itemRatio arrays are read directly.
		lifeupScore = def.lifeupScore;

		if(ballFormatFlag) {
			ballCount   = def.ballCount;
		} else {
			ballCount = BALL_CONTINUE_IN;
		}

		ballSpeed   = def.ballSpeed;

		ballRadius  = def.ballRadius;

		ballColor   = def.ballColor;

		powerEffect = def.powerEffect;

		barsLength  = def.barsLength;

		barsColor   = def.barsColor;

		barsOverhang= def.barsOverhang;

		// Copied element by element into new arrays, so edits to this stage's direction or
		// itemRatio leave def's arrays untouched.
		direction   = new boolean[4];
		for(int i = 0; i < 4; i++) {
			direction[i] = def.direction[i];
		}

		backColor   = def.backColor;

		backImage   = def.backImage;

		clearRate   = def.clearRate;

		frontLine   = def.frontLine;

		itemRate    = def.itemRate;

		itemRatio = new int[10][2];
		for(int i = 0; i < 10; i++) {
			for(int p = 0; p < 2; p++) {
				itemRatio[i][p] = def.itemRatio[i][p];
			}
		}

		if(data.length > 0) {
			for(int i = 0; i < data.length; i++) {
				// A skipped key() line keeps def's value, which matches getStageDataString writing
				// key() whenever a value equals def's.
				if(takeoutDataToString(data[i]) != true) {
					continue;
				}

				if(tmpName.equals(L_LIFEUP_SCORE)) {
					if(changeStringToInt(tmpValueString)) {
						lifeupScore = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_COUNT)) {
					if(changeStringToInt(tmpValueString)) {
						ballCount = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_SPEED)) {
					if(changeStringToInt(tmpValueString)) {
						ballSpeed = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_RADIUS)) {
					if(changeStringToInt(tmpValueString)) {
						ballRadius = tmpValueInt;
					}

				} else if(tmpName.equals(L_BALL_COLOR)) {
					if(changeStringToColor(tmpValueString)) {
						ballColor = tmpValueColor;
					}

				} else if(tmpName.equals(L_POWER_EFFECT)) {
					if(changeStringToInt(tmpValueString)) {
						powerEffect = tmpValueInt;
					}

				} else if(tmpName.equals(L_BARS_LENGTH)) {
					if(changeStringToInt(tmpValueString)) {
						barsLength = tmpValueInt;
					}

				} else if(tmpName.equals(L_BARS_COLOR)) {
					if(changeStringToColor(tmpValueString)) {
						barsColor = tmpValueColor;
					}

				} else if(tmpName.equals(L_BARS_OVERHANG)) {
					if(changeStringToInt(tmpValueString)) {
						barsOverhang = tmpValueInt;
					}

				} else if(tmpName.equals(L_DIRECTION_UP)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[0] = tmpValueBoolean;
					}
				} else if(tmpName.equals(L_DIRECTION_DOWN)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[1] = tmpValueBoolean;
					}
				} else if(tmpName.equals(L_DIRECTION_LEFT)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[2] = tmpValueBoolean;
					}
				} else if(tmpName.equals(L_DIRECTION_RIGHT)) {
					if(changeStringToBoolean(tmpValueString)) {
						direction[3] = tmpValueBoolean;
					}

				} else if(tmpName.equals(L_BACK_COLOR)) {
					if(changeStringToColor(tmpValueString)) {
						backColor = tmpValueColor;
					}

				} else if(tmpName.equals(L_BACK_IMAGE)) {
					backImage = tmpValueString;

				} else if(tmpName.equals(L_CLEAR_RATE)) {
					if(changeStringToInt(tmpValueString)) {
						clearRate = tmpValueInt;
					}

				} else if(tmpName.equals(L_FRONT_LINE)) {
					if(changeStringToInt(tmpValueString)) {
						frontLine = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_RATE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRate = tmpValueInt;
					}


				} else if(tmpName.equals(L_ITEM_BARLONG)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[0][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_BARSHORT)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[0][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BALLBIG)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[1][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_BALLSMALL)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[1][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_SPEEDUP)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[2][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_SPEEDDOWN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[2][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_LIFEUP)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[6][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_LIFEDOWN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[6][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BLOCKINCREASE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[7][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_BLOCKDECREASE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[7][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_SCOREUP)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[8][0] = tmpValueInt;
					}
				} else if(tmpName.equals(L_ITEM_SCOREDOWN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[8][1] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BLOCKHIDE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[3][0] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_GOTHROUGH)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[4][0] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_KEEPIN)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[5][0] = tmpValueInt;
					}

				} else if(tmpName.equals(L_ITEM_BALLINCREASE)) {
					if(changeStringToInt(tmpValueString)) {
						itemRatio[9][0] = tmpValueInt;
					}
				}
			}


			if(lifeupScore < 0) {
				lifeupScore = 0;
			}

			// Here a 0 becomes BALL_CONTINUE_IN instead of a default count, so ball_count(0)
			// stores -2.
			if(ballCount == BALL_CONTINUE_OUT) {
				ballCount = BALL_CONTINUE_IN;
			}

			// Uses this stage's radius, which may differ from def's: a stage with ball_radius(20)
			// and an inherited front line of 30 ends with 60.
			if(frontLine < 3 * ballRadius) {
				frontLine = 3 * ballRadius;
			}

			if(clearRate < 0) {
				clearRate = 0;
			} else if(clearRate > 100) {
				clearRate = 100;
			}
		}
	}

	/**
	 * Accepts exactly 0 or 1; anything else, such as true or a 1 with spaces around it, returns
	 * false and leaves tmpValueBoolean unchanged.
	 */
	private boolean changeStringToBoolean(String data) {
		if(data.equals("0")) {
			tmpValueBoolean = false;
			return true;
		} else if(data.equals("1")) {
			tmpValueBoolean = true;
			return true;
		}
		return false;
	}

	/**
	 * Reads data as hexadecimal by adding the 0x prefix, e.g. 00ff00 gives opaque green.
	 * Color.decode throws NumberFormatException on bad text, which becomes false with
	 * tmpValueColor left unchanged.
	 */
	private boolean changeStringToColor(String data) {
		try {
			tmpValueColor = Color.decode("0x" + data);
			return true;
		} catch(NumberFormatException e) {
			return false;
		}
	}

	/**
	 * No trimming is done, so 20 with spaces around it fails, as does a number outside int range;
	 * on failure tmpValueInt keeps its previous value.
	 */
	private boolean changeStringToInt(String data) {
		try {
			tmpValueInt = Integer.parseInt(data);
			return true;
		} catch(NumberFormatException e) {
			return false;
		}
	}

	// Splits a "name(value)" line into tmpName and tmpValueString; empty name or value is rejected.
	private boolean takeoutDataToString(String data) {
		// ball_speed(20) gives i1 = 10 and i2 = 13, so the name is ball_speed and the value is 20.
		// The closing parenthesis is searched from i1 onward, and any text after it is ignored.
		int i1 = data.indexOf('(');
		if(i1 == -1 || i1 == 0) {
			return false;
		}
		int i2 = data.indexOf(')', i1);
		if(i2 == -1 || i2 == i1 + 1) {
			return false;
		}
		tmpName        = data.substring(0, i1);
		tmpValueString = data.substring(i1 + 1, i2);
		return true;
	}

	/**
	 * Writes only the stage_max line, as stage_max() when gStageMax is 1.
	 */
	public String getFirstDefaultDataString() {
		StringBuffer buf = new StringBuffer();
		addProperty(buf, gStageMax     , V_STAGE_MAX, L_STAGE_MAX);
		return buf.toString();
	}

	/**
	 * Accepts any array of at most one line, including an empty one, without looking at its
	 * contents.
	 */
	public static boolean checkFirstDefaultData(String[] data) {
		if(data.length > 1) {
			return false;
		}
		return true;
	}

	/**
	 * Writes every setting against the V_ defaults in a fixed order, with an extra FDBFileIO.BR
	 * between groups. Each key() entry reads back as its default, because setDefaultData skips it.
	 */
	public String getDefaultDataString() {
		StringBuffer buf = new StringBuffer();
		addProperty(buf, gStageMax          , V_STAGE_MAX      , L_STAGE_MAX);
		addProperty(buf, gStageStart        , V_STAGE_START    , L_STAGE_START);
		addProperty(buf, gStageContinue     , V_STAGE_CONTINUE , L_STAGE_CONTINUE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, gPremiumPage       , V_PREMIUM_PAGE   , L_PREMIUM_PAGE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, lifeupScore        , V_LIFEUP_SCORE   , L_LIFEUP_SCORE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, ballCount          , V_BALL_COUNT     , L_BALL_COUNT);
		addProperty(buf, ballSpeed          , V_BALL_SPEED     , L_BALL_SPEED);
		addProperty(buf, ballRadius         , V_BALL_RADIUS    , L_BALL_RADIUS);
		addProperty(buf, ballColor          , V_BALL_COLOR     , L_BALL_COLOR);
		buf.append(FDBFileIO.BR);
		addProperty(buf, powerEffect        , V_POWER_EFFECT   , L_POWER_EFFECT);
		buf.append(FDBFileIO.BR);
		addProperty(buf, barsLength         , V_BARS_LENGTH    , L_BARS_LENGTH);
		addProperty(buf, barsColor          , V_BARS_COLOR     , L_BARS_COLOR);
		addProperty(buf, barsOverhang       , V_BARS_OVERHANG  , L_BARS_OVERHANG);
		buf.append(FDBFileIO.BR);
		addProperty(buf, direction[0]       , V_DIRECTION_UP   , L_DIRECTION_UP);
		addProperty(buf, direction[1]       , V_DIRECTION_DOWN , L_DIRECTION_DOWN);
		addProperty(buf, direction[2]       , V_DIRECTION_LEFT , L_DIRECTION_LEFT);
		addProperty(buf, direction[3]       , V_DIRECTION_RIGHT, L_DIRECTION_RIGHT);
		buf.append(FDBFileIO.BR);
		addProperty(buf, backColor          , V_BACK_COLOR     , L_BACK_COLOR);
		addProperty(buf, backImage          , V_BACK_IMAGE     , L_BACK_IMAGE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, clearRate          , V_CLEAR_RATE     , L_CLEAR_RATE);
		addProperty(buf, frontLine          , V_FRONT_LINE     , L_FRONT_LINE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, itemRate           , V_ITEM_RATE      , L_ITEM_RATE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, itemRatio[0][0]    , V_ITEM_BARLONG   , L_ITEM_BARLONG);
		addProperty(buf, itemRatio[0][1]    , V_ITEM_BARSHORT  , L_ITEM_BARSHORT);
		addProperty(buf, itemRatio[1][0]    , V_ITEM_BALLBIG   , L_ITEM_BALLBIG);
		addProperty(buf, itemRatio[1][1]    , V_ITEM_BALLSMALL , L_ITEM_BALLSMALL);
		addProperty(buf, itemRatio[2][0]    , V_ITEM_SPEEDUP   , L_ITEM_SPEEDUP);
		addProperty(buf, itemRatio[2][1]    , V_ITEM_SPEEDDOWN , L_ITEM_SPEEDDOWN);
		addProperty(buf, itemRatio[3][0]    , V_ITEM_BLOCKHIDE , L_ITEM_BLOCKHIDE);
		addProperty(buf, itemRatio[4][0]    , V_ITEM_GOTHROUGH , L_ITEM_GOTHROUGH);
		addProperty(buf, itemRatio[5][0]    , V_ITEM_KEEPIN    , L_ITEM_KEEPIN);
		addProperty(buf, itemRatio[6][0]    , V_ITEM_LIFEUP    , L_ITEM_LIFEUP);
		addProperty(buf, itemRatio[6][1]    , V_ITEM_LIFEDOWN  , L_ITEM_LIFEDOWN);
		addProperty(buf, itemRatio[7][0]    , V_ITEM_BLOCKINCREASE, L_ITEM_BLOCKINCREASE);
		addProperty(buf, itemRatio[7][1]    , V_ITEM_BLOCKDECREASE, L_ITEM_BLOCKDECREASE);
		addProperty(buf, itemRatio[8][0]    , V_ITEM_SCOREUP   , L_ITEM_SCOREUP);
		addProperty(buf, itemRatio[8][1]    , V_ITEM_SCOREDOWN , L_ITEM_SCOREDOWN);
		addProperty(buf, itemRatio[9][0]    , V_ITEM_BALLINCREASE, L_ITEM_BALLINCREASE);
		return buf.toString();
	}

	/**
	 * Writes only the per-stage settings, each compared with def instead of the V_ constants, so
	 * unchanged ones come out empty and are inherited from def when setStageData reads them.
	 * ball_count alone is compared with BALL_CONTINUE_IN, so a stage holding -2 writes
	 * ball_count().
	 */
	public String getStageDataString(FDBSetFile def) {
		StringBuffer buf = new StringBuffer();
		addProperty(buf, lifeupScore        , def.lifeupScore  , L_LIFEUP_SCORE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, ballCount          , BALL_CONTINUE_IN , L_BALL_COUNT);
		addProperty(buf, ballSpeed          , def.ballSpeed    , L_BALL_SPEED);
		addProperty(buf, ballRadius         , def.ballRadius   , L_BALL_RADIUS);
		addProperty(buf, ballColor          , def.ballColor    , L_BALL_COLOR);
		buf.append(FDBFileIO.BR);
		addProperty(buf, powerEffect        , def.powerEffect  , L_POWER_EFFECT);
		buf.append(FDBFileIO.BR);
		addProperty(buf, barsLength         , def.barsLength   , L_BARS_LENGTH);
		addProperty(buf, barsColor          , def.barsColor    , L_BARS_COLOR);
		addProperty(buf, barsOverhang       , def.barsOverhang , L_BARS_OVERHANG);
		buf.append(FDBFileIO.BR);
		addProperty(buf, direction[0]       , def.direction[0] , L_DIRECTION_UP);
		addProperty(buf, direction[1]       , def.direction[1] , L_DIRECTION_DOWN);
		addProperty(buf, direction[2]       , def.direction[2] , L_DIRECTION_LEFT);
		addProperty(buf, direction[3]       , def.direction[3] , L_DIRECTION_RIGHT);
		buf.append(FDBFileIO.BR);
		addProperty(buf, backColor          , def.backColor    , L_BACK_COLOR);
		addProperty(buf, backImage          , def.backImage    , L_BACK_IMAGE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, clearRate          , def.clearRate    , L_CLEAR_RATE);
		addProperty(buf, frontLine          , def.frontLine    , L_FRONT_LINE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, itemRate           , def.itemRate     , L_ITEM_RATE);
		buf.append(FDBFileIO.BR);
		addProperty(buf, itemRatio[0][0]    , def.itemRatio[0][0] , L_ITEM_BARLONG);
		addProperty(buf, itemRatio[0][1]    , def.itemRatio[0][1] , L_ITEM_BARSHORT);
		addProperty(buf, itemRatio[1][0]    , def.itemRatio[1][0] , L_ITEM_BALLBIG);
		addProperty(buf, itemRatio[1][1]    , def.itemRatio[1][1] , L_ITEM_BALLSMALL);
		addProperty(buf, itemRatio[2][0]    , def.itemRatio[2][0] , L_ITEM_SPEEDUP);
		addProperty(buf, itemRatio[2][1]    , def.itemRatio[2][1] , L_ITEM_SPEEDDOWN);
		addProperty(buf, itemRatio[3][0]    , def.itemRatio[3][0] , L_ITEM_BLOCKHIDE);
		addProperty(buf, itemRatio[4][0]    , def.itemRatio[4][0] , L_ITEM_GOTHROUGH);
		addProperty(buf, itemRatio[5][0]    , def.itemRatio[5][0] , L_ITEM_KEEPIN);
		addProperty(buf, itemRatio[6][0]    , def.itemRatio[6][0] , L_ITEM_LIFEUP);
		addProperty(buf, itemRatio[6][1]    , def.itemRatio[6][1] , L_ITEM_LIFEDOWN);
		addProperty(buf, itemRatio[7][0]    , def.itemRatio[7][0] , L_ITEM_BLOCKINCREASE);
		addProperty(buf, itemRatio[7][1]    , def.itemRatio[7][1] , L_ITEM_BLOCKDECREASE);
		addProperty(buf, itemRatio[8][0]    , def.itemRatio[8][0] , L_ITEM_SCOREUP);
		addProperty(buf, itemRatio[8][1]    , def.itemRatio[8][1] , L_ITEM_SCOREDOWN);
		addProperty(buf, itemRatio[9][0]    , def.itemRatio[9][0] , L_ITEM_BALLINCREASE);
		return buf.toString();
	}

	/**
	 * Writes lavel() when value equals def, or lavel(value) otherwise, e.g. 20 against 15 gives
	 * ball_speed(20); each entry ends with FDBFileIO.BR.
	 */
	private static void addProperty(StringBuffer buf, int value, int def, String lavel) {
		if(value == def) {
			buf.append(lavel).append("()").append(FDBFileIO.BR);
		} else {
			buf.append(lavel).append("(").append(value).append(")").append(FDBFileIO.BR);
		}
	}

	/**
	 * A differing flag is written as 1 or 0, the only forms changeStringToBoolean accepts on
	 * reading.
	 */
	private static void addProperty(StringBuffer buf, boolean value, boolean def, String lavel) {
		if(value == def) {
			buf.append(lavel).append("()").append(FDBFileIO.BR);
		} else {
			if(value) {
				buf.append(lavel).append("(1)").append(FDBFileIO.BR);
			} else {
				buf.append(lavel).append("(0)").append(FDBFileIO.BR);
			}
		}
	}

	/**
	 * A null value always writes lavel(), and a non-null value against a null def is always
	 * written out. Otherwise equal text is written empty and different text in full.
	 */
	private static void addProperty(StringBuffer buf, String value, String def, String lavel) {
		if(value == null) {
			buf.append(lavel).append("()").append(FDBFileIO.BR);
		} else if(def == null) {
			buf.append(lavel).append("(").append(value).append(")").append(FDBFileIO.BR);
		} else if(value.equals(def)) {
			buf.append(lavel).append("()").append(FDBFileIO.BR);
		} else {
			buf.append(lavel).append("(").append(value).append(")").append(FDBFileIO.BR);
		}
	}

	/**
	 * value must be non-null because equals is called on it. Alpha is masked off and leading zeros
	 * are dropped, e.g. blue 0x0000ff is written as ff, which Color.decode reads back as 0x0000ff.
	 */
	private static void addProperty(StringBuffer buf, Color value, Color def, String lavel) {
		if(value.equals(def)) {
			buf.append(lavel).append("()").append(FDBFileIO.BR);
		} else {
			String v = Integer.toHexString(value.getRGB() & 0x00ffffff);
			buf.append(lavel).append("(").append(v).append(")").append(FDBFileIO.BR);
		}
	}
}
