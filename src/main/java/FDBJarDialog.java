/*
 * Builds a play-only jar from the current puzzle, with the options set in this modal dialog. The
 * button handler picks the target file, and the output button calls outputJarFile. That method
 * writes a manifest, a settings entry and a cipher entry, then copies the gif and class entries
 * from the running jar. It then adds a stage 0 file rebuilt from the chosen start and continue
 * options, followed by the stage and block files from the work area, the sounds and the image
 * folder. Call setLatestData before showing the dialog, because the number of stages written comes
 * from the start-stage list that it fills.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * FDBJarDialog.java
 * jarファイル出力ダイアログ
 */
public class FDBJarDialog extends JDialog implements ActionListener {
	
	////////////////////////////////
	// 定数
	
	static final String NO_STR = "no";
	
	
	
	////////////////////////////////
	// メンバ変数
	
	FDBFrame frame;
	FDBFileIO fileIO;
	
	
	// 出力ファイルPATH
	File pathJar = null;
	/**
	 * Read-only; it only shows the path chosen through buttonPath, which is kept in pathJar.
	 */
	JTextField fieldPath = new JTextField("", 15);
	JButton buttonPath = new JButton("jarファイル");
	
	
	// スタート面
	DefaultComboBoxModel<String> comboModelStart = new DefaultComboBoxModel<>();
	/**
	 * Continue is on by default; only the Off choice changes the stage 0 data, in
	 * getDefaultSetString.
	 */
	JRadioButton radioContOn = new JRadioButton("On", true);
	JRadioButton radioContOff = new JRadioButton("Off");
	
	
	// セレクト
	JRadioButton radioSelectOn = new JRadioButton("最初から全ステージ可能");
	/**
	 * Selected by default; the choice picks STG_SELECTABLE or STG_UNSELECTABLE for the settings
	 * entry.
	 */
	JRadioButton radioSelectOff = new JRadioButton("クリア済みステージのみ", true);
	
	
	// jar情報
	JTextField fieldTitle = new JTextField(18);
	FDBInfoPanel infoPanel = new FDBInfoPanel(true);
	JTextField fieldMessage = new JTextField(18);
	
	
	// ボタン
	JButton buttonOk = new JButton("出力");
	JButton buttonCancel = new JButton("取消");
	
	
	
	/**
	 * メンバ初期化
	 */
	public FDBJarDialog(FDBFrame frm, FDBFileIO fIO) {
		super(frm, "プレイ専用ファイル出力", true);
		
		// 親枠
		frame = frm;
		
		// ファイル入出力
		fileIO = fIO;
		
		
		// 出力ファイルPATH
		fieldPath.setEditable(false);
		
		
		// ラジオボタンのグループ化
		ButtonGroup radioGroup1 = new ButtonGroup();
		// Each group makes its pair of radio buttons mutually exclusive.
		radioGroup1.add(radioContOn);
		radioGroup1.add(radioContOff);
		ButtonGroup radioGroup2 = new ButtonGroup();
		radioGroup2.add(radioSelectOn);
		radioGroup2.add(radioSelectOff);
		
		
		////////////////////////////////
		// configcomponent作成
		
		// 出力ファイルPATH
		JPanel jarPanel = new JPanel();
		jarPanel.add(fieldPath);
		jarPanel.add(buttonPath);
		
		
		// タイトル設定
		JPanel titlePanel = new JPanel();
		titlePanel.add(new JLabel("タイトル："));
		titlePanel.add(fieldTitle);
		
		
		// クリア表示
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());
		messagePanel.add(new JLabel("クリア後のメッセージ："), BorderLayout.NORTH);
		messagePanel.add(fieldMessage, BorderLayout.CENTER);
		
		
		// jar情報パネル作成
		JPanel autherPanel = new JPanel();
		autherPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "説明"));
		autherPanel.setLayout(new BorderLayout());
		autherPanel.add(titlePanel, BorderLayout.NORTH);
		autherPanel.add(infoPanel, BorderLayout.CENTER);
		autherPanel.add(messagePanel, BorderLayout.SOUTH);
		
		
		// コンティニューパネル作成
		JPanel contPanel = new JPanel();
		contPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "option1:コンティニュー"));
		contPanel.add(radioContOn);
		contPanel.add(radioContOff);
		
		
		// セレクトパネル作成
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new GridLayout(2, 1));
		selectPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "option2:ステージ選択"));
		selectPanel.add(radioSelectOn);
		selectPanel.add(radioSelectOff);
		
		
		// スタートステージパネル作成
		JPanel startPanel = new JPanel();
		startPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "option3:開始ステージ"));
		startPanel.add(new JComboBox<>(comboModelStart));
		
		
		// オプションパネル作成
		JPanel optionPanel = new JPanel();
		optionPanel.setLayout(new BorderLayout());
		optionPanel.add(contPanel, BorderLayout.NORTH);
		optionPanel.add(selectPanel, BorderLayout.CENTER);
		optionPanel.add(startPanel, BorderLayout.SOUTH);
		
		
		// ボタンパネル作成
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonOk);
		buttonPanel.add(buttonCancel);
		
		
		// レイアウト設定
		Container cp = getContentPane();
		cp.add(jarPanel, BorderLayout.NORTH);
		cp.add(optionPanel, BorderLayout.WEST);
		cp.add(autherPanel, BorderLayout.CENTER);
		cp.add(buttonPanel, BorderLayout.SOUTH);
		
		// イベント設定
		buttonPath.addActionListener(this);
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);
		
		
		// ダイアログ配置
		pack();
		// A null argument centres the dialog on the screen rather than on the parent frame.
		setLocationRelativeTo(null);
	}
	
	
	
	/**
	 * 開始ステージのリストを設定する
	 */
	public void setLatestData(int stg) {
		
		// 一旦すべて削除
		comboModelStart.removeAllElements();
		
		// 1からstgまでを追加
		for (int s=1; s<=stg; s++) {
			// For example, stg 3 gives the items "1", "2", "3". A stg below 1 leaves the list
			// empty, and outputJarFile then writes no numbered stages.
			comboModelStart.addElement(String.valueOf(s));
		}
	}
	
	
	
	/**
	 * イベント処理
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		
		if (object == buttonPath) {
			// 出力ファイルを選択する
			
			// 入力ファイル選択
			File file = fileIO.chooseFileOnSave("プレイ専用ファイル(*.jar)に出力", "出力", pathJar, "jar");
			
			// ファイル選択された
			if (file != null) {
				// 選択したファイルを出力ファイルPATHにする
				pathJar = file;
				// The title is filled only while it is still empty, so a title the user typed
				// survives a new file choice.
				fieldPath.setText(pathJar.getPath());
				
				// タイトル無ければ設定
				if (fieldTitle.getText().equals("")) {
					fieldTitle.setText(pathJar.getName());
				}
			}
			
		} else if (object == buttonOk) {
			// 出力する
			
			if (pathJar == null) {
				// The dialog stays open so a file can still be chosen.
				frame.showErrorDialog("出力先のプレイ専用ファイルを指定してください");
				return;
			}
			
			// ファイル出力
			if (outputJarFile()) {
				frame.showFinishDialog("出力が完了しました");
				// On failure, outputJarFile has already shown its own error and the dialog stays
				// open.
				setVisible(false);
			}
			
		} else if (object == buttonCancel) {
			// 閉じる
			setVisible(false);
		}
	}
	
	
	
	
	/**
	 * スタートデータを取得する
	 */
	private String getDefaultSetString() {
		
		// 基本データを取得する
		FDBSetFile setFile = new FDBSetFile(frame);
		// Starts from the work copy of stage 0 and overrides only what the options change, so all
		// other settings pass through unchanged.
		setFile.setDefaultData(fileIO.getFileString(FDBFileIO.getTargetStageFileName(0)));
		
		
		// option3:スタートステージ
		int start = Integer.parseInt((String)comboModelStart.getSelectedItem());
		// For example, picking "3" sets gStageStart to 3. Picking "1" leaves whatever the stage 0
		// file already held.
		if (start != 1) {
			setFile.gStageStart = start;
		}
		
		
		// option1:コンティニュー
		if (radioContOff.isSelected()) {
			setFile.gStageContinue = false;
		}
		
		
		// データ文字列を渡す
		return setFile.getDefaultDataString();
	}
	
	
	
	/**
	 * プレイ専用jarファイルを出力する
	 */
	private boolean outputJarFile() {
		
		JarFile selfJarFile = fileIO.getSelfJarFile();
		// Index 1 and index 2 give the whole size, and index 3 gives the sound mode used in the
		// switch below.
		int[] setInfo = fileIO.getSetInfo(true);
		
		// Equals the stg last passed to setLatestData, because the combo holds exactly one item
		// per stage.
		final int stageMax = comboModelStart.getSize();
		
		JarOutputStream jos = null;
		try {
			// ファイル作成
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			attributes.put(Attributes.Name.MAIN_CLASS, "FDBFrame");
			// The manifest makes the output runnable, with FDBFrame as the entry point.
			jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(pathJar)), manifest);
			
			
			// fdbset.txt作成
			
			Dimension size = new Dimension(setInfo[1], setInfo[2]);
			int stg = (radioSelectOn.isSelected()) ? FDBFrame.STG_SELECTABLE : FDBFrame.STG_UNSELECTABLE;
			
			// The output always runs in RUN_PLAY mode, whatever mode the editor itself uses.
			String setData = FDBFileIO.getSetFileString(FDBFrame.RUN_PLAY, size, setInfo[3], stg);
			outputToJarFromString(jos, FDBFileIO.SET_FILE, setData);
			
			
			// fdbcipher.txt作成
			
			String cipherData = frame.cipher.getCipherFileString12(
					pathJar.getName(),
					fieldTitle.getText(), 
					infoPanel.getAuther(), 
					infoPanel.getComment(), 
					fieldMessage.getText());
			outputToJarFromString(jos, FDBCipher.CIPHER_FILE, cipherData);
			
			
			// jarファイルからgifファイルとclassファイルをコピーする
			
			Enumeration<JarEntry> entries = selfJarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Only images and classes come from the running jar. Its other entries are
				// replaced by the generated or work-area files below.
				if (FDBFileIO.checkEntryExtention(entry, ".gif", ".class")) {
					outputToJarFromJar(jos, selfJarFile, entry.getName());
				}
			}
			
			// stageファイルをコピーする
			
			// スタート面
			String sTarget = FDBFileIO.getTargetStageFileName(0);
			File sBeforeFile = null;
			// Stage 0 is generated from the options instead of being copied, so the start stage
			// and continue setting apply.
			outputToJarFromString(jos, sTarget, getDefaultSetString());
			
			// スタート面 ブロック
			String bTarget = FDBFileIO.getTargetBlockFileName(0);
			File bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(0));
			outputToJarFromFile(jos, bBeforeFile, bTarget);
			
			// Copies stages 1 through stageMax with their blocks. outputToJarFromFile skips any
			// file missing from the work area.
			for (int s=1; s<=stageMax; s++) {
				
				// ステージ
				sTarget = FDBFileIO.getTargetStageFileName(s);
				sBeforeFile = fileIO.getWorkFile(sTarget);
				outputToJarFromFile(jos, sBeforeFile, sTarget);
				
				// ブロック
				bTarget = FDBFileIO.getTargetBlockFileName(s);
				bBeforeFile = fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(s));
				outputToJarFromFile(jos, bBeforeFile, bTarget);
			}
			
			
			// サウンドをコピーする
			switch (setInfo[3]) {
			// SND_IN copies every standard .au clip listed in FDBSound.SOUND_NAME. The two custom
			// modes copy the work sound folder if it exists. Any other value copies no sound.
			case FDBFrame.SND_IN:
				// 標準のファイルを使用する
				for (int s=0; s<FDBSound.SE_ALL; s++) {
					outputToJarFromJar(jos, selfJarFile, FDBFileIO.SE_FOLDER+"/"+FDBSound.SOUND_NAME[s]+".au");
				}
				break;
			case FDBFrame.SND_OUT_AU:
			case FDBFrame.SND_OUT_WAV:
				// カスタムフォルダが作成されていればコピーする
				outputToJarFromWorkFolder(jos, FDBFileIO.SE_FOLDER);
			}
			
			
			// 画像フォルダをコピーする
			outputToJarFromWorkFolder(jos, FDBFileIO.BACK_FOLDER);
			
			
			// 終了
			jos.close();
			return true;
			
		} catch (IOException ioe) {
			// Covers any I/O error, including a duplicate entry name, which JarOutputStream
			// reports as a ZipException.
			frame.showErrorDialog("出力に失敗しました"+FDBFileIO.BR+ioe.toString());
			return false;
			
		} catch (NullPointerException npe) {
			frame.showErrorDialog("出力に失敗しました"+FDBFileIO.BR+npe.toString());
			return false;
			
		} finally {
			// 失敗時も出力ファイルを閉じる(成功時は閉じ済み)
			if (jos != null) {
				// After the close on the success path, this second close is the one in finally.
				try {
					jos.close();
				} catch (IOException e) {
					// 失敗は表示済み
				}
			}
		}
	}
	
	
	
	
	/**
	 * カスタムフォルダ(画像/音)ファイルをJarファイルに書き込む
	 */
	private void outputToJarFromWorkFolder(JarOutputStream jos, String folderInWork) throws IOException {
		
		// Jar entry names below use "/" while the local path uses FDBFileIO.SEP. Jar paths must
		// use forward slashes on every platform.
		File beforeFolder = fileIO.getWorkFile(folderInWork);	// カスタムフォルダ
		
		// フォルダが作成されていなければ終了
		if (!beforeFolder.exists()) {
			return;
		}
		
		// File.list gives no fixed order, so the entry order follows the file system.
		String[] targetNames = beforeFolder.list();				// 内容のファイル名
		
		File before;	// フォルダ内ファイル
		String target;	// 出力ファイル名
		
		// コピーする
		for (int b=0; b<targetNames.length; b++) {
			
			before = new File(beforeFolder.getPath()+FDBFileIO.SEP+targetNames[b]);
			target = folderInWork+"/"+targetNames[b];
			
			// ファイルのみコピーする(サブフォルダは対象外)
			if (before.isFile()) {
				outputToJarFromFile(jos, before, target);
			}
		}
	}
	
	
	/**
	 * Writes a string as a new entry, encoded with the platform default charset because getBytes
	 * takes no charset.
	 */
	private static void outputToJarFromString(JarOutputStream jos, String target, String data) throws IOException {
		
		// Jarに書き込み
		JarEntry entry = new JarEntry(target);
		jos.putNextEntry(entry);
		
		jos.write(data.getBytes());
		jos.closeEntry();
	}
	
	/**
	 * Looks up the source entry by name in the running jar and copies it under the same name.
	 */
	private static void outputToJarFromJar(JarOutputStream jos, JarFile selfJarFile, String target) throws IOException, NullPointerException {
		
		// 取得するエントリ情報作成
		JarEntry entryFrom = new JarEntry(target);
		BufferedInputStream bis = new BufferedInputStream(selfJarFile.getInputStream(entryFrom));
		
		outputToJar(jos, bis, target);
	}
	
	/**
	 * A missing source file is skipped silently, so optional stage, block and custom files need no
	 * checks by the caller.
	 */
	private static void outputToJarFromFile(JarOutputStream jos, File file, String target) throws IOException {
		
		if (!file.exists()) {
			return;
		}
		
		// バッファ読み込み
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		
		outputToJar(jos, bis, target);
	}
	
	
	/**
	 * JarOutputStream・InputStreamから実際のバイト読み込み処理を行う
	 */
	private static void outputToJar(JarOutputStream jos, BufferedInputStream bis, String target) throws IOException {
		
		// 対象エントリ情報(出力先)作成
		JarEntry entryTo = new JarEntry(target);
		// Each call opens one entry. The entry is closed only after the whole input has been
		// copied, and the input stream is closed in every case.
		jos.putNextEntry(entryTo);
		
		// コピーする
		int b;
		try {
			// Copies one byte at a time. The buffered stream keeps each read from reaching the
			// disk.
			while ((b = bis.read()) != -1) {
				jos.write(b);
			}

			jos.closeEntry();
		} finally {
			bis.close();
		}
	}
	
}
