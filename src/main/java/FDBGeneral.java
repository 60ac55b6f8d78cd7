/**
 * Tracks stage progress and score for a play session. The constructor reads the stage count, start
 * stage, continue flag and life-up interval from the stage loader. It restores the furthest stage
 * reached from the frame and sends the stage menu and selectable range to the frame. formatStage
 * turns an order code or a stage number into the current stage, reloads it through the loader, and
 * updates the reached stage and the frame. addScore adds points based on combo and reports when a
 * life-up threshold is crossed; operateScoreFromItem sends item effects to it or takes points
 * away.
 */
public class FDBGeneral {

	// ステージ順序指定
	static final int O_FIRST = 0 ;	// 最初から
	static final int O_FINAL = -1 ;	// 最後のステージ
	static final int O_NEXT = -2 ;	// 次のステージ
	static final int O_SAME = -3 ;	// 同じステージ

	// レベル設定
	static final int REACH_ALL = 1000 ;

	// 指定情報
	FDBFrame frame ;
	int stageMax ;		// 最大ステージ数
	int stageStart ;	// 開始ステージ
	int stageNow ;		// 現在のステージ数
	boolean stageContinue ;	// コンティニュー可能か否か

	// 現在の得点
	int score ;		// 現在の得点
	int lifeUpScore ;	// ライフUPアイテム出現の得点間隔

	// 記録情報
	int reachedMaxStage ;	// 最大到達ステージ
	int stageStartScore ;	// 開始時の得点


	// コンストラクタ
	public FDBGeneral(FDBStageLoader stage, FDBFrame frm) {
		frame = frm ;

		// 指定情報の読み込み
		stageMax = stage.s0.gStageMax ;
		stageStart = stage.s0.gStageStart ;
		stageNow = stageStart ;
		stageContinue = stage.s0.gStageContinue ;

		// 現在の得点
		score = 0 ;
		lifeUpScore = stage.s1.lifeupScore ;

		// 記録情報の読み込み
		int savedReach = frm.loadReachedStage() ;
		// A saved value below 1 or above stageMax, other than REACH_ALL, is treated as unreached and reset to 1.
		if ( savedReach <= 0 || ( savedReach > stageMax && savedReach != REACH_ALL ) ) savedReach = 1 ;
		// The reached stage is the larger of the start stage and the saved value; for example,
		// start 3 and saved 5 give 5.
		reachedMaxStage = stageNow >= savedReach ? stageNow : savedReach ;
		stageStartScore = score ;

		// フレームにステージ情報を送る
		frame.setStageMenu(stageMax) ;
		frame.stageChanged(stageNow) ;
		if ( reachedMaxStage == REACH_ALL ) {
			frame.setSelectableStage(stageMax) ;
		} else {
			frame.setSelectableStage(reachedMaxStage) ;
		}

	}

	// ステージ設定
	public void formatStage(int order, FDBStageLoader stage) {
		// 次のステージに進むとき
		if ( order == O_NEXT ) {
			// Next stops at stageMax, so on the last stage the same stage is reloaded; only this
			// branch passes false to loadStage.
			if ( stageNow < stageMax ) stageNow ++ ;
			stage.loadStage(stageNow, false) ;

		// 別ステージへ行くとき
		} else {
			if ( order == O_FIRST ) {
				stageNow = stageStart ;
				score = 0 ;
			} else if ( order == O_SAME ) {
				score = 0 ;
			} else if ( order == O_FINAL ) {
				stageNow = stageMax ;
			} else {
				// Any other order is a stage number clamped to 1..stageMax, so 7 with stageMax 5
				// gives 5 and -4 gives 1.
				if ( order < 1 ) stageNow = 1 ;
				else if ( order > stageMax ) stageNow = stageMax ;
				else stageNow = order ;
				score = 0 ;
			}
			stage.loadStage(stageNow, true) ;
		}

		lifeUpScore = stage.s1.lifeupScore ;
		if ( reachedMaxStage < stageNow ) {
			reachedMaxStage = stageNow ;
			frame.setSelectableStage(stageNow) ;
		}
		stageStartScore = score ;
		frame.stageChanged(stageNow) ;
	}

	// 最大クリアステージの設定
	public void setReachAll() {
		reachedMaxStage = REACH_ALL ;
	}

	// クリア度の返却
	public int getClearRatio() {
		if ( reachedMaxStage == REACH_ALL ) return 100 ;
		// Dividing by stageMax + 1 keeps a partial reach below 100; reaching 3 of 5 gives 300 / 6
		// = 50.
		return (100 * reachedMaxStage) / (stageMax + 1) ;
	}

	// 最終ステージかの判断
	public boolean checkLastStage() {
		if ( stageNow == stageMax ) return true ;
		else return false ;
	}

	// 得点の加算
	public boolean addScore(int combo) {
		// 得点の加算
		int additionalScore ;
		// A combo of zero or less earns 1 point; combo 12 earns 2 + 12/5 = 4.
		if ( combo <= 0 ) additionalScore = 1 ; else additionalScore = 2 + (combo / 5) ;
		score += additionalScore ;
		// 得点の判定
		if ( lifeUpScore <= 0 ) return false ;
		if ( lifeUpScore <= additionalScore ) return true ;
		// A life-up fires when the score passes a multiple of lifeUpScore, which shows as the
		// remainder wrapping: with interval 10, going from 8 to 12 gives 8 >= 2, so true, while
		// going from 3 to 7 gives 3 >= 7, so false.
		if ( ((score - additionalScore) % lifeUpScore) >= (score % lifeUpScore) ) return true ;
		return false ;
	}

	// 得点のアイテム操作
	public void operateScoreFromItem(int typePair, int num, FDBBall ball) {
		if ( typePair == 0 ) {
			// The combo (num - 2) * 5 makes addScore award num points when num is 3 or more; num 4
			// gives combo 10, which gives 4 points.
			ball.countBonus(addScore((num - 2) * 5)) ;
		} else {
			// The penalty is floored so the score never goes negative.
			if ( score >= num ) score -= num ; else score = 0 ;
		}
	}

	// アクセサ
	public int getStageMax() { return stageMax ; }

}
