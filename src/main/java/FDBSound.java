/*
 * Loads eight sound effects at construction, from the folder named by the "sound" parameter
 * (default "se"), with the extension taken from "soundtype". A folder value of "off" disables
 * loading, and every play, loop and stop call then returns at once.
 */
import java.applet.AudioClip;

public class FDBSound {
	
	
	// 効果音定数
	static final int SE_BREAK = 0;
	/**
	 * Each SE constant indexes both SOUND_NAME and soundEffect, so the two orders must match.
	 */
	static final int SE_REFLEX = 1;
	static final int SE_CATCH = 2;
	static final int SE_POWER = 3;
	static final int SE_OUT = 4;
	static final int SE_OVER = 5;
	static final int SE_CLEAR = 6;
	static final int SE_ALLCLEAR = 7;
	
	/**
	 * The number of effects, eight. It is also used to copy the standard clips into exported jars.
	 */
	static final int SE_ALL = SE_ALLCLEAR+1;
	
	static final String[] SOUND_NAME = {
		"break",
		"reflex",
		"catch",
		"power",
		"out",
		"over",
		"clear",
		"allclear"
	};
	
	
	
	////////////////////////////////
	// メンバ変数
	
	// 効果音リスト
	AudioClip[] soundEffect = new AudioClip[SE_ALL];
	
	// サウンドフラグ
	boolean playFlag;
	
	
	
	
	/**
	 * メンバ初期化
	 */
	public FDBSound(FDBFrame frm) {
		
		// 効果音フォルダ名取得
		String folderName = frm.getParam("sound", "se");
		
		// 効果音が鳴るかチェック
		if (folderName.equals("off")) {
			playFlag = false;
		} else {
			playFlag = true;
		}
		
		
		// サウンド読み込み
		if (playFlag) {
			
			// 拡張子作成
			String ext = frm.getParam("soundtype", "au");
			// Any soundtype other than "wav" falls back to ".au".
			if (ext.equals("wav")) {
				ext = ".wav";
			} else {
				ext = ".au";
			}
			
			for (int s=0; s<SE_ALL; s++) {
				// For example, index 0 with the defaults loads "se/break.au".
				soundEffect[s] = frm.getSound(folderName+'/'+SOUND_NAME[s]+ext);
			}
			return;
		}
	}
	
	
	
	/**
	 * 効果音を鳴らす
	 */
	public void playSE(int soundNum) {
		// サウンド設定を確認
		if (!playFlag) return;
		
		// Only indexes at or above SE_ALL are filtered here.
		if (soundNum < SE_ALL) {
			soundEffect[soundNum].play();
		}
	}
	
	
	/**
	 * 効果音をループさせる
	 */
	public void loopSE(int soundNum) {
		// サウンド設定を確認
		if (!playFlag) return;
		
		if (soundNum < SE_ALL) {
			soundEffect[soundNum].loop();
		}
	}
	
	
	/**
	 * 効果音を停止させる
	 */
	public void stopSE(int soundNum) {
		// サウンド設定を確認
		if (!playFlag) return;
		
		if (soundNum < SE_ALL) {
			soundEffect[soundNum].stop();
		}
	}
	
}
