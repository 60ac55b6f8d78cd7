/*
 * Holds one stage's ball settings and the balls now in play; the panel changes radius, speed and
 * count through items, and the normal values give the base those changes scale from.
 */
import java.awt.Color;
import java.util.ArrayList;

/**
 * ボールクラス
 * ボールの大きさ・速さ・色と残りのボール数、場にあるボールを保持する。
 */
public class FDBBall {

	// フィールド
	int radiusNormal, radius ;	// 半径（標準・現在）
	int speedNormal, speed ;	// 1フレームの移動距離（標準・現在）
	Color color ;
	int count ;		// 残りのボール数（場のボールを含む、-1:無制限）

	// 場にあるボール
	ArrayList<Ball> list = new ArrayList<>() ;

	// 場にあるボール1個
	static class Ball {
		double x, y ;		// 中心
		double dx, dy ;		// 向き（長さ1）
		int hold = -1 ;		// 保持しているバーの辺（-1:移動中）
		double offset ;		// 保持位置のバーの中心からのずれ

		// 向きを設定する（長さ1にする）
		void setDirection(double x, double y) {
			double len = Math.sqrt(x * x + y * y) ;
			dx = x / len ;
			dy = y / len ;
		}
	}

	// コンストラクタ
	public FDBBall(FDBSetFile s, int cnt) {
		radiusNormal = radius = s.ballRadius ;
		speedNormal = speed = s.ballSpeed ;
		color = s.ballColor ;
		count = cnt ;
	}

	// 得点によるボールの増加
	public void countBonus(boolean f) {
		// Only a limited count grows, because -1 means unlimited and must stay -1.
		if ( f && count >= 0 ) count ++ ;
	}

}
