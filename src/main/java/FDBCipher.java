/*
 * Reads a line-per-field descriptor stored inside the running jar (jar name, key, title, author,
 * then either older info lines or an encrypted message, a placeholder and a multi-line comment)
 * and hands author and comment to the frame's info dialog. The descriptor's key encrypts the last
 * cleared stage number, which is saved as hex text in a .dat file beside the jar and read back
 * later. Two builder methods produce such descriptors, each with a fresh random key. Blowfish from
 * the JCE encrypts, and Commons Codec Hex turns the bytes into text.
 */
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/*
 * ファイルフォーマット
 * 
 * ファイル名
 * 鍵
 * タイトル
 * 著者
 * メッセージ
 * blank
 * コメント
 * --------------
 *  
 */
public class FDBCipher {

	public static final String CIPHER_FILE = "fdbcipher.txt";

	/**
	 * Fallback when the resource is missing or has fewer than four lines; its five entries take
	 * the older branch of setCipherFileString with one info line.
	 */
	private static final String[] CIPHER_DEF = {
			"FullDirectionBB.jar",
			"key", "タイトル", "作者",
			"コメント"
	};

	// 1.1 CIPHER_12_以外
	// 1.2 CIPHER_12_すべて、旧フォーマットもあるので他のファイルがある場合もダミーとしてセット
	private static final int CIPHER_ALL_NAME = 0;
	private static final int CIPHER_ALL_KEY = 1;
	private static final int CIPHER_ALL_TITLE = 2;
	private static final int CIPHER_ALL_AUTHER = 3;
	private static final int CIPHER_11_INFO01 = 4;
	private static final int CIPHER_11_INFO02 = 5;
	/**
	 * Both layouts use index 4, so only the line count tells them apart: seven or more lines means
	 * the newer layout.
	 */
	private static final int CIPHER_12_MESSAGE = 4;	// 11_INFO01と同じ
	private static final int CIPHER_12_COMMENT = 6;
	private static final int CIPHER_12_ALL = 7;		// 以上

	FDBFrame frame;
	FDBFileIO fileIO;

	/**
	 * Stays null when setSelfJarFile gives null or the path does not end in .jar; saving then
	 * fails with an error and loading returns 1.
	 */
	File outFile = null;	// ステージ保存ファイル
	String key = null;
	String title = null;
	String message = null;

	public FDBCipher(FDBFrame frm, FDBFileIO fIO) {
		frame = frm;
		fileIO = fIO;

		String[] data = fileIO.getFileStringInJar(CIPHER_FILE);
		if (data == null || data.length < CIPHER_ALL_AUTHER + 1) {
			data = CIPHER_DEF;
		}

		setCipherFileString(data);

	}

	private void setCipherFileString(String[] data) {

		File file = fileIO.setSelfJarFile(data[CIPHER_ALL_NAME]);
		if (file != null) {
			outFile = changeJarToStageFile(file);
		}
		key = data[CIPHER_ALL_KEY];
		// "no" is how convertBlank writes an empty value, so an empty title falls back to the jar
		// name written at output, which stands even when the jar is not found under it.
		if (data[CIPHER_ALL_TITLE].equals("no")) {
			title = getNoExtensionFileName(new File(data[CIPHER_ALL_NAME]));
		} else {
			title = data[CIPHER_ALL_TITLE];
		}

		// Lines from index 6 on are joined with BR, so the comment, written last, may span lines;
		// index 5 holds only the placeholder and is skipped.
		if (data.length >= CIPHER_12_ALL) {
			// fileVer 1.2以上
			StringBuilder com = new StringBuilder();
			com.append(data[CIPHER_12_COMMENT]);
			for (int c = (CIPHER_12_COMMENT + 1); c < data.length; c++) {
				com.append(FDBFileIO.BR).append(data[c]);
			}
			frame.infoDialog.setInfoData(data[CIPHER_ALL_AUTHER], com.toString());
			message = decrypt(key, data[CIPHER_12_MESSAGE]);
		} else {
			StringBuilder com = new StringBuilder();
			if (data.length >= CIPHER_11_INFO01 + 1) {
				com.append(data[CIPHER_11_INFO01]);
				if (data.length >= CIPHER_11_INFO02 + 1) {
					com.append(FDBFileIO.BR).append(data[CIPHER_11_INFO02]);
				}
			} else {
				com.append("no");
			}
			// The placeholder author written by getCipherFileString is shown as a bare line break
			// instead.
			if (data[CIPHER_ALL_AUTHER].equals("未記入")) {
				frame.infoDialog.setInfoData(FDBFileIO.BR, com.toString());
			} else {
				frame.infoDialog.setInfoData(data[CIPHER_ALL_AUTHER], com.toString());
			}
			// The older layout has no message, so checkMessage reports false.
			message = null;
		}

	}

	private static File changeJarToStageFile(File file) {
		String path = file.getPath();
		String beforeExt = ".jar";
		String afterExt = ".dat";
		// E.g. "Puzzle.jar" becomes "Puzzle.dat"; the suffix must end the path.
		if (path.lastIndexOf(beforeExt) == (path.length() - beforeExt.length())) {
			return new File(path.substring(0, path.length() - beforeExt.length()) + afterExt);
		}
		return null;
	}

	/**
	 * Cuts at the first dot, so "a.b.jar" gives "a". A name with no dot is kept whole.
	 */
	private static String getNoExtensionFileName(File file) {
		String tmpStr = file.getName();
		return (tmpStr.indexOf(".") < 0) ? tmpStr : tmpStr.substring(0, tmpStr.indexOf("."));
	}

	/**
	 * Builds the older layout: an empty title becomes the file name, and an empty author becomes
	 * the placeholder with both info lines dropped. Otherwise each info line is written only if
	 * non-empty, so at most six lines result and readers take the older branch.
	 */
	public static String getCipherFileString(String fileName, String title, String autherName,
			String info01, String info02) {
		StringBuffer buf = new StringBuffer();

		buf.append(fileName).append(FDBFileIO.BR);

		buf.append(makeKeyString(5)).append(FDBFileIO.BR);

		if (title.equals("")) {
			buf.append(fileName).append(FDBFileIO.BR);
		} else {
			buf.append(title).append(FDBFileIO.BR);
		}

		if (autherName.equals("")) {
			buf.append("未記入").append(FDBFileIO.BR);
		} else {
			buf.append(autherName).append(FDBFileIO.BR);
			if (!info01.equals("")) {
				buf.append(info01).append(FDBFileIO.BR);
			}
			if (!info02.equals("")) {
				buf.append(info02).append(FDBFileIO.BR);
			}
		}

		return buf.toString();
	}

	/**
	 * Builds the newer layout of seven fields, writing each empty one as "no". An empty message is
	 * turned into "no" before encryption, so a reader decrypts "no" and checkMessage returns
	 * false.
	 */
	public String getCipherFileString12(String fileName, String title, String auther,
			String comment, String message) {

		String keyStr = makeKeyString(5);

		StringBuffer buf = new StringBuffer();

		addStr(buf, fileName);
		addStr(buf, keyStr);
		addStr(buf, title);
		addStr(buf, auther);
		addStr(buf, encrypt(keyStr, convertBlank(message)));	// messageは暗号対応
		addStr(buf, "blank");	// 使われない項目であくまでダミー
		addStr(buf, comment);

		return buf.toString();
	}

	private static void addStr(StringBuffer strBuf, String adStr) {
		strBuf.append(convertBlank(adStr)).append(FDBFileIO.BR);
	}

	private static String convertBlank(String str) {
		if (str == null || str.length() == 0) {
			return "no";
		}
		return str;
	}

	public String getTitle() {
		return title;
	}

	public boolean checkMessage() {
		if (message == null || message.equals("no")) {
			return false;
		}
		return true;
	}

	/* クリア時ステージ保存・取得 */

	public void deleteStageNum() {
		if (outFile == null) {
			return;
		}
		outFile.delete();
	}

	/**
	 * Each failing step shows its own error dialog and returns false.
	 */
	public boolean saveStageNum(int stgNum) {
		if (outFile == null) {
			frame.showErrorDialog("ステージ保存ファイルを得られていません");
			return false;
		}
		String encrypted = encryptStageNum(stgNum);
		if (encrypted == null) {
			frame.showErrorDialog("暗号化に失敗しました");
			return false;
		}
		try {
			FDBFileIO.makeTextFile(outFile, encrypted);
		} catch (IOException e) {
			frame.showErrorDialog("ステージ保存ファイル作成に失敗しました");
			return false;
		}
		return true;
	}

	/**
	 * A missing or unreadable save file and a failed decrypt all mean stage 1; only the first line
	 * is read.
	 */
	public int loadStageNum() {
		if (outFile == null) {
			return 1;
		}
		String[] ret = FDBFileIO.getFileString(outFile);
		if (ret == null) {
			return 1;
		}
		return decryptStageNum(ret[0]);
	}

	public String encryptStageNum(int stgNum) {
		if (key == null) {
			return null;
		}
		return encrypt(key, String.valueOf(stgNum));
	}

	public int decryptStageNum(String encripted) {
		// 破損している場合は1とする
		if (encripted == null) {
			return 1;
		}
		if (key == null) {
			return 1;
		}
		String ret = decrypt(key, encripted);
		if (ret != null) {
			return Integer.parseInt(ret);
		}
		return 1;
	}

	private static String makeKeyString(int size) {
		// Each character first picks lowercase, uppercase or digit with equal odds, then a uniform
		// value in that range; five ASCII characters make a 40-bit Blowfish key. nextInt(3) yields
		// only 0 to 2, so the default branch never runs.
		SecureRandom random = new SecureRandom();

		char[] key = new char[size];
		for (int k = 0; k < key.length; k++) {
			switch (random.nextInt(3)) {
			case 0:
				// a - z 97-122
				key[k] = (char) ('a' + random.nextInt('z' - 'a' + 1));
				break;
			case 1:
				// A - Z 65-90
				key[k] = (char) ('A' + random.nextInt('Z' - 'A' + 1));
				break;
			case 2:
				// 0 - 9 48-57
				key[k] = (char) ('0' + random.nextInt('9' - '0' + 1));
				break;
			default:
				key[k] = 'a';
				break;
			}
		}

		return new String(key);
	}

	private String encrypt(String key, String text) {
		try {
			// The key string's bytes are the raw key, and the provider's default mode and padding
			// apply; decrypt builds its cipher the same way, so the two must change together.
			// Output is hex, two characters per byte, e.g. 8 encrypted bytes give 16 characters.
			SecretKeySpec skSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, skSpec);
			byte[] encrypted = cipher.doFinal(text.getBytes());
			return new String(Hex.encodeHex(encrypted));

		} catch (NoSuchPaddingException e) {
			frame.showErrorDialog("暗号化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (NoSuchAlgorithmException e) {
			frame.showErrorDialog("暗号化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (IllegalBlockSizeException e) {
			frame.showErrorDialog("暗号化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (InvalidKeyException e) {
			frame.showErrorDialog("暗号化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (BadPaddingException e) {
			frame.showErrorDialog("暗号化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		}

		return null;
	}

	private String decrypt(String key, String text) {
		try {
			// Bad hex, a bad key or bad padding shows an error dialog and returns null, which
			// decryptStageNum turns into stage 1.
			byte[] encrypted = Hex.decodeHex(text.toCharArray());
			SecretKeySpec skSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, skSpec);
			byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted);
		} catch (DecoderException e) {
			frame.showErrorDialog("複合化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (NoSuchPaddingException e) {
			frame.showErrorDialog("複合化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (NoSuchAlgorithmException e) {
			frame.showErrorDialog("複合化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (IllegalBlockSizeException e) {
			frame.showErrorDialog("複合化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (InvalidKeyException e) {
			frame.showErrorDialog("複合化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		} catch (BadPaddingException e) {
			frame.showErrorDialog("複合化でエラーが発生しました。" + FDBFileIO.BR + e.toString());
		}

		return null;
	}

}
