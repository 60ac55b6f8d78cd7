/*
 * Tests the game field's rules by driving it one frame at a time. Each body goes through play(),
 * and play() rethrows any failure from the event thread on the test thread. The helpers write a
 * setting to stage file 0 and a block layout to block file 0, then reload the puzzle. They can
 * also place a ball, move the mouse, click, or drop an item onto the lower bar. A test then calls
 * step() and checks the field's public counters: state, score, stock, blocks left, bar length,
 * ball radius and speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * ゲームフィールド（FDBPanel・FDBBall・FDBBars・FDBItem）のテスト。
 * 編集モードのフレームを作ってタイマーを止め、step() で1フレームずつ進める。
 * Swing を触るので、本体はイベントディスパッチスレッドで動かす。
 */
public class FDBPanelTest {

	/**
	 * Assigned inside play() on the event thread and read by the helpers and by close().
	 */
	FDBFrame frame ;
	FDBPanel p ;

	/**
	 * A Runnable that may throw checked exceptions, so bodies can call load(), which throws
	 * IOException.
	 */
	interface Body { void run() throws Exception ; }

	// フレームを作り、本体をイベントディスパッチスレッドで実行する
	void play(Body body) throws Throwable {
		// The lambda cannot throw checked exceptions out of invokeAndWait. The failure is kept in
		// this one-slot array and rethrown afterwards, so JUnit reports the original assertion
		// error.
		Throwable[] err = new Throwable[1] ;
		SwingUtilities.invokeAndWait(() -> {
			try {
				frame = new FDBFrame() ;
				p = frame.field ;
				// With the timer stopped, only step() advances the game, so each check sees a
				// known number of frames.
				p.timer.stop() ;
				body.run() ;
			} catch ( Throwable t ) {
				err[0] = t ;
			}
		}) ;
		if ( err[0] != null ) throw err[0] ;
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if ( frame != null ) frame.dispose() ;
		}) ;
	}

	// 既定値の設定（ステージ数 stages、アイテムは出ない）
	FDBSetFile settings(int stages) {
		FDBSetFile s = new FDBSetFile(frame) ;
		// An empty line array gives the built-in defaults. itemRate 0 keeps stock and block counts
		// free of random item effects.
		s.setDefaultData(new String[0]) ;
		s.gStageMax = stages ;
		s.itemRate = 0 ;
		return s ;
	}

	// 共通の設定とブロック配置を書いて、再読み込みする
	void load(FDBSetFile def, String... blocks) throws IOException {
		// The setting goes to stage file 0, the shared default. Block rows are joined with BR into
		// block file 0. With no rows, that file is not written.
		frame.fileIO.makeStageFile(0, def.getDefaultDataString()) ;
		if ( blocks.length > 0 )
			FDBFileIO.makeTextFile(frame.fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(0)),
					String.join(FDBFileIO.BR, blocks)) ;
		frame.restartPuzzle(true) ;
		// The restart may set the timer going again, so it is stopped once more.
		p.timer.stop() ;
	}

	void click() {
		// The press position does not matter. Presses launch held balls and leave the clear and
		// game-over screens.
		p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false)) ;
	}

	void mouseTo(int x) {
		// Field x is shifted by SIDE_SPACE into panel coordinates, so mouseTo(100) puts a held
		// ball at field x 100, as the first test checks.
		p.mouseMoved(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, x + FDBPanel.SIDE_SPACE, 100, 0, false)) ;
	}

	// 場の最初のボールを動いている状態で置く
	FDBBall.Ball ballAt(double x, double y, double dx, double dy) {
		FDBBall.Ball b = p.ball.list.get(0) ;
		// hold -1 frees the ball from any bar. setDirection gives only the heading, and the
		// field's speed moves it 15 per step by default, as the pause test shows.
		b.hold = -1 ;
		b.x = x ;
		b.y = y ;
		b.setDirection(dx, dy) ;
		return b ;
	}

	// 下の辺の左端（バーのない所）からボールを出す
	void miss() {
		// This is the bottom-left corner, heading down, where the bar is not. One step loses the
		// ball.
		ballAt(5, p.fieldH - 5, 0, 1) ;
		p.step() ;
	}

	// 下のバーのすぐ上から、ボールを下へ向ける
	FDBBall.Ball ballOntoBar() {
		// The ball sits over the lower bar's centre, 2 px clear, heading down, so the next step
		// bounces it off the bar.
		return ballAt(p.bars.x, p.fieldH - p.bars.thick - p.ball.radius - 2, 0, 1) ;
	}

	// 種類 kind・pair のアイテムを下のバーに取らせる
	void take(int kind, int pair) {
		// Only one cell has any weight, so the item is always that kind and pair. It starts on the
		// lower bar's centre, so one step takes it.
		int[][] ratio = new int[10][2] ;
		ratio[kind][pair] = 1 ;
		p.items.add(new FDBItem(ratio, 0, p.bars.x, p.fieldH - p.bars.thick - FDBItem.SIZE / 2, FDBBars.DOWN)) ;
		p.step() ;
		assertTrue(p.items.isEmpty()) ;
	}

	void runWhilePlaying(int max) {
		// Stops as soon as the state leaves PLAY. max only bounds a game that never ends.
		for ( int i = 0 ; i < max && p.state == FDBPanel.PLAY ; i ++ ) p.step() ;
	}

	// -----------------------------------------------------
	//	ゲームの流れ
	// -----------------------------------------------------

	@Test
	public void defaultLayoutClickLaunchesAndBreakingRaisesTheScore() throws Throwable {
		play(() -> {
			// 13 rows by 11 columns give 132 blocks. A 600x500 panel leaves a 570x380 field.
			assertEquals(13, p.rows) ;
			assertEquals(11, p.cols) ;
			assertEquals(132, p.blockAll) ;
			assertEquals(new Dimension(600, 500), p.getPreferredSize()) ;
			assertEquals(570, p.fieldW) ;
			assertEquals(380, p.fieldH) ;
			FDBBall.Ball b = p.ball.list.get(0) ;
			assertEquals(FDBBars.DOWN, b.hold) ;
			mouseTo(100) ;
			p.step() ;
			assertEquals(100, b.x, 0.001) ;		// バーに乗ってついていく
			click() ;
			assertEquals(-1, b.hold) ;
			// Steps until the first score, for at most 100 frames.
			for ( int i = 0 ; i < 100 && p.general.score == 0 ; i ++ ) p.step() ;
			assertTrue(p.general.score > 0) ;
			assertTrue(p.blockLeft < 132) ;
			// 共有されている配置は書き換えない
			assertEquals("w1,w1,w1,w2,w3,w4,w3,w2,w1,w1,w1", p.stage.commonBlocksPlace[0]) ;
		}) ;
	}

	@Test
	public void threeClosedWallsAndAFullBarClearByThemselvesAndGoOn() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(2) ;
			// Walls close sides 0, 2 and 3, and the bar is as wide as the 570 field. Only the down
			// side is open, and the bar covers it, so no ball is lost and the stage clears by
			// itself.
			def.direction[0] = def.direction[2] = def.direction[3] = true ;
			def.barsLength = 570 ;
			load(def) ;
			assertFalse(p.bars.open[FDBBars.UP]) ;
			assertTrue(p.bars.open[FDBBars.DOWN]) ;
			click() ;
			runWhilePlaying(30000) ;
			assertEquals(FDBPanel.CLEAR, p.state) ;
			assertEquals(5, p.ball.count) ;
			assertEquals(1, p.general.stageNow) ;
			// A click on the clear screen starts stage 2 in PLAY with all 132 blocks and records
			// stage 2 as reached.
			click() ;
			assertEquals(2, p.general.stageNow) ;
			assertEquals(2, p.getReachedStage()) ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			assertEquals(132, p.blockLeft) ;
		}) ;
	}

	@Test
	public void missingEveryBallIsGameOverAndAClickPlaysTheSameStageAgain() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(2) ;
			// With a stock of 2, the first miss leaves one ball and puts a new one on the lower
			// bar. The second miss ends the game.
			def.ballCount = 2 ;
			load(def) ;
			p.selectStageAll(2) ;
			click() ;
			miss() ;
			assertEquals(1, p.ball.count) ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			assertEquals(FDBBars.DOWN, p.ball.list.get(0).hold) ;
			miss() ;
			assertEquals(FDBPanel.OVER, p.state) ;
			// With continue on, the click replays stage 2 and refills the stock to 2.
			click() ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			assertEquals(2, p.general.stageNow) ;
			assertEquals(2, p.ball.count) ;
			// コンティニューなしなら最初のステージから
			def.gStageContinue = false ;
			def.ballCount = 1 ;
			load(def) ;
			p.selectStageAll(2) ;
			miss() ;
			assertEquals(FDBPanel.OVER, p.state) ;
			click() ;
			assertEquals(1, p.general.stageNow) ;
		}) ;
	}

	@Test
	public void clearingTheLastStageIsAllClear() throws Throwable {
		play(() -> {
			// One stage with a single w1 block: the first hit clears the last stage.
			load(settings(1), "w1") ;
			click() ;
			runWhilePlaying(100) ;
			assertEquals(FDBPanel.ALLCLEAR, p.state) ;
			assertEquals(FDBGeneral.REACH_ALL, p.getReachedStage()) ;
			assertEquals(100, p.general.getClearRatio()) ;
			// A click on the all-clear screen does not leave it.
			click() ;
			assertEquals(FDBPanel.ALLCLEAR, p.state) ;
		}) ;
	}

	@Test
	public void pauseStopsTheBallUntilAKey() throws Throwable {
		play(() -> {
			click() ;
			// The ball starts at y 360 going up. While paused, a step leaves it in place. After
			// any key, one step moves it 15 up to 345.
			FDBBall.Ball b = ballAt(100, 360, 0, -1) ;
			p.pauseIfRuning() ;
			assertEquals(FDBPanel.PAUSE, p.state) ;
			p.step() ;
			assertEquals(360, b.y, 0.001) ;
			p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a')) ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			p.step() ;
			assertEquals(345, b.y, 0.001) ;
		}) ;
	}

	@Test
	public void stageMenuSelectsTheStage() throws Throwable {
		play(() -> {
			load(settings(3)) ;
			// Menu items are 0-based, so item 2 starts stage 3.
			frame.menuItemStage[2].doClick() ;
			assertEquals(3, p.general.stageNow) ;
			assertTrue(frame.menuItemStage[2].isSelected()) ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			assertEquals(3, p.getStageMax()) ;
		}) ;
	}

	@Test
	public void debugStageClearAndLastStageActOnlyInDebugMode() throws Throwable {
		play(() -> {
			load(settings(3)) ;
			// Without debug mode this call changes nothing.
			p.debugStageClear() ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			frame.menuItemDebugOn.doClick() ;
			frame.menuItemDebugStageClear.doClick() ;
			assertEquals(FDBPanel.CLEAR, p.state) ;
			assertEquals(1, p.getReachedStage()) ;
			// Moves to stage 2 and counts it as reached, like a click after a clear.
			p.goNextStageToSave() ;
			assertEquals(2, p.general.stageNow) ;
			assertEquals(2, p.getReachedStage()) ;
			frame.menuItemDebugLastStage.doClick() ;
			assertEquals(3, p.general.stageNow) ;
			frame.menuItemDebugStageClear.doClick() ;
			assertEquals(FDBPanel.ALLCLEAR, p.state) ;
		}) ;
	}

	@Test
	public void reloadReadsTheFilesAndFitSizeMatchesTheView() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(1) ;
			def.ballCount = 7 ;
			// The setting is written without a restart, so only the restart menu item can bring in
			// the 7 balls.
			frame.fileIO.makeStageFile(0, def.getDefaultDataString()) ;
			frame.menuItemRestart.doClick() ;
			assertEquals(7, p.ball.count) ;
			frame.menuItemFitSize.doClick() ;
			// validate() lays out the resized frame before the size difference is measured.
			frame.validate() ;
			assertEquals(new Dimension(0, 0), p.getSizeDifference()) ;
		}) ;
	}

	// -----------------------------------------------------
	//	アイテム
	// -----------------------------------------------------

	@Test
	public void brokenBlockDropsAnItemTowardTheNearestOpenSide() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(1) ;
			// The field is closed on three sides, and every broken block drops an item of kind 6,
			// pair 0. The item heads for DOWN, the only open side.
			def.direction[0] = def.direction[2] = def.direction[3] = true ;
			def.itemRate = 100 ;
			def.itemRatio = new int[10][2] ;
			def.itemRatio[6][0] = 1 ;
			load(def, "w1,w1,w1") ;
			p.breakBlock(0, 0) ;
			assertEquals(1, p.items.size()) ;
			assertEquals(FDBBars.DOWN, p.items.get(0).side) ;
			// The bar is away from column 0, so the item falls out and the stock stays 5.
			runWhilePlaying(100) ;
			assertTrue(p.items.isEmpty()) ;		// バーに当たらず消えた
			assertEquals(5, p.ball.count) ;
			p.breakBlock(0, 2) ;
			// Moving the bar under the item lets it be caught, which adds a ball to stock.
			mouseTo((int) p.items.get(0).x) ;
			runWhilePlaying(100) ;
			assertTrue(p.items.isEmpty()) ;
			assertEquals(6, p.ball.count) ;		// バーが取った
		}) ;
	}

	@Test
	public void itemsChangeBarBallAndSpeedWithinHalfAndDouble() throws Throwable {
		play(() -> {
			load(settings(1)) ;
			// Kind 0 changes the bar: pair 0 lengthens it to 125, and five shrinks stop at 50.
			take(0, 0) ;
			assertEquals(125, p.bars.length) ;
			for ( int i = 0 ; i < 5 ; i ++ ) take(0, 1) ;
			assertEquals(50, p.bars.length) ;
			// Kind 1 changes the ball radius and kind 2 its speed. Seven speed-ups stop at 30, and
			// one slow-down then gives 27.
			take(1, 0) ;
			assertEquals(12, p.ball.radius) ;
			take(1, 1) ;
			take(1, 1) ;
			assertEquals(8, p.ball.radius) ;
			take(2, 0) ;
			assertEquals(18, p.ball.speed) ;
			for ( int i = 0 ; i < 6 ; i ++ ) take(2, 0) ;
			assertEquals(30, p.ball.speed) ;
			take(2, 1) ;
			assertEquals(27, p.ball.speed) ;
		}) ;
	}

	@Test
	public void itemsHideBlocksGoThroughAndCatch() throws Throwable {
		play(() -> {
			load(settings(1), "w2,w2") ;
			// Kind 3 sets hideTime to ITEM_TIME, and it counts down one per step.
			take(3, 0) ;
			assertEquals(FDBPanel.ITEM_TIME, p.hideTime) ;
			p.step() ;
			assertEquals(FDBPanel.ITEM_TIME - 1, p.hideTime) ;
			// Kind 4 is go-through. A ball under the w2 block at column 0 breaks it in one hit and
			// keeps rising.
			take(4, 0) ;
			assertTrue(p.throughTime > 0) ;
			FDBBall.Ball b = ballAt(165, 348, 0, -1) ;
			p.step() ;
			assertEquals(0, p.blockHits[0][0]) ;	// 2回の耐久でも一度で壊れる
			assertTrue(b.dy < 0) ;			// 跳ね返らない
			assertEquals(FDBPanel.PLAY, p.state) ;
			// Kind 5 is catch. The ball is held on the bar, the flag is cleared, and a click
			// launches the ball upward.
			take(5, 0) ;
			b = ballOntoBar() ;
			p.step() ;
			assertEquals(FDBBars.DOWN, b.hold) ;
			assertFalse(p.catchFlag) ;
			click() ;
			assertEquals(-1, b.hold) ;
			assertTrue(b.dy < 0) ;
		}) ;
	}

	@Test
	public void itemsChangeStockBlocksScoreAndSplitTheBall() throws Throwable {
		play(() -> {
			load(settings(1), "w1,w1,w1,w1,w1,w1,w1,w1,w1,w1") ;
			// Kind 6 adds a ball to stock with pair 0 and takes one away with pair 1.
			take(6, 0) ;
			assertEquals(6, p.ball.count) ;
			take(6, 1) ;
			assertEquals(5, p.ball.count) ;
			// Kind 7, pair 1, breaks five of the ten blocks with combo scoring. Pair 0 then brings
			// all ten back.
			take(7, 1) ;
			assertEquals(5, p.blockLeft) ;
			int score = p.general.score ;
			assertEquals(9, score) ;	// コンボ 0..4 で 1+2+2+2+2
			take(7, 0) ;
			assertEquals(10, p.blockLeft) ;
			// Kind 8, pair 0, adds ITEM_SCORE. Two pair-1 items bring the score to 0.
			take(8, 0) ;
			assertEquals(score + FDBPanel.ITEM_SCORE, p.general.score) ;
			take(8, 1) ;
			take(8, 1) ;
			assertEquals(0, p.general.score) ;
			click() ;
			// After launching, kind 9 splits the ball into three.
			take(9, 0) ;
			assertEquals(3, p.ball.list.size()) ;
		}) ;
	}

	// -----------------------------------------------------
	//	規則
	// -----------------------------------------------------

	@Test
	public void comboCountsBlocksSinceTheLastBarTouch() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(1) ;
			// With lifeupScore 5, scores of 1 and then 2 and 2 from the combo reach 5 and give one
			// extra ball.
			def.lifeupScore = 5 ;
			load(def, "w1,w1,w1,w1,w1") ;
			click() ;
			p.breakBlock(0, 0) ;
			assertEquals(1, p.general.score) ;
			p.breakBlock(0, 1) ;
			p.breakBlock(0, 2) ;
			assertEquals(5, p.general.score) ;
			assertEquals(6, p.ball.count) ;		// lifeup_score を越えた
			// Touching the bar resets combo to 0, so the next block scores 1 again.
			ballOntoBar() ;
			p.step() ;
			assertEquals(0, p.combo) ;
			p.breakBlock(0, 3) ;
			assertEquals(6, p.general.score) ;
		}) ;
	}

	@Test
	public void aMovingBarAddsItsMotionScaledByPowerEffect() throws Throwable {
		play(() -> {
			load(settings(1)) ;
			click() ;
			// The bar moves right before the bounce, so the ball leaves going up and to the right.
			mouseTo(300) ;
			FDBBall.Ball b = ballOntoBar() ;
			p.step() ;
			assertTrue(b.dy < 0) ;
			assertTrue(b.dx > 0) ;
			// A negative powerEffect reverses the bar's push, so a further move right sends the
			// ball left.
			p.stage.s1.powerEffect = -5 ;
			mouseTo(320) ;
			b = ballOntoBar() ;
			p.step() ;
			assertTrue(b.dx < 0) ;
		}) ;
	}

	@Test
	public void unlimitedStockNeverEnds() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(1) ;
			// A ball count of -1 is unlimited. Misses and an added-ball item leave it at -1.
			def.ballCount = -1 ;
			load(def) ;
			for ( int i = 0 ; i < 3 ; i ++ ) {
				click() ;
				miss() ;
			}
			assertEquals(FDBPanel.PLAY, p.state) ;
			assertEquals(-1, p.ball.count) ;
			take(6, 0) ;
			assertEquals(-1, p.ball.count) ;
		}) ;
	}

	@Test
	public void continuedStockCarriesToTheNextStageOnly() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(2) ;
			// With BALL_CONTINUE_IN, stage 1 starts at V_BALL_COUNT and the next stage keeps what
			// is left. Choosing a stage directly starts from V_BALL_COUNT again.
			def.ballCount = FDBSetFile.BALL_CONTINUE_IN ;
			load(def) ;
			assertEquals(FDBSetFile.V_BALL_COUNT, p.ball.count) ;	// 最初は既定の数
			click() ;
			miss() ;
			assertEquals(4, p.ball.count) ;
			p.setDebug(true) ;
			p.debugStageClear() ;
			click() ;
			assertEquals(2, p.general.stageNow) ;
			assertEquals(4, p.ball.count) ;		// 前のステージの残り
			p.selectStageAll(2) ;
			assertEquals(FDBSetFile.V_BALL_COUNT, p.ball.count) ;
		}) ;
	}

	@Test
	public void clearRateCountsBrokenBlocksNotHits() throws Throwable {
		play(() -> {
			FDBSetFile def = settings(2) ;
			// clearRate 50 on four blocks means two must break. One hit on the w2 block only
			// damages it and bounces the ball, so four blocks still remain.
			def.clearRate = 50 ;
			load(def, "w2,w1,w1,w1") ;
			click() ;
			FDBBall.Ball b = ballAt(105, 348, 0, -1) ;
			p.step() ;
			assertEquals(1, p.blockHits[0][0]) ;
			assertTrue(b.dy > 0) ;
			assertEquals(4, p.blockLeft) ;
			p.breakBlock(0, 1) ;
			assertEquals(FDBPanel.PLAY, p.state) ;
			p.breakBlock(0, 2) ;
			assertEquals(FDBPanel.CLEAR, p.state) ;
		}) ;
	}

	@Test
	public void itemKindFollowsTheWeightsAndSkipsUnpairedColumns() {
		// Kind 0 has weights 2 and 3, and kind 9 pair 0 has weight 1, for a total of 6. r from 0
		// to 5 walks the cells in order: r 0–1 give (0,0), r 2–4 give (0,1), and r 5 gives (9,0).
		int[][] ratio = new int[10][2] ;
		ratio[0][0] = 2 ;
		ratio[0][1] = 3 ;
		ratio[3][1] = 50 ;	// 対のない種類の列1は数えない
		ratio[9][0] = 1 ;
		assertEquals(6, FDBItem.total(ratio)) ;
		int[][] expect = { { 0, 0 }, { 0, 0 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 9, 0 } } ;
		for ( int r = 0 ; r < 6 ; r ++ ) {
			FDBItem it = new FDBItem(ratio, r, 0, 0, FDBBars.DOWN) ;
			assertEquals("r=" + r, expect[r][0], it.kind) ;
			assertEquals("r=" + r, expect[r][1], it.pair) ;
		}
	}

}
