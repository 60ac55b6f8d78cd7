/**
 * アイテムクラス
 * 壊れたブロックから出て、一番近い開いた辺へ進む。
 */
public class FDBItem {

	// 対になる種類（FDBSetFile.itemRatio の列1）を持つか
	static boolean[] pairFlag = { true, true, true, false, false, false, true, true, true, false } ;

	/**
	 * Width and height in pixels, used both for drawing and for picking up with a bar.
	 */
	static final int SIZE = 20 ;	// 大きさ
	static final int SPEED = 4 ;	// 1フレームの移動距離

	// フィールド
	int kind, pair ;	// 種類（itemRatio の行・列）
	double x, y ;		// 中心
	int side ;		// 進む辺（FDBBars.UP など）

	// コンストラクタ（r は 0 から total(ratio)-1 で、比率に従って種類を決める）
	public FDBItem(int[][] ratio, int r, double x, double y, int side) {
		// Walks kinds and pairs, subtracting each weight until r goes negative; e.g. ratio[0] =
		// {2, 3} and r = 3 gives 3 - 2 = 1, then 1 - 3 = -2, so kind 0, pair 1.
		for ( kind = 0 ; kind < 10 ; kind ++ ) {
			for ( pair = 0 ; pair < (pairFlag[kind] ? 2 : 1) ; pair ++ ) {
				r -= ratio[kind][pair] ;
				if ( r < 0 ) {
					this.x = x ;
					this.y = y ;
					this.side = side ;
					return ;
				}
			}
		}
	}

	// 比率の合計
	static int total(int[][] ratio) {
		int t = 0 ;
		for ( int i = 0 ; i < 10 ; i ++ ) {
			t += ratio[i][0] ;
			// Column 1 counts only for kinds that have a pair, matching the constructor's walk.
			if ( pairFlag[i] ) t += ratio[i][1] ;
		}
		return t ;
	}

	// 移動
	void move() {
		if ( side == FDBBars.UP ) y -= SPEED ;
		else if ( side == FDBBars.DOWN ) y += SPEED ;
		else if ( side == FDBBars.LEFT ) x -= SPEED ;
		else x += SPEED ;
	}

}
