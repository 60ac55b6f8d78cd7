/*
 * Runs the ball-and-bar game. A Swing timer calls step every 30 ms; step moves each ball in short
 * sub-steps against the sides, the bars and a grid of blocks, then moves the falling items. Mouse
 * and key events move the shared bar position and call action, which launches held balls or leaves
 * pause, clear and game over. Breaking a block adds score, may drop an item and may clear the
 * stage. makePuzzle and startStage rebuild the stage helpers, and paintComponent draws the field
 * between status text and a hint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * パズルのフィールドを表示するパネルクラス
 * 上にステータス、下にヒントを表示し、その間のフィールドでゲームを進める。
 */
public class FDBPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener {

	// ゲームの状態
	static final int PLAY = 0 ;		// プレイ中（発射待ちを含む）
	static final int PAUSE = 1 ;	// 一時停止
	static final int CLEAR = 2 ;	// ステージクリア
	static final int OVER = 3 ;		// ゲームオーバー
	static final int ALLCLEAR = 4 ;	// オールクリア

	// 状態ごとの表示
	static final String[] MESSAGE = { null, "PAUSE", "STAGE CLEAR", "GAME OVER", "ALL CLEAR" } ;
	/**
	 * Indexed by state like MESSAGE, so both arrays need one entry for each state constant.
	 */
	static final String[] HINT = {
		"マウス・矢印キーでバーを動かし、クリック・スペースキーで発射",
		"一時停止中　クリックかキーで再開",
		"ステージクリア！　クリックで次のステージへ",
		"ゲームオーバー　クリックでやり直し",
		"オールクリア！　ステージメニューで選び直せます"
	} ;

	// フィールドの位置（全体サイズより横30、上75、下45小さい）
	static final int SIDE_SPACE = 15, TOP_SPACE = 75, BOTTOM_SPACE = 45 ;

	static final int FRAME_TIME = 30 ;	// 1フレームのミリ秒
	static final int ITEM_TIME = 300 ;	// ブロック不可視・貫通の続くフレーム数
	static final int ITEM_BLOCKS = 5 ;	// ブロック増加・減少で変わる数
	static final int ITEM_SCORE = 10 ;	// 得点増加・減少の点数
	static final int KEY_STEP = 20 ;	// 矢印キー1回のバーの移動
	/**
	 * Used beside a unit inward component before normalising: (0.6, 1) becomes about (0.51, 0.86).
	 */
	static final double LAUNCH = 0.6 ;	// 発射の向きのバーに沿った成分
	/**
	 * Keeps a bar bounce from sending the ball almost parallel to the bar.
	 */
	static final double MIN_OUT = 0.3 ;	// バーで跳ね返った後のバーから離れる成分の最小
	/**
	 * E.g. a bar that moved 10 pixels with power 5 adds 10 * 5 / 50 = 1 to the component along the
	 * bar.
	 */
	static final int POWER_SCALE = 50 ;	// バーの動き×反発力の強さをこれで割って向きに足す
	static final double SPLIT_ANGLE = Math.PI / 6 ;	// 分裂したボールの角度

	// 辺ごとのフィールドの内向き（FDBBars.UP などの順）
	static final int[] NX = { 0, 0, 1, -1 }, NY = { 1, -1, 0, 0 } ;

	// ブロックの色の文字（FDBImageSupply の順）
	static final String COLORS = "wyomrtkglapb" ;

	FDBFrame frame ;
	FDBStageLoader stage ;
	FDBGeneral general ;
	FDBImageSupply images ;
	FDBSound sound ;
	FDBBall ball ;
	FDBBars bars ;
	ArrayList<FDBItem> items = new ArrayList<>() ;
	JScrollPane scroll ;
	Timer timer ;
	Random random = new Random() ;

	int fieldW, fieldH ;	// フィールドの大きさ
	/**
	 * One of PLAY to ALLCLEAR, and also the index into MESSAGE and HINT.
	 */
	int state ;
	boolean debug ;

	// ブロック
	int rows, cols ;
	/**
	 * A hit count of 0 means no block there; blockFirst keeps the starting value so changeBlocks
	 * can restore it.
	 */
	int[][] blockColor, blockHits, blockFirst ;	// 色・残りの耐久・最初の耐久
	double blockX, blockY, blockW, blockH ;	// 左上とマスの大きさ
	int blockAll, blockLeft ;	// 最初の数・残りの数

	/**
	 * Reset by each bar contact and passed to the score before it grows, so the first block after
	 * a bounce scores with combo 0.
	 */
	int combo ;		// ボールがバーに触れてから壊したブロック数
	int hideTime, throughTime ;	// ブロック不可視・貫通の残りフレーム
	/**
	 * Used up by the first bar contact, so one item catches one ball.
	 */
	boolean catchFlag ;	// 次にバーに触れたボールを保持する

	// コンストラクタ
	public FDBPanel(FDBFrame frm, Dimension size) {
		frame = frm ;
		// The panel must be focusable for keyPressed to be delivered.
		setFocusable(true) ;
		addMouseListener(this) ;
		addMouseMotionListener(this) ;
		addKeyListener(this) ;
		makePuzzle(size) ;
		// A Swing Timer fires on the event thread, so step never runs at the same time as the
		// listeners or painting.
		timer = new Timer(FRAME_TIME, e -> step()) ;
		timer.start() ;
	}

	// ファイルからパズルを作り直す
	public void makePuzzle(Dimension size) {
		setPreferredSize(size) ;
		// E.g. a size of 600 x 500 gives a 570 x 380 field.
		fieldW = size.width - 2 * SIDE_SPACE ;
		fieldH = size.height - TOP_SPACE - BOTTOM_SPACE ;
		stage = new FDBStageLoader(frame) ;
		general = new FDBGeneral(stage, frame) ;
		sound = new FDBSound(frame) ;
		// Cleared so that startStage builds a new image supply instead of reformatting the old
		// one.
		images = null ;
		startStage(true) ;
		revalidate() ;
	}

	// ステージ変更
	void changeStage(int order) {
		general.formatStage(order, stage) ;
		// Only O_NEXT carries the remaining ball count over into the next stage.
		startStage(order != FDBGeneral.O_NEXT) ;
	}

	// 読み込んだステージを始める（fresh:前のステージのボール数を引き継がない）
	void startStage(boolean fresh) {
		FDBSetFile s = stage.s1 ;
		int count = s.ballCount ;
		// A continue setting takes the previous count when moving on; otherwise stage 0's count,
		// or the built-in default if stage 0 also says continue.
		if ( count == FDBSetFile.BALL_CONTINUE_IN ) {
			if ( ! fresh ) count = ball.count ;
			else if ( stage.s0.ballCount != FDBSetFile.BALL_CONTINUE_IN ) count = stage.s0.ballCount ;
			else count = FDBSetFile.V_BALL_COUNT ;
		}
		ball = new FDBBall(s, count) ;
		bars = new FDBBars(s, fieldW, fieldH) ;
		if ( images == null ) images = new FDBImageSupply(stage, ball, bars, frame) ;
		else images.formatImages(stage, ball, bars, frame) ;
		// Blocks are built after the bars because their margin uses the bar thickness.
		makeBlocks() ;
		items.clear() ;
		combo = hideTime = throughTime = 0 ;
		catchFlag = false ;
		newBall() ;
		state = PLAY ;
		repaint() ;
	}

	// ブロック配置の読み込み（stageBlocksPlace は書き換えない）
	void makeBlocks() {
		String[] place = stage.stageBlocksPlace ;
		String[][] cells = new String[place.length][] ;
		rows = place.length ;
		cols = 0 ;
		for ( int r = 0 ; r < rows ; r ++ ) {
			// Rows may hold different numbers of cells; cols takes the widest row, and cells
			// missing from shorter rows stay empty.
			cells[r] = place[r].split(",") ;
			cols = Math.max(cols, cells[r].length) ;
		}
		blockColor = new int[rows][cols] ;
		blockHits = new int[rows][cols] ;
		blockFirst = new int[rows][cols] ;
		blockAll = 0 ;
		for ( int r = 0 ; r < rows ; r ++ ) {
			for ( int c = 0 ; c < cells[r].length ; c ++ ) {
				String cell = cells[r][c].trim() ;
				// A cell needs a color letter and a number, e.g. "r3" gives color index 4 with 3
				// hits; cells with one character or an unknown letter stay empty.
				int color = cell.length() > 1 ? COLORS.indexOf(cell.charAt(0)) : -1 ;
				if ( color < 0 ) continue ;	// "n" はブロックなし
				blockColor[r][c] = color ;
				// A count of 0 stores the color but is neither counted nor drawn.
				blockHits[r][c] = blockFirst[r][c] = Integer.parseInt(cell.substring(1)) ;
				if ( blockHits[r][c] > 0 ) blockAll ++ ;
			}
		}
		blockLeft = blockAll ;
		// バーの高さとバーとブロックの隙間を四辺から空ける
		int m = bars.thick + stage.s1.frontLine ;
		// E.g. bar thickness 10 and frontLine 20 leave a 30-pixel margin on every side.
		blockX = blockY = m ;
		// Cells are sized as doubles so the grid fills the area exactly; e.g. width 570, margin 30
		// and 10 columns give 51.
		blockW = (double) (fieldW - 2 * m) / cols ;
		blockH = (double) (fieldH - 2 * m) / rows ;
	}

	// 新しいボールをバーに乗せる（下・上・左・右の順に開いた辺）
	void newBall() {
		FDBBall.Ball b = new FDBBall.Ball() ;
		// Falls back to the bottom when no side has a bar.
		b.hold = FDBBars.DOWN ;
		for ( int s : new int[] { FDBBars.DOWN, FDBBars.UP, FDBBars.LEFT, FDBBars.RIGHT } ) {
			if ( bars.open[s] ) {
				b.hold = s ;
				break ;
			}
		}
		ball.list.add(b) ;
		holdPosition(b) ;
	}

	// 保持されたボールをバーの上に置く
	void holdPosition(FDBBall.Ball b) {
		// The distance from the edge puts the ball's center one radius off the bar surface.
		double d = bars.thick + ball.radius ;
		if ( b.hold == FDBBars.UP ) { b.x = bars.x + b.offset ; b.y = d ; }
		else if ( b.hold == FDBBars.DOWN ) { b.x = bars.x + b.offset ; b.y = fieldH - d ; }
		else if ( b.hold == FDBBars.LEFT ) { b.x = d ; b.y = bars.y + b.offset ; }
		else { b.x = fieldW - d ; b.y = bars.y + b.offset ; }
	}

	// 保持されたボールの発射
	void launch(FDBBall.Ball b) {
		// Top and bottom bars use 0.6 along x with the inward y; side bars swap the axes.
		if ( b.hold <= FDBBars.DOWN ) b.setDirection(LAUNCH, NY[b.hold]) ;
		else b.setDirection(NX[b.hold], LAUNCH) ;
		b.hold = -1 ;
	}

	// クリック・スペースキーの処理
	void action() {
		if ( state == PLAY ) {
			// Every held ball launches at once.
			for ( FDBBall.Ball b : ball.list ) if ( b.hold >= 0 ) launch(b) ;
		} else if ( state == PAUSE ) {
			state = PLAY ;
		} else if ( state == CLEAR ) {
			changeStage(FDBGeneral.O_NEXT) ;
		} else if ( state == OVER ) {
			// With continue on, a game over replays the same stage; otherwise play restarts at the
			// first.
			changeStage(general.stageContinue ? FDBGeneral.O_SAME : FDBGeneral.O_FIRST) ;
		}
		repaint() ;
	}

	// 1フレーム進める
	void step() {
		if ( state == PLAY ) {
			if ( hideTime > 0 ) hideTime -- ;
			if ( throughTime > 0 ) throughTime -- ;
			// Loops over copies because balls and items can be removed or added mid-loop; the
			// state check stops once a clear or game over happens.
			for ( FDBBall.Ball b : new ArrayList<>(ball.list) ) {
				if ( state == PLAY ) moveBall(b) ;
			}
			for ( FDBItem it : new ArrayList<>(items) ) {
				if ( state == PLAY ) moveItem(it) ;
			}
			// Runs only when every ball has left the field this frame.
			if ( state == PLAY && ball.list.isEmpty() ) missBall() ;
		}
		// Recorded each frame, even while paused, so hitBar measures the bar's movement since the
		// previous frame.
		bars.lastX = bars.x ;
		bars.lastY = bars.y ;
		repaint() ;
	}

	// ボールの移動（半径ずつ動かして当たりを調べる）
	void moveBall(FDBBall.Ball b) {
		if ( b.hold >= 0 ) {
			holdPosition(b) ;
			return ;
		}
		// Splits the move into sub-steps no longer than the radius so a fast ball cannot pass
		// through a block; e.g. speed 12 and radius 5 give 3 steps of 4 pixels.
		int n = (ball.speed + ball.radius - 1) / ball.radius ;
		// Stops early once the ball is caught or the stage ends.
		for ( int i = 0 ; i < n && b.hold < 0 && state == PLAY ; i ++ ) {
			b.x += b.dx * ball.speed / n ;
			b.y += b.dy * ball.speed / n ;
			if ( hitSides(b) ) {
				sound.playSE(FDBSound.SE_OUT) ;
				ball.list.remove(b) ;
				return ;
			}
			hitBlocks(b) ;
		}
	}

	// 辺までの距離
	double distance(double x, double y, int s) {
		// Signed distance, negative once the point is beyond that side.
		if ( s == FDBBars.UP ) return y ;
		if ( s == FDBBars.DOWN ) return fieldH - y ;
		if ( s == FDBBars.LEFT ) return x ;
		return fieldW - x ;
	}

	// 壁・バーとの当たり（開いた辺から出たら true）
	boolean hitSides(FDBBall.Ball b) {
		for ( int s = 0 ; s < 4 ; s ++ ) {
			double dist = distance(b.x, b.y, s) ;
			// Leaving through an open side is tested before direction, so a ball past that edge is
			// always lost.
			if ( bars.open[s] && dist < 0 ) return true ;
			// Skips sides the ball moves away from, so a bounce is not undone on the next
			// sub-step.
			if ( b.dx * NX[s] + b.dy * NY[s] >= 0 ) continue ;	// 辺へ向かっていない
			if ( ! bars.open[s] ) {
				// A closed side acts as a wall one radius in from the edge.
				if ( dist < ball.radius ) {
					reflect(b, s) ;
					sound.playSE(FDBSound.SE_REFLEX) ;
				}
			} else {
				int[] rc = bars.rect(s) ;
				if ( touches(b, rc[0], rc[1], rc[2], rc[3]) ) hitBar(b, s) ;
			}
		}
		return false ;
	}

	// 辺に対して跳ね返る
	void reflect(FDBBall.Ball b, int s) {
		if ( s <= FDBBars.DOWN ) b.dy = - b.dy ;
		else b.dx = - b.dx ;
	}

	// 円と矩形の重なり
	boolean touches(FDBBall.Ball b, double l, double t, double r, double btm) {
		// Clamping the center into the rectangle gives its nearest point; the strict < means bare
		// contact does not count.
		double cx = b.x - Math.max(l, Math.min(r, b.x)) ;
		double cy = b.y - Math.max(t, Math.min(btm, b.y)) ;
		return cx * cx + cy * cy < ball.radius * ball.radius ;
	}

	// バーに当たった
	void hitBar(FDBBall.Ball b, int s) {
		combo = 0 ;
		if ( catchFlag ) {
			catchFlag = false ;
			b.hold = s ;
			// The offset along the bar keeps the ball at the same spot while the bar moves.
			b.offset = s <= FDBBars.DOWN ? b.x - bars.x : b.y - bars.y ;
			holdPosition(b) ;
			sound.playSE(FDBSound.SE_CATCH) ;
			return ;
		}
		reflect(b, s) ;
		// Bar movement since the last frame, along the bar's own axis.
		int move = s <= FDBBars.DOWN ? bars.x - bars.lastX : bars.y - bars.lastY ;
		int power = stage.s1.powerEffect ;
		if ( move == 0 || power == 0 ) {
			sound.playSE(FDBSound.SE_REFLEX) ;
			return ;
		}
		// バーの動きを向きに足す（バーに沿った成分 t、離れる成分 o）
		double t = (s <= FDBBars.DOWN ? b.dx : b.dy) + (double) move * power / POWER_SCALE ;
		double o = s <= FDBBars.DOWN ? b.dy : b.dx ;
		double len = Math.sqrt(t * t + o * o) ;
		t /= len ;
		o /= len ;
		// A too-shallow result is clamped to o = ±0.3 and t = ±0.954, so the length stays 1.
		if ( Math.abs(o) < MIN_OUT ) {
			o = Math.signum(o) * MIN_OUT ;
			t = Math.signum(t) * Math.sqrt(1 - MIN_OUT * MIN_OUT) ;
		}
		if ( s <= FDBBars.DOWN ) { b.dx = t ; b.dy = o ; }
		else { b.dx = o ; b.dy = t ; }
		sound.playSE(FDBSound.SE_POWER) ;
	}

	// ブロックとの当たり
	void hitBlocks(FDBBall.Ball b) {
		int rad = ball.radius ;
		// Only cells under the ball's bounding box are checked, clamped to the grid.
		int c0 = Math.max(0, (int) Math.floor((b.x - rad - blockX) / blockW)) ;
		int c1 = Math.min(cols - 1, (int) Math.floor((b.x + rad - blockX) / blockW)) ;
		int r0 = Math.max(0, (int) Math.floor((b.y - rad - blockY) / blockH)) ;
		int r1 = Math.min(rows - 1, (int) Math.floor((b.y + rad - blockY) / blockH)) ;
		boolean flipX = false, flipY = false ;
		for ( int r = r0 ; r <= r1 ; r ++ ) {
			for ( int c = c0 ; c <= c1 ; c ++ ) {
				if ( blockHits[r][c] == 0 ) continue ;
				double l = blockX + c * blockW, t = blockY + r * blockH ;
				if ( ! touches(b, l, t, l + blockW, t + blockH) ) continue ;
				if ( throughTime == 0 ) {
					// 当たった面で跳ね返る（離れていく向きなら当たりにしない）
					double vx = b.x - Math.max(l, Math.min(l + blockW, b.x)) ;
					double vy = b.y - Math.max(t, Math.min(t + blockH, b.y)) ;
					if ( Math.abs(vx) > Math.abs(vy) ) {
						// A ball already moving away from that face is not counted as a hit.
						if ( vx * b.dx >= 0 ) continue ;
						flipX = true ;
					} else {
						if ( vy * b.dy > 0 ) continue ;
						flipY = true ;
					}
					blockHits[r][c] -- ;
				} else {
					blockHits[r][c] = 0 ;	// 貫通中は一度で壊れる
				}
				if ( blockHits[r][c] == 0 ) breakBlock(r, c) ;
				else sound.playSE(FDBSound.SE_REFLEX) ;
			}
		}
		// Flips are applied once after all cells, so two neighbouring blocks hit on the same face
		// reverse the ball only once.
		if ( flipX ) b.dx = - b.dx ;
		if ( flipY ) b.dy = - b.dy ;
	}

	// ブロックが壊れた
	void breakBlock(int r, int c) {
		blockHits[r][c] = 0 ;
		blockLeft -- ;
		sound.playSE(FDBSound.SE_BREAK) ;
		// The score uses the combo before it grows, and addScore's result decides whether a ball
		// is added.
		ball.countBonus(general.addScore(combo)) ;
		combo ++ ;
		dropItem(r, c) ;
		// Clears when the broken share reaches clearRate percent; e.g. 40 blocks at 80 percent
		// clear at 32, since 3200 >= 3200.
		if ( state == PLAY && (blockAll - blockLeft) * 100 >= stage.s1.clearRate * blockAll ) stageClear() ;
	}

	// アイテムを出す（一番近い開いた辺へ進む）
	void dropItem(int r, int c) {
		int total = FDBItem.total(stage.s1.itemRatio) ;
		// itemRate is a percentage: nextInt(100) gives 0 to 99, so a rate of 30 drops on 30 of the
		// 100 values.
		if ( total == 0 || random.nextInt(100) >= stage.s1.itemRate ) return ;
		double x = blockX + (c + 0.5) * blockW, y = blockY + (r + 0.5) * blockH ;
		int side = -1 ;
		for ( int s = 0 ; s < 4 ; s ++ ) {
			// Picks the nearest open side; on a tie the earlier side in UP, DOWN, LEFT, RIGHT
			// order wins.
			if ( bars.open[s] && ( side < 0 || distance(x, y, s) < distance(x, y, side) ) ) side = s ;
		}
		if ( side >= 0 ) items.add(new FDBItem(stage.s1.itemRatio, random.nextInt(total), x, y, side)) ;
	}

	// アイテムの移動（バーが取る、辺を越えたら消える）
	void moveItem(FDBItem it) {
		it.move() ;
		double h = FDBItem.SIZE / 2.0 ;
		for ( int s = 0 ; s < 4 ; s ++ ) {
			if ( ! bars.open[s] ) continue ;
			int[] rc = bars.rect(s) ;
			// Overlap of the item's square with each open bar's rectangle.
			if ( it.x + h > rc[0] && it.x - h < rc[2] && it.y + h > rc[1] && it.y - h < rc[3] ) {
				items.remove(it) ;
				takeItem(it) ;
				return ;
			}
		}
		// Removed once more than half its size has passed the edge it heads for.
		if ( distance(it.x, it.y, it.side) < - h ) items.remove(it) ;
	}

	// アイテムの効果
	void takeItem(FDBItem it) {
		// Pair 0 is the increasing effect, pair 1 the decreasing one.
		boolean up = it.pair == 0 ;
		switch ( it.kind ) {
		case 0: bars.length = change(bars.length, bars.lengthNormal, up) ; break ;
		case 1: ball.radius = change(ball.radius, ball.radiusNormal, up) ; break ;
		case 2: ball.speed = change(ball.speed, ball.speedNormal, up) ; break ;
		case 3: hideTime = ITEM_TIME ; break ;
		case 4: throughTime = ITEM_TIME ; break ;
		case 5: catchFlag = true ; break ;
		case 6:
			if ( up ) ball.countBonus(true) ;
			else if ( ball.count > 1 ) ball.count -- ;
			break ;
		case 7: changeBlocks(up) ; break ;
		case 8: general.operateScoreFromItem(it.pair, ITEM_SCORE, ball) ; break ;
		case 9: splitBalls() ; break ;
		}
	}

	// 標準の1/4ずつ変える（標準の半分から2倍まで）
	static int change(int now, int normal, boolean up) {
		// E.g. normal 20 gives a step of 5 and a range of 10 to 40, so 38 going up becomes 40.
		int d = Math.max(1, normal / 4) ;
		int v = up ? now + d : now - d ;
		return Math.max(Math.max(1, normal / 2), Math.min(normal * 2, v)) ;
	}

	// ブロックを戻す（back）・壊す
	void changeBlocks(boolean back) {
		ArrayList<int[]> list = new ArrayList<>() ;
		for ( int r = 0 ; r < rows ; r ++ ) {
			for ( int c = 0 ; c < cols ; c ++ ) {
				// Restoring picks broken blocks and breaking picks intact ones, only among cells
				// that started with hits.
				if ( blockFirst[r][c] > 0 && (blockHits[r][c] == 0) == back ) list.add(new int[] { r, c }) ;
			}
		}
		Collections.shuffle(list, random) ;
		for ( int i = 0 ; i < ITEM_BLOCKS && i < list.size() ; i ++ ) {
			int r = list.get(i)[0], c = list.get(i)[1] ;
			if ( back ) {
				// Restores full durability and counts the block as remaining again.
				blockHits[r][c] = blockFirst[r][c] ;
				blockLeft ++ ;
			} else {
				// breakBlock scores, may drop an item and may clear the stage.
				breakBlock(r, c) ;
			}
		}
	}

	// 動いているボールを3個に分ける
	void splitBalls() {
		for ( FDBBall.Ball b : new ArrayList<>(ball.list) ) {
			// Held balls are not split.
			if ( b.hold >= 0 ) continue ;
			for ( int k = -1 ; k <= 1 ; k += 2 ) {
				double sin = k * Math.sin(SPLIT_ANGLE), cos = Math.cos(SPLIT_ANGLE) ;
				FDBBall.Ball nb = new FDBBall.Ball() ;
				nb.x = b.x ;
				nb.y = b.y ;
				// Rotates the direction by ±30 degrees; the original ball keeps its course, making
				// three.
				nb.setDirection(b.dx * cos - b.dy * sin, b.dx * sin + b.dy * cos) ;
				ball.list.add(nb) ;
			}
		}
	}

	// 場のボールがなくなった
	void missBall() {
		// An unlimited count of -1 never decreases, so it never reaches game over.
		if ( ball.count > 0 ) ball.count -- ;
		if ( ball.count == 0 ) {
			state = OVER ;
			sound.playSE(FDBSound.SE_OVER) ;
		} else {
			newBall() ;
		}
	}

	// ステージクリア
	void stageClear() {
		if ( general.checkLastStage() ) {
			state = ALLCLEAR ;
			sound.playSE(FDBSound.SE_ALLCLEAR) ;
			general.setReachAll() ;
			// Makes every stage selectable in the frame.
			frame.setSelectableStage(general.getStageMax()) ;
			repaint() ;
			if ( frame.checkMessage() ) frame.showMessage() ;
		} else {
			state = CLEAR ;
			sound.playSE(FDBSound.SE_CLEAR) ;
			repaint() ;
		}
	}

	// -----------------------------------------------------
	//	フレームから呼ばれる
	// -----------------------------------------------------

	public FDBSetFile getDefaultSetting() { return stage.s0 ; }

	public int getStageMax() { return general.getStageMax() ; }

	public int getReachedStage() { return general.reachedMaxStage ; }

	// クリアして待っているステージを次に進め、到達ステージに数える
	public void goNextStageToSave() {
		// Acts only while a clear is waiting, advancing as a click would.
		if ( state == CLEAR ) changeStage(FDBGeneral.O_NEXT) ;
	}

	public void pauseIfRuning() {
		// Only a running game pauses; other states are left as they are.
		if ( state == PLAY ) state = PAUSE ;
		repaint() ;
	}

	public void selectStageAll(int n) { changeStage(n) ; }

	public void setDebug(boolean f) { debug = f ; }

	public void debugStageClear() {
		// Debug shortcut, allowed only while playing or paused.
		if ( debug && (state == PLAY || state == PAUSE) ) stageClear() ;
	}

	public void debugLastStage() {
		if ( debug ) changeStage(FDBGeneral.O_FINAL) ;
	}

	public void setScrollEdge(JScrollPane sp) { scroll = sp ; }

	// スクロールパネルの表示範囲とパネルの大きさの差
	public Dimension getSizeDifference() {
		// Positive values mean the viewport is larger than the panel.
		Dimension v = scroll.getViewport().getExtentSize() ;
		Dimension p = getPreferredSize() ;
		return new Dimension(v.width - p.width, v.height - p.height) ;
	}

	// -----------------------------------------------------
	//	描画
	// -----------------------------------------------------

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g) ;
		FDBSetFile s = stage.s1 ;
		// Child graphics translated and clipped to the field, so field drawing uses field
		// coordinates.
		Graphics f = g.create(SIDE_SPACE, TOP_SPACE, fieldW, fieldH) ;
		// 背景
		f.setColor(s.backColor) ;
		f.fillRect(0, 0, fieldW, fieldH) ;
		if ( images.backImage != null && images.backWidth > 0 && images.backHeight > 0 ) {
			// Tiles the background image across the whole field.
			for ( int y = 0 ; y < fieldH ; y += images.backHeight )
				for ( int x = 0 ; x < fieldW ; x += images.backWidth )
					f.drawImage(images.backImage, x, y, this) ;
		}
		// ブロック
		if ( hideTime == 0 ) {
			// Blocks are not drawn while the hide item is active.
			for ( int r = 0 ; r < rows ; r ++ ) {
				for ( int c = 0 ; c < cols ; c ++ ) {
					if ( blockHits[r][c] == 0 ) continue ;
					// Cell edges come from the next cell's start, so neighbours meet without gaps
					// after rounding.
					int x = (int) (blockX + c * blockW), y = (int) (blockY + r * blockH) ;
					// Image chosen by color and remaining hits, capped at 4.
					f.drawImage(images.blockImages[blockColor[r][c]][Math.min(blockHits[r][c], 4) - 1], x, y,
							(int) (blockX + (c + 1) * blockW) - x, (int) (blockY + (r + 1) * blockH) - y, this) ;
				}
			}
		}
		// バー
		for ( int side = 0 ; side < 4 ; side ++ ) {
			if ( ! bars.open[side] ) continue ;
			int[] rc = bars.rect(side) ;
			f.drawImage(images.barImage, rc[0], rc[1], rc[2] - rc[0], rc[3] - rc[1], this) ;
		}
		// アイテム
		int h = FDBItem.SIZE / 2 ;
		for ( FDBItem it : items )
			f.drawImage(images.itemImages[it.kind][it.pair], (int) it.x - h, (int) it.y - h, FDBItem.SIZE, FDBItem.SIZE, this) ;
		// ボール
		int rad = ball.radius ;
		for ( FDBBall.Ball b : ball.list )
			f.drawImage(images.ballImage, (int) b.x - rad, (int) b.y - rad, rad * 2, rad * 2, this) ;
		// 状態の表示
		if ( MESSAGE[state] != null ) {
			// Inverts the background's RGB so the message stands out against it.
			f.setColor(new Color(~s.backColor.getRGB() & 0xffffff)) ;
			f.drawString(MESSAGE[state], fieldW / 2 - f.getFontMetrics().stringWidth(MESSAGE[state]) / 2, fieldH / 2) ;
		}
		f.dispose() ;

		// ステータスとヒント
		g.setColor(Color.black) ;
		g.drawString("ステージ " + general.stageNow + " / " + general.getStageMax()
				+ "　　得点 " + general.score
				+ "　　ボール " + (ball.count < 0 ? "∞" : String.valueOf(ball.count)), SIDE_SPACE, 30) ;
		g.drawString("破壊 " + (blockAll - blockLeft) + " / " + blockAll + "（" + s.clearRate + "％でクリア）"
				+ "　　クリア度 " + general.getClearRatio() + "％", SIDE_SPACE, 55) ;
		g.drawString(HINT[state], SIDE_SPACE, TOP_SPACE + fieldH + 28) ;
	}

	// -----------------------------------------------------
	//	マウス・キー
	// -----------------------------------------------------

	public void mousePressed(MouseEvent e) {
		requestFocusInWindow() ;
		action() ;
	}

	public void mouseMoved(MouseEvent e) {
		// Converts panel coordinates into field coordinates.
		bars.moveTo(e.getX() - SIDE_SPACE, e.getY() - TOP_SPACE) ;
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e) ;
	}

	public void keyPressed(KeyEvent e) {
		// While paused, any key resumes play instead of moving the bar.
		if ( state == PAUSE ) {
			action() ;
			return ;
		}
		int k = e.getKeyCode() ;
		if ( k == KeyEvent.VK_LEFT ) bars.moveTo(bars.x - KEY_STEP, bars.y) ;
		else if ( k == KeyEvent.VK_RIGHT ) bars.moveTo(bars.x + KEY_STEP, bars.y) ;
		else if ( k == KeyEvent.VK_UP ) bars.moveTo(bars.x, bars.y - KEY_STEP) ;
		else if ( k == KeyEvent.VK_DOWN ) bars.moveTo(bars.x, bars.y + KEY_STEP) ;
		else if ( k == KeyEvent.VK_SPACE ) action() ;
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}

}
