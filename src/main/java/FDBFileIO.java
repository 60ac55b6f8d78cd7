/*
 * Manages a work folder beside the running jar or class folder that holds the setting file,
 * numbered stage and block files, background images and sound effects. A puzzle file is a zip of
 * that folder: load checks the zip, wipes the folder and extracts every entry, while save and
 * saveAs zip it back. Both then set the puzzle file, clear the changed flag and refresh the frame
 * title. Readers return null on failure so callers fall back to defaults, while writers report
 * errors through the frame's dialog. Jar resources are read through the class loader, and a
 * separate JarFile handle can be opened and later closed.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * ファイル入出力クラス
 * 設定ファイル・ステージファイルなどを収めたワークフォルダ(実行中のjarと同じフォルダ)を管理し、
 * パズルファイル(ワークフォルダの中身をまとめたzip)の読み書き、jar内のリソースの読み込みを行う。
 */
public class FDBFileIO {

	// 改行・区切り文字
	public static final String BR = "\n";
	/**
	 * File.separator differs by platform, so names built for zip entries and class-loader
	 * resources use '/' instead.
	 */
	public static final String SEP = File.separator;

	// ファイル名
	static final String SET_FILE = "fdbset.txt";
	static final String WORK_FOLDER = "fdbwork";
	static final String BACK_FOLDER = "back";
	static final String SE_FOLDER = "se";
	static final String PUZZLE_EXT = "fdb";

	/**
	 * Used for error dialogs, as the chooser parent, and to refresh the title and rebuild the
	 * puzzle after a load.
	 */
	FDBFrame frame;

	// 実行中のプログラムがあるフォルダ
	File baseFolder;
	File workFolder;

	// 自身のjarファイル
	JarFile selfJarFile = null;

	// 編集中のパズルファイル(nullなら無題)と変更の有無
	File puzzleFile = null;
	/**
	 * Set by changePuzzle and cleared after a successful load or save and by formatWorkFolder;
	 * needSave reports it.
	 */
	boolean changed = false;

	public FDBFileIO(FDBFrame frm) {
		frame = frm;
		// The code source location is a URL, and converting through toURI handles escaped
		// characters such as spaces; its parent is the folder holding the jar or the class folder.
		try {
			// jarならそのフォルダ、クラスフォルダならその親フォルダ
			baseFolder = new File(FDBFileIO.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (URISyntaxException e) {
			// Falls back to the current directory when the location cannot be turned into a URI.
			baseFolder = new File(".");
		}
		workFolder = new File(baseFolder, WORK_FOLDER);
	}

	// -----------------------------------------------------
	//	ファイル名
	// -----------------------------------------------------

	public static String getTargetStageFileName(int n) {
		// Three-digit zero padding, e.g. stage 7 becomes s007.txt.
		return String.format("s%03d.txt", n);
	}

	public static String getTargetBlockFileName(int n) {
		// Same padding as the stage name, so block 12 becomes b012.csv and pairs with stage 12 by
		// number.
		return String.format("b%03d.csv", n);
	}

	public static String changeImageNameToPath(String name) {
		// Image paths always use '/', so the same string serves as a zip entry name, a
		// class-loader resource and a path under the work folder.
		return BACK_FOLDER + "/" + name;
	}

	public static String changeImagePathToName(String path) {
		// Keeps the part after the last '/'; with no slash, lastIndexOf gives -1 and the whole
		// string comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean checkEntryExtention(JarEntry entry, String... extensions) {
		for (String ext : extensions) {
			// A plain suffix test on the entry name; the first matching extension returns true.
			if (entry.getName().endsWith(ext)) return true;
		}
		return false;
	}

	// -----------------------------------------------------
	//	テキストファイル
	// -----------------------------------------------------

	public static String[] getFileString(File file) {
		try {
			// Any read failure, a missing file included, gives null, which getStageData turns into
			// an empty array.
			return readLines(new FileReader(file));
		} catch (IOException e) {
			return null;
		}
	}

	private static String[] readLines(Reader reader) throws IOException {
		ArrayList<String> lines = new ArrayList<>();
		// Try-with-resources closes the buffered reader, and with it the reader passed in, even
		// when reading throws.
		try (BufferedReader br = new BufferedReader(reader)) {
			String line;
			while ((line = br.readLine()) != null) lines.add(line);
		}
		// Line terminators are dropped; an empty file gives an empty array, not null.
		return lines.toArray(new String[0]);
	}

	public static void makeTextFile(File file, String text) throws IOException {
		// Creates missing parent folders first, such as fdbwork/back; FileWriter then replaces any
		// existing content.
		file.getParentFile().mkdirs();
		try (FileWriter fw = new FileWriter(file)) {
			fw.write(text);
		}
	}

	public String[] getFileString(String name) {
		return getFileString(getWorkFile(name));
	}

	public String[] getFileStringInJar(String name) {
		// Names are relative to the class path root, e.g. fdbset.txt at the top of the jar; null
		// means no such resource.
		InputStream is = FDBFileIO.class.getClassLoader().getResourceAsStream(name);
		if (is == null) return null;
		try {
			return readLines(new InputStreamReader(is));
		} catch (IOException e) {
			return null;
		}
	}

	public String[] getStageData(int n) {
		String[] data = getFileString(getTargetStageFileName(n));
		// A missing stage file becomes an empty array, so callers can parse without a null check.
		return (data == null) ? new String[0] : data;
	}

	// -----------------------------------------------------
	//	設定ファイル
	// -----------------------------------------------------

	/**
	 * 実行タイプ, 横, 縦, 音の種類, ステージ選択の種類 の順に返す。
	 * @param outside true:ワークフォルダから／false:プログラム自身(jar)から
	 */
	public int[] getSetInfo(boolean outside) {
		// Defaults for any value the file lacks: a file with only two lines replaces run type and
		// width and keeps height 500 and the rest.
		int[] info = {FDBFrame.RUN_EDIT, 600, 500, FDBFrame.SND_IN, FDBFrame.STG_SELECTABLE};
		String[] data = outside ? getFileString(SET_FILE) : getFileStringInJar(SET_FILE);
		if (data != null) {
			// Each line is trimmed and parsed as an int in order; lines beyond the fifth are
			// ignored.
			for (int i = 0; i < info.length && i < data.length; i++) info[i] = Integer.parseInt(data[i].trim());
		}
		return info;
	}

	public static String getSetFileString(int run, Dimension size, int snd, int stg) {
		// One value per line in the same order getSetInfo reads them, ending with a newline.
		return run + BR + size.width + BR + size.height + BR + snd + BR + stg + BR;
	}

	public void makeSetFile(int run, Dimension size, int snd, int stg) {
		writeWorkFile(SET_FILE, getSetFileString(run, size, snd, stg));
	}

	// -----------------------------------------------------
	//	ワークフォルダ
	// -----------------------------------------------------

	public File getWorkFile(String name) {
		// Names may include '/' subfolders such as back/ or se/, which File resolves under the
		// work folder.
		return new File(workFolder, name);
	}

	private void writeWorkFile(String name, String text) {
		try {
			// Write errors are shown to the user and not rethrown, so callers never see the
			// exception.
			makeTextFile(getWorkFile(name), text);
		} catch (IOException e) {
			frame.showErrorDialog("ファイルの作成に失敗しました" + BR + e.toString());
		}
	}

	private static void deleteAll(File file) {
		// listFiles gives null for a plain file or an unreadable folder, which ends the recursion
		// there.
		File[] children = file.listFiles();
		if (children != null) {
			// Children go first because File.delete cannot remove a folder that still has
			// contents.
			for (File child : children) deleteAll(child);
		}
		file.delete();
	}

	private static void copyFile(File from, File to) {
		// Creates the destination folder, then copies over any existing target.
		to.getParentFile().mkdirs();
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// コピーできないファイルは無視する
		}
	}

	// 編集開始時：空にして、1ステージの新しいパズルを置く
	public void formatWorkFolder() {
		// Order matters: the folder is emptied and recreated before the setting and stage 0 files
		// are written into it.
		deleteWorkFiles();
		makeSetFile(FDBFrame.RUN_EDIT, new Dimension(600, 500), FDBFrame.SND_IN, FDBFrame.STG_SELECTABLE);
		// Stage 0 holds the default settings, here for a puzzle with one stage.
		makeFirstStageFile(1);
		puzzleFile = null;
		changed = false;
	}

	public void deleteWorkFiles() {
		// Recreating the folder lets later writes assume it exists.
		deleteAll(workFolder);
		workFolder.mkdirs();
	}

	public void deleteWorkFolder() {
		deleteAll(workFolder);
	}

	// -----------------------------------------------------
	//	ステージ・ブロックファイル
	// -----------------------------------------------------

	public void makeStageFile(int n, String text) {
		writeWorkFile(getTargetStageFileName(n), text);
	}

	public void makeFirstStageFile(int stageCount) {
		// Starts from built-in defaults by feeding an empty data array; only the stage count is
		// changed before stage 0 is written.
		FDBSetFile set = new FDBSetFile(frame);
		set.setDefaultData(new String[0]);
		set.gStageMax = stageCount;
		makeStageFile(0, set.getFirstDefaultDataString());
	}

	public void deleteStageFile(int n) {
		getWorkFile(getTargetStageFileName(n)).delete();
	}

	public void deleteBlockFile(int n) {
		getWorkFile(getTargetBlockFileName(n)).delete();
	}

	public void deleteUselessStageBlockFiles(int stageCount) {
		// Removes stage and block files numbered above the new count up to STAGE_MAX, e.g. a count
		// of 3 removes 4 onward.
		for (int n = stageCount + 1; n <= FDBFrame.STAGE_MAX; n++) {
			deleteStageFile(n);
			deleteBlockFile(n);
		}
	}

	public void copyBlockFile(int n, File file) {
		copyFile(file, getWorkFile(getTargetBlockFileName(n)));
	}

	public void copyBlockFiles(File folder, int stageCount) {
		// Starts at 0, so a block file for the default stage is copied too; numbers with no file
		// in the folder are skipped.
		for (int n = 0; n <= stageCount; n++) {
			File file = new File(folder, getTargetBlockFileName(n));
			if (file.isFile()) copyBlockFile(n, file);
		}
	}

	// リスト表示用：ファイルがあれば印を返す
	public String checkFileInWorkFolder(String name) {
		// The marker is a space and an asterisk, added to list entries whose file is present.
		return getWorkFile(name).exists() ? " *" : "";
	}

	public String checkDefaultStageFileInWorkFolder() {
		// The marker appears when checkFirstDefaultData rejects the current stage 0 data.
		return FDBSetFile.checkFirstDefaultData(getStageData(0)) ? "" : " *";
	}

	// -----------------------------------------------------
	//	背景画像・効果音
	// -----------------------------------------------------

	public void copyBackImage(File file) {
		// Stored under back/ with the source's own name, so an image with the same name replaces
		// the earlier one.
		copyFile(file, getWorkFile(changeImageNameToPath(file.getName())));
	}

	public void deleteUselessBackImages(int stageCount) {
		// どのステージでも使われていない画像を削除する
		FDBSetFile def = new FDBSetFile(frame);
		FDBSetFile set = new FDBSetFile(frame);
		// Stage data is read against stage 0's defaults, and stage 0's own image is kept as well.
		def.setDefaultData(getStageData(0));
		HashSet<String> used = new HashSet<>();
		used.add(def.backImage);
		for (int n = 1; n <= stageCount; n++) {
			// One FDBSetFile is reused for every stage; only its backImage is collected after each
			// load.
			set.setStageData(getStageData(n), false, def);
			used.add(set.backImage);
		}
		File[] images = getWorkFile(BACK_FOLDER).listFiles();
		if (images == null) return;
		for (File image : images) {
			// Used names carry the back/ prefix, so each file name is turned back into that path
			// before the lookup.
			if (!used.contains(changeImageNameToPath(image.getName()))) image.delete();
		}
	}

	public void copySEFiles(File folder, String ext) {
		// Copies only files named after a known sound with the given extension into se/.
		for (String name : FDBSound.SOUND_NAME) {
			File file = new File(folder, name + "." + ext);
			if (file.isFile()) copyFile(file, getWorkFile(SE_FOLDER + "/" + file.getName()));
		}
	}

	public void deleteSEFolder() {
		deleteAll(getWorkFile(SE_FOLDER));
	}

	public Image getImageFile(String target, boolean outside) {
		// From the work folder by file path, otherwise from the class path; a missing resource
		// gives null.
		if (outside) return new ImageIcon(getWorkFile(target).getPath()).getImage();
		URL url = FDBFileIO.class.getClassLoader().getResource(target);
		return (url == null) ? null : new ImageIcon(url).getImage();
	}

	public AudioClip getSoundFile(String target, boolean outside) {
		try {
			// Both sources become URLs because Applet.newAudioClip takes only a URL.
			URL url = outside ? getWorkFile(target).toURI().toURL() : FDBFileIO.class.getClassLoader().getResource(target);
			return (url == null) ? null : Applet.newAudioClip(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	// -----------------------------------------------------
	//	ファイル選択
	// -----------------------------------------------------

	private File choose(JFileChooser chooser, String title, String approveText, File current) {
		chooser.setDialogTitle(title);
		// Preselects the current file so the dialog opens in its folder.
		if (current != null) chooser.setSelectedFile(current);
		// Cancel, closing the dialog or an error all give null.
		if (chooser.showDialog(frame, approveText) != JFileChooser.APPROVE_OPTION) return null;
		return chooser.getSelectedFile();
	}

	public File chooseFolder(String title, String approveText, File current) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return choose(chooser, title, approveText, current);
	}

	public File chooseFileOnLoad(String title, String approveText, File current) {
		return choose(new JFileChooser(), title, approveText, current);
	}

	public File chooseFileOnSave(String title, String approveText, File current, String ext) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("*." + ext, ext));
		File file = choose(chooser, title, approveText, current);
		// Appends the extension when the chosen name lacks it, e.g. stage1 becomes stage1.fdb.
		if (file != null && !file.getName().endsWith("." + ext)) file = new File(file.getPath() + "." + ext);
		return file;
	}

	// -----------------------------------------------------
	//	パズルファイル(ワークフォルダの中身のzip)
	// -----------------------------------------------------

	public void load() {
		File file = chooseFileOnLoad("パズルファイルを開く", "開く", puzzleFile);
		if (file == null) return;
		try (ZipFile zip = new ZipFile(file)) {
			// The setting file must be in the zip before the work folder is wiped, so choosing
			// some other zip leaves the current work in place.
			if (zip.getEntry(SET_FILE) == null) throw new ZipException(SET_FILE);
			deleteWorkFiles();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Each entry name maps to a path under the work folder, subfolders such as back/
				// and se/ included.
				File to = getWorkFile(entry.getName());
				to.getParentFile().mkdirs();
				Files.copy(zip.getInputStream(entry), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Any read error, including the missing setting file signalled above, ends here with
			// puzzleFile and the changed flag left as they were.
			frame.showErrorDialog("パズルファイルではありません" + BR + e.toString());
			return;
		}
		puzzleFile = file;
		changed = false;
		// Only after a successful extraction is the puzzle rebuilt from the new work files and the
		// title updated.
		frame.restartPuzzle(true);
		frame.setTitleString();
	}

	public void save() {
		// An untitled puzzle is asked for a name first.
		if (puzzleFile == null) saveAs(); else writePuzzle(puzzleFile);
	}

	public void saveAs() {
		File file = chooseFileOnSave("名前を付けて保存", "保存", puzzleFile, PUZZLE_EXT);
		if (file != null) writePuzzle(file);
	}

	private void writePuzzle(File file) {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries are named relative to the work folder, matching the paths load extracts them
			// to.
			addToZip(zos, workFolder, "");
		} catch (IOException e) {
			frame.showErrorDialog("保存に失敗しました" + BR + e.toString());
			return;
		}
		// Only a successful write adopts the file name and clears the changed flag.
		puzzleFile = file;
		changed = false;
		frame.setTitleString();
	}

	private static void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
		// Recurses into subfolders, prefixing their names with '/'; empty folders add no entry.
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				addToZip(zos, file, prefix + file.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
	}

	public boolean needSave() {
		return changed;
	}

	public String getFileName() {
		return (puzzleFile == null) ? "無題" : puzzleFile.getName();
	}

	public void changePuzzle(boolean newPuzzle) {
		// A new puzzle drops its file name, so the next save asks for one.
		if (newPuzzle) puzzleFile = null;
		changed = true;
		frame.setTitleString();
	}

	// -----------------------------------------------------
	//	自身のjarファイル
	// -----------------------------------------------------

	public File setSelfJarFile(String name) {
		File file = new File(baseFolder, name);
		try {
			// The handle stays open for getSelfJarFile until closeSelfJarFile; a missing or
			// unreadable file gives null.
			selfJarFile = new JarFile(file);
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	public JarFile getSelfJarFile() {
		return selfJarFile;
	}

	public void closeSelfJarFile() {
		if (selfJarFile == null) return;
		try {
			selfJarFile.close();
		} catch (IOException e) {
			// 終了時なので無視する
		}
	}
}
