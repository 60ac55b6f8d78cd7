/*
 * Builds the images used for drawing: block images per colour in four steps, item images, shaded
 * round ball and bar images, and an optional background. The constructor loads the block and item
 * files through the frame, then formatImages makes the ball and bar images from the current ball,
 * bar and stage settings. Circle images are computed pixel by pixel, wrapped in a
 * MemoryImageSource, and awaited with a MediaTracker before use. The class extends Component so it
 * can serve as the image factory and image observer.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;

public class FDBImageSupply extends Component{

	// 球・ボールの色
	static final int	WHITE = 0,
						YELLOW = 1,
						ORANGE = 2,
						PINK = 3,
						RED = 4,
						BROWN = 5,
						YELLOWGREEN = 6,
						GREEN = 7,
						LIGHTBLUE = 8,
						BLUE = 9,
						PURPLE = 10,
						BLACK = 11,
						NOCOLOR = 12 ;

	// フィールド
	Image[][] blockImages ;
	/**
	 * itemImages is indexed by item type, then by 0 or 1 for the two variants of a paired item.
	 */
	Image[][] itemImages ;
	Image ballImage, barImage ;
	Image backImage ;
	/**
	 * backWidth and backHeight change only when a background image is set, so without one they
	 * keep their previous values.
	 */
	int backWidth, backHeight ;

	// コンストラクタ
	public FDBImageSupply(FDBStageLoader stage, FDBBall ball, FDBBars bars, FDBFrame frm) {
		createBlockImage(frm) ;
		createItemImage(frm) ;
		formatImages(stage, ball, bars, frm) ;
	}

	// イメージ再設置
	public void formatImages(FDBStageLoader stage, FDBBall ball, FDBBars bars, FDBFrame frm) {
		// ボールとバーのイメージ
		if ( stage.s1.backImage == null ) {	// 背景画像がないときは背景色で縁をなめらかにする
			// With no background image, the pixels outside the circle and the edge blend into the
			// background colour; passing null leaves the outside pixels transparent.
			ballImage = create3DCircleImage(ball.radiusNormal, ball.color, stage.s1.backColor) ;
			barImage = create3DCircleImage(bars.barRadiusNormal, bars.barColor, stage.s1.backColor) ;
		} else {
			ballImage = create3DCircleImage(ball.radiusNormal, ball.color, null) ;
			barImage = create3DCircleImage(bars.barRadiusNormal, bars.barColor, null) ;
		}
		// 背景
		if ( stage.s1.backImage == null ) {
			backImage = null ;
		} else {
			backImage = frm.getImage(stage.s1.backImage) ;
			// Images from the toolkit can load asynchronously, so getWidth and getHeight may
			// return -1 until the size is known.
			backWidth = backImage.getWidth(this) ;
			backHeight = backImage.getHeight(this) ;
		}
	}

	// 立体的な円のイメージ
	private Image create3DCircleImage(int rad ,Color col, Color backCol) {
		// The highlight sits at two thirds of the radius from the top-left corner, up and left of
		// the centre; with rad 9 it is at (6,6) and the centre is at (9,9).
		int brightPointX = (rad * 2) / 3 ;
		int brightPointY = (rad * 2) / 3 ;
		int circleImagePix[] = new int[ (int)Math.pow(rad * 2 , 2) ] ;

		float[] hsb = new float[3] ;
		for ( int h = 0 ; h < rad * 2 ; h ++ ) {
			for ( int w = 0 ; w < rad * 2; w ++ ) {
				// Pixels outside the radius get no alpha bits, so they are fully transparent
				// whatever their RGB.
				if ( Math.pow(w - rad,2) + Math.pow(h - rad,2 ) > Math.pow(rad ,2) ) {
					if ( backCol != null ) circleImagePix[h * (rad * 2) + w] = (backCol.getRGB() & 0xffffff) ;
					else circleImagePix[h * (rad * 2) + w] = 0xffffff ;
				} else {
					Color.RGBtoHSB(col.getRed() ,col.getGreen(), col.getBlue(), hsb) ;
					// Brightness rises by 0.5 at the highlight and falls by 0.5 at one diameter's
					// distance from it, then is clamped to 0..1.
					hsb[2] += - (Math.sqrt( Math.pow(w - brightPointX, 2) + Math.pow(h - brightPointY, 2) ) / (rad * 2) - 0.5) ;
					if ( hsb[2] < 0 ) hsb[2] = 0 ;
					else if ( hsb[2] > 1 ) hsb[2] = 1 ;
					circleImagePix[h * (rad * 2) + w] = 0xff000000 | Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) ;
				}
			}
		}
		// The edge pass replaces each pixel in the one-pixel ring (rad-1)² < r² <= rad² with the
		// 3×3 average of its neighbours, counting positions off the image as the background
		// colour. The pass works in place, so later ring pixels average values already smoothed
		// earlier in the pass.
		if ( backCol != null ) {
			for ( int h = 0 ; h < rad*2 ; h ++ ) {
				for ( int w = 0 ; w < rad*2 ; w ++ ) {
					int r2 = (int)(Math.pow(w-rad,2) + Math.pow(h-rad,2)) ;
					if ( r2 <= Math.pow(rad,2) && r2 > Math.pow(rad-1,2) ) {
						int	bb = 0, gg = 0, rr = 0 ;
						for ( int y = -1 ; y <= 1 ; y ++ ) {
							for ( int x = -1 ; x <= 1 ; x ++ ) {
								if ( w+x < 0 || w+x >= (rad*2) || h+y < 0 || h+y >= (rad*2) ) {
									rr += backCol.getRed() ;
									gg += backCol.getGreen() ;
									bb += backCol.getBlue() ;
								} else {
									rr += (circleImagePix[(h+y)*(rad*2)+(w+x)] >> 16) & 0xff ;
									gg += (circleImagePix[(h+y)*(rad*2)+(w+x)] >> 8) & 0xff ;
									bb += (circleImagePix[(h+y)*(rad*2)+(w+x)] >> 0) & 0xff ;
								}
							}
						}
						circleImagePix[h * (rad * 2) + w] = 255 << 24 | (rr/9) << 16 | (gg/9) << 8 | (bb/9) << 0 ;
					}
				}
			}
		}

		MemoryImageSource mis ;
		mis = new MemoryImageSource(rad * 2, rad * 2, circleImagePix, 0, rad * 2) ;
		Image ret = createImage(mis) ;

		// イメージが生成されるまで待ち
		MediaTracker mt = new MediaTracker(this) ;
		mt.addImage(ret, 0) ;
		try {
			mt.waitForID(0) ;
		} catch (InterruptedException e) {
		}

		return ret ;
	}

	// ブロックのイメージ
	private void createBlockImage(FDBFrame frm){
		String folderName = "image/block_" ;
		String[] fileName = {
			"w","y","o","m","r","t","k","g","l","a","p","b"
		} ;
		String extName = ".gif" ;
		blockImages = new Image[12][4] ;
		// The first index runs 0–11, the same range as WHITE through BLACK, and the second holds
		// the four files per colour; c 0, a 2 loads "image/block_w3.gif".
		for ( int c = 0 ; c < 12 ; c++ ) {
			for ( int a = 0 ; a < 4 ; a++ ) {
				blockImages[c][a] = frm.getImage(folderName + fileName[c] + (a + 1) + extName) ;
			}
		}

	}

	// アイテムのイメージ
	private void createItemImage(FDBFrame frm) {
		String folderName = "image/item_" ;
		String[][] fileName = {
		 {"barlong","barshort"},{"ballbig","ballsmall"},{"speedup","speeddown"},
		 {"blockhide","damy"},{"gothrough","damy"},{"keepin","damy"},{"lifeup","lifedown"},
		 {"blockincrease","blockdecrease"},{"scoreup","scoredown"},{"ballincrease","damy"}
		} ;
		String extName = ".gif" ;
		itemImages = new Image[10][2] ;
		for ( int i = 0 ; i < 10 ; i++ ) {
			// Only types flagged as pairs load a second image; for the others, slot 1 stays null
			// and the second name is never used.
			if ( FDBItem.pairFlag[i] == true ) {
				itemImages[i][0] = frm.getImage(folderName + fileName[i][0] + extName) ;
				itemImages[i][1] = frm.getImage(folderName + fileName[i][1] + extName) ;
			} else {
				itemImages[i][0] = frm.getImage(folderName + fileName[i][0] + extName) ;
			}
		}
	}


}
