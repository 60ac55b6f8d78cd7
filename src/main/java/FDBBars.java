/*
 * Keeps one shared bar position for all sides: x places the top and bottom bars and y the left and
 * right ones. The panel compares lastX and lastY with x and y to measure each frame's movement.
 */
import java.awt.Color;

/**
 * バークラス
 * 開いている辺ごとのバーの長さ・太さ・位置を保持する。
 */
public class FDBBars {

	// 辺（FDBSetFile.direction と同じ順）
	static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3 ;

	// フィールド
	int barRadiusNormal ;	// バーの太さの半分（イメージの半径）
	Color barColor ;
	int thick ;		// バーの太さ
	int lengthNormal, length ;	// バーの長さ（標準・現在）
	boolean[] open = new boolean[4] ;	// バーのある辺
	int fieldW, fieldH ;	// フィールドの大きさ
	int x, y ;		// 上下のバーの中心x・左右のバーの中心y
	int lastX, lastY ;	// 前のフレームの位置

	// コンストラクタ
	public FDBBars(FDBSetFile s, int w, int h) {
		thick = s.barsOverhang ;
		barRadiusNormal = (thick + 1) / 2 ;
		barColor = s.barsColor ;
		lengthNormal = length = s.barsLength ;
		// A side gets a bar only where the stage's direction flag is false.
		for ( int d = 0 ; d < 4 ; d ++ ) open[d] = ! s.direction[d] ;
		fieldW = w ;
		fieldH = h ;
		x = lastX = w / 2 ;
		y = lastY = h / 2 ;
	}

	// バーの移動（フィールドからはみ出さない）
	void moveTo(int mx, int my) {
		// Clamps so half the bar stays inside; e.g. length 100, field width 570 and a mouse at 5
		// give x = 50.
		x = Math.max(length / 2, Math.min(fieldW - length / 2, mx)) ;
		y = Math.max(length / 2, Math.min(fieldH - length / 2, my)) ;
	}

	// バーの矩形 {左, 上, 右, 下}
	int[] rect(int side) {
		if ( side == UP ) return new int[] { x - length / 2, 0, x + length / 2, thick } ;
		if ( side == DOWN ) return new int[] { x - length / 2, fieldH - thick, x + length / 2, fieldH } ;
		if ( side == LEFT ) return new int[] { 0, y - length / 2, thick, y + length / 2 } ;
		return new int[] { fieldW - thick, y - length / 2, fieldW, y + length / 2 } ;
	}

}
