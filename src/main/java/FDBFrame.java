/*
 * Builds the main Swing window and its menus, and routes every menu and window event to the puzzle
 * panel, the settings dialogs, the file I/O object and the cipher object. The constructor reads a
 * settings array from fileIO first, because runType and stgType decide which menus are built,
 * enabled or hidden. Those two fields and sndType are the shared state: restartPuzzle reloads
 * them, and getParam, readTextFile, getImage and getSound answer other classes according to them.
 * Closing goes through checkChangedData and then exitAll, for both the Exit item and the window's
 * close button.
 */
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * メインフレームクラス（FullDirectionBB）
 * 面数やサイズの設定など、イベント時の処理用にデータを保持する。
 * メニューのデザイン・リスナを実装する。
 */
public class FDBFrame extends JFrame implements ActionListener, WindowListener
{
	/**
	 * 最大面数を保持する。
	 */
	public static final int STAGE_MAX = 30;
	
	/**
	 * ゲームのタイトルバー文字列を保持する。
	 */
	private static final String TITLE_STRING = " - FullDirectionBB";
	
	/**
	 * プログラムの実行タイプを保持する。
	 * (編集モード)
	 */
	public static final int RUN_EDIT = 0;
	
	/**
	 * プログラムの実行タイプを保持する。
	 * (プレイモード)
	 */
	public static final int RUN_PLAY = 1;
	
	/**
	 * 音の種類を保持する。
	 * (標準の音使用)
	 */
	public static final int SND_IN = 0;
	
	/**
	 * 音の種類を保持する。
	 * (なし)
	 */
	public static final int SND_OFF = 1;

	/**
	 * 音の種類を保持する。
	 * (AU形式の音使用)
	 */
	public static final int SND_OUT_AU = 2;
	
	/**
	 * 音の種類を保持する。
	 * (WAV形式の音使用)
	 */
	public static final int SND_OUT_WAV = 3;
	
	/**
	 * ステージ選択の種類を保持する。
	 * (すべてのステージを選択可能)
	 */
	public static final int STG_SELECTABLE = 0;
	
	/**
	 * ステージ選択の種類を保持する。
	 * (到達ステージまでのみ選択可能)
	 */
	public static final int STG_UNSELECTABLE = 1;
	
	//-------------
	//オブジェクト
	//-------------

	/**
	 * ファイル入出力操作のクラス
	 */
	FDBFileIO fileIO;

	/**
	 * 情報表示のためのダイアログクラス
	 */
	FDBInfoDialog infoDialog;

	/**
	 * 到達ステージなどの暗号化・復号を行うクラス
	 */
	FDBCipher cipher;

	/**
	 * パズルのフィールドを表示するパネルクラス
	 */
	FDBPanel field;
	
	/**
	 * ステージ数・サイズ変更のためのダイアログクラス
	 */
	FDBNumSizeDialog numSizeDialog;
	
	/**
	 * ステージごとのパズル内容を設定するのダイアログクラス
	 */
	FDBSetDialog setDialog;
	
	/**
	 * ブロック配置を設定するダイアログクラス
	 */
	FDBBlockDialog blockDialog;
	
	/**
	 * 効果音の選択を行うダイアログクラス
	 */
	FDBSoundDialog soundDialog;
	
	/**
	 * JARファイル作成を行うダイアログクラス
	 */
	FDBJarDialog jarDialog;
	
	//-------------
	//フィールド変数
	//-------------

	/**
	 * プログラムの実行タイプ(編集か配布か)を保持する。
	 * 現在は、RUN_EDITまたはRUN_PLAYが入る。
	 */
	int runType;

	/**
	 * 音の種類を保持する。
	 */
	int sndType;

	/**
	 * ステージ選択の種類を保持する。
	 * STG_SELECTABLEまたはSTG_UNSELECTABLEのみが入る。
	 */
	int stgType;
	
	/**
	 * メイン処理をするメインクラス
	 */
	public static void main(String[] args)
	{
		// The frame builds its whole UI in its constructor; DO_NOTHING_ON_CLOSE leaves closing
		// entirely to windowClosing, so a cancelled save prompt keeps the window open.
		FDBFrame frame = new FDBFrame();
		//閉じるときの動作
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		//フレームを表示
		frame.setVisible(true);
		// Passing null centers the frame on the screen; this runs after the frame is already
		// shown.
		frame.setLocationRelativeTo(null);
	}
	
	//-------------
	//メニュー取得
	//-------------
	
	/**
	 * メインのメニューバーを作成する。
	 * このクラスのみで使用する
	 */
	JMenuBar mainMenu = new JMenuBar();
	
	/**
	 * ファイルメニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenu menuFile = new JMenu("ファイル(F)");
	
	/**
	 * 新規ファイル項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemNew = new JMenuItem("新規(N)...");
	
	/**
	 * 開くファイル項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemOpen = new JMenuItem("開く(O)");

	/**
	 * 上書き保存項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSave = new JMenuItem("上書き保存(S)");

	/**
	 * 名前を付けて保存項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSaveAs = new JMenuItem("名前を付けて保存(R)...");

	/**
	 * ステージ数・サイズ変更項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSetNumSize = new JMenuItem("ステージ数・サイズ(1)...");
	
	/**
	 * ステージ内容項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSetStage = new JMenuItem("ステージ内容(2)...");
	
	/**
	 * ブロック配置項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSetBlock = new JMenuItem("ブロック配置(3)...");

	/**
	 * 効果音項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSetSound = new JMenuItem("効果音(4)...");

	/**
	 * 終了項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemExit = new JMenuItem("終了(X)");

	/**
	 * 到達ステージ保存項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemSaveReachStage = new JMenuItem("到達ステージを保存(S)");
	
	/**
	 * 到達ステージ初期化項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemFormatReachStage = new JMenuItem("到達ステージを初期化(F)");

	/**
	 * ステージメニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenu menuStage = new JMenu("ステージ(S)");

	/**
	 * ステージ別項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JRadioButtonMenuItem[] menuItemStage = new JRadioButtonMenuItem[STAGE_MAX];

	/**
	 * 環境設定メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenu menuOtherSet = new JMenu("環境設定(E)");

	/**
	 * フレームサイズ調節項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemFitSize = new JMenuItem("フレームサイズ調節(F)");
	
	/**
	 * 再読み込み項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemRestart = new JMenuItem("再読み込み(R)");

	/**
	 * デバッグモードメニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenu menuDebug = new JMenu("デバッグモード(D)");

	/**
	 * デバッグモードonメニューを作成する。
	 * このクラスのみで使用する
	 */
	JRadioButtonMenuItem menuItemDebugOn = new JRadioButtonMenuItem("on(N)");

	/**
	 * デバッグモードoffメニューを作成する。
	 * このクラスのみで使用する
	 */
	JRadioButtonMenuItem menuItemDebugOff = new JRadioButtonMenuItem("off(F)");

	/**
	 * ステージデバッグメニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemDebugStageClear = new JMenuItem("ステージクリア(C)");

	/**
	 * 最終ステージメニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemDebugLastStage = new JMenuItem("最終ステージ(S)");

	/**
	 * 出力メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenu menuOut = new JMenu("出力(O)");
	
	/**
	 * プレイ専用ファイル出力メニューを作成する。
	 */
	JMenuItem menuItemOutDist = new JMenuItem("プレイ専用ファイル(P)...");
	
	/**
	 * ヘルプメニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenu menuHelp = new JMenu("ヘルプ(H)");

	/**
	 * パズル作成者メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemAuther = new JMenuItem("パズル作成者(M)");

	/**
	 * ゲームについて項目メニューを作成する。
	 * このクラスのみで使用する
	 */
	JMenuItem menuItemAbout = new JMenuItem("FullDirectionBBについて(A)");

	/**
	 * タイトル画面となるクラス
	 * すべてのクラスの設定・プログラムを開始するメインクラス
	 */
	public FDBFrame()
	{
		//メニュー配置前の準備
		//設定ファイル取得
		fileIO = new FDBFileIO(this);
		// The settings array is read by index: 0 run type, 1 and 2 field width and height, 3 sound
		// type, 4 stage selection type; restartPuzzle reads the same layout.
		int[] setInfo = fileIO.getSetInfo(false);
		// runType and stgType must be set before the work-folder step and before setMenuItem,
		// since both branch on them.
		runType = setInfo[0];
		sndType = setInfo[3];
		stgType = setInfo[4];

		//情報ダイアログを作成
		infoDialog = new FDBInfoDialog(this);

		//データの暗号化・複合を行うモジュールを作成
		cipher = new FDBCipher(this, fileIO);
		
		//ワークフォルダを初期化
		if (runType == FDBFrame.RUN_EDIT)
			fileIO.formatWorkFolder();

		//メニューバーの準備
		setMenuItem();

		//---------------
		//メニュー配置開始
		//---------------
		
		//ニーモニックキー(alt+キーをメニューに表示し、ショートカットキーになる)の設定
		//編集モード用メニュー
		menuFile.setMnemonic(KeyEvent.VK_F);
		// Item mnemonics only act inside their open menu, so VK_S can be reused by menuItemSave,
		// menuItemSaveReachStage and menuItemDebugLastStage without clashing with menuStage on the
		// bar.
		menuItemNew.setMnemonic(KeyEvent.VK_N);
		menuItemOpen.setMnemonic(KeyEvent.VK_O);
		menuItemSave.setMnemonic(KeyEvent.VK_S);
		menuItemSaveAs.setMnemonic(KeyEvent.VK_R);
		menuItemSetNumSize.setMnemonic(KeyEvent.VK_1);
		menuItemSetStage.setMnemonic(KeyEvent.VK_2);
		menuItemSetBlock.setMnemonic(KeyEvent.VK_3);
		menuItemSetSound.setMnemonic(KeyEvent.VK_4);
		menuItemExit.setMnemonic(KeyEvent.VK_X);
		//プレイモード用メニュー
		menuItemSaveReachStage.setMnemonic(KeyEvent.VK_S);
		menuItemFormatReachStage.setMnemonic(KeyEvent.VK_F);
		//共通メニュー
		menuStage.setMnemonic(KeyEvent.VK_S);
		menuOtherSet.setMnemonic(KeyEvent.VK_E);
		menuItemFitSize.setMnemonic(KeyEvent.VK_F);
		menuItemRestart.setMnemonic(KeyEvent.VK_R);
		menuDebug.setMnemonic(KeyEvent.VK_D);
		menuItemDebugOn.setMnemonic(KeyEvent.VK_N);
		menuItemDebugOff.setMnemonic(KeyEvent.VK_F);
		menuItemDebugStageClear.setMnemonic(KeyEvent.VK_C);
		menuItemDebugLastStage.setMnemonic(KeyEvent.VK_S);
		menuOut.setMnemonic(KeyEvent.VK_O);
		menuItemOutDist.setMnemonic(KeyEvent.VK_P);
		menuHelp.setMnemonic(KeyEvent.VK_H);
		menuItemAuther.setMnemonic(KeyEvent.VK_M);
		menuItemAbout.setMnemonic(KeyEvent.VK_A);

		//ショートカットキーの設定
		//編集モード用メニュー
		menuItemNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
		menuItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
		menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		menuItemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
		// Modifier 0 binds the bare function keys F1 to F4 to the four edit dialogs.
		menuItemSetNumSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		menuItemSetStage.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		menuItemSetBlock.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		menuItemSetSound.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		menuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
		//共通メニュー
		menuItemFitSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		menuItemRestart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		menuItemDebugOn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		menuItemDebugOff.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		menuItemOutDist.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
		
		//リスナの設定
		//編集モード用メニュー
		menuItemNew.addActionListener(this);
		// Every item reports to this frame's actionPerformed, which tells them apart by source
		// identity.
		menuItemOpen.addActionListener(this);
		menuItemSave.addActionListener(this);
		menuItemSaveAs.addActionListener(this);
		menuItemSetNumSize.addActionListener(this);
		menuItemSetStage.addActionListener(this);
		menuItemSetBlock.addActionListener(this);
		menuItemSetSound.addActionListener(this);
		menuItemExit.addActionListener(this);
		//プレイモード用メニュー
		menuItemSaveReachStage.addActionListener(this);
		// The menuItemStage entries are created in setMenuItem, which already ran above; without
		// it the following loop would meet null elements.
		menuItemFormatReachStage.addActionListener(this);
		//共通メニュー
		for (int r = 0; r < STAGE_MAX; r++)
			menuItemStage[r].addActionListener(this);
		// Accelerators of items that setMenuItem disabled or left out of the menu in play mode do
		// not fire.
		menuItemFitSize.addActionListener(this);
		menuItemRestart.addActionListener(this);
		menuItemDebugOn.addActionListener(this);
		menuItemDebugOff.addActionListener(this);
		menuItemDebugStageClear.addActionListener(this);
		menuItemDebugLastStage.addActionListener(this);
		menuItemOutDist.addActionListener(this);
		menuItemAuther.addActionListener(this);
		menuItemAbout.addActionListener(this);
		//フレームのリスナ
		addWindowListener(this);
		
		//表示サイズの設定
		setSize(850, 650);
		
		//フレームに配置
		Container cp = getContentPane();
		// インスタンス化（キャンバスクラスでパズルを画面に描く）
		field = new FDBPanel(this, new Dimension(setInfo[1], setInfo[2]));
		// スクロールパネルにする
		JScrollPane scPanel = new JScrollPane(field);
		//フレームに配置
		cp.add(scPanel, BorderLayout.CENTER);
		
		//ダイアログの設定
		numSizeDialog = new FDBNumSizeDialog(this, fileIO);
		// Each dialog receives this frame and the same fileIO instance.
		setDialog = new FDBSetDialog(this, fileIO);
		blockDialog = new FDBBlockDialog(this, fileIO);
		soundDialog = new FDBSoundDialog(this, fileIO);
		jarDialog = new FDBJarDialog(this, fileIO);

		//タイトルバーの文字列設定
		setTitleString();
		
		//スクロールパネルをフィールドに渡す
		field.setScrollEdge(scPanel);
	}
	
	/**
	 * メニューバーを設定する。
	 */
	private void setMenuItem()
	{
		//---------------
		//ファイルメニュー
		//---------------

		if (runType == RUN_EDIT)
		{
			//編集モードならすべて表示
			menuFile.add(menuItemNew);
			// Edit mode lists every file operation and disables the two reach-stage items, which
			// are never added in this branch.
			menuFile.add(menuItemOpen);
			menuFile.addSeparator();
			menuFile.add(menuItemSave);
			menuFile.add(menuItemSaveAs);
			menuFile.addSeparator();
			menuFile.add(menuItemSetNumSize);
			menuFile.add(menuItemSetStage);
			menuFile.add(menuItemSetBlock);
			menuFile.add(menuItemSetSound);
			menuFile.addSeparator();
			//編集モードでは到達ステージ関係は無効
			menuItemSaveReachStage.setEnabled(false);
			menuItemFormatReachStage.setEnabled(false);
		}
		else if (runType == RUN_PLAY)
		{
			//配布ファイルモードなら一部表示
			menuItemNew.setEnabled(false);
			// Play mode disables the editing items and never adds them, so they neither show nor
			// respond to their shortcuts.
			menuItemOpen.setEnabled(false);
			menuItemSave.setEnabled(false);
			menuItemSaveAs.setEnabled(false);
			menuItemSetNumSize.setEnabled(false);
			menuItemSetStage.setEnabled(false);
			menuItemSetBlock.setEnabled(false);
			menuItemSetSound.setEnabled(false);
			//配布ファイルモードでもすべてのステージが選択可能な場合は無効
			if (stgType == STG_SELECTABLE)
			{
				// With free stage selection there is no progress to save, so the reach-stage items
				// are disabled and not added.
				menuItemSaveReachStage.setEnabled(false);
				menuItemFormatReachStage.setEnabled(false);
			}
			else
			{
				// Only play mode with limited stage selection shows the save and reset progress
				// items.
				menuFile.add(menuItemSaveReachStage);
				menuFile.add(menuItemFormatReachStage);
				menuFile.addSeparator();
			}
		}
		//終了は共通
		menuFile.add(menuItemExit);
		
		//---------------
		//ステージメニュー
		//---------------
		//ステージ別選択項目にステージ名を設定し、メニューに追加
		ButtonGroup bgStage = new ButtonGroup(); //ラジオボタンなので、ボタングループを作成
		// Creates STAGE_MAX items labelled from 1, so index r shows stage r + 1; the ButtonGroup
		// keeps exactly one selected.
		for (int r = 0; r < STAGE_MAX; r++)
		{
			//ステージ〇を追加
			menuItemStage[r] = new JRadioButtonMenuItem("ステージ" + (r + 1));
			menuStage.add(menuItemStage[r]);
			bgStage.add(menuItemStage[r]);
		}
		//ステージ1を選択状態にしておく
		menuItemStage[0].setSelected(true);
		
		//---------------
		//環境設定メニュー
		//---------------
		menuOtherSet.add(menuItemFitSize);
		// The reload item and the debug submenu exist only in edit mode.
		if (runType == RUN_EDIT)
		{
			//編集モードなら表示
			menuOtherSet.add(menuItemRestart);
			//ラジオボタンの設定
			ButtonGroup bgDebug = new ButtonGroup();
			bgDebug.add(menuItemDebugOn);
			bgDebug.add(menuItemDebugOff);
			//ラジオボタンの初期値
			menuItemDebugOff.setSelected(true); //起動時は全ステージデバッグはoff
			// Stage clear and last stage stay disabled until the debug On item is chosen.
			enableDebugMenu(false); //ステージデバッグ項目を無効に
			//ラジオボタン配置
			menuDebug.add(menuItemDebugOn);
			menuDebug.add(menuItemDebugOff);
			//デバッグモードの項目を追加
			menuDebug.addSeparator();
			menuDebug.add(menuItemDebugStageClear);
			menuDebug.add(menuItemDebugLastStage);
			menuOtherSet.add(menuDebug);
		}
		else if (runType == RUN_PLAY)
		{
			//配布ファイルモードなら無効
			menuItemRestart.setEnabled(false);
			// In play mode the debug radio items join no group and neither is selected, so
			// getParam reports debug as off.
			menuItemDebugOn.setEnabled(false);
			menuItemDebugOff.setEnabled(false);
			menuItemDebugStageClear.setEnabled(false);
			menuItemDebugLastStage.setEnabled(false);
		}
		
		//---------------
		//出力メニュー
		//---------------
		if (runType == RUN_EDIT)
		{
			//編集モードなら表示
			menuOut.add(menuItemOutDist);
		}
		else if (runType == RUN_PLAY)
		{
			//配布ファイルモードなら無効
			menuItemOutDist.setEnabled(false);
		}
		
		//---------------
		//ヘルプメニュー
		//---------------
		menuHelp.add(menuItemAuther);
		menuHelp.add(menuItemAbout);
		
		//---------------
		//ファイル・設定を全組み立て
		//---------------
		mainMenu.add(menuFile);
		// A runType other than RUN_EDIT or RUN_PLAY matches none of the branches above, leaving
		// only Exit, the stage list, frame fitting and help.
		mainMenu.add(menuStage);
		mainMenu.add(menuOtherSet);
		// The output menu is added to the bar only in edit mode.
		if (runType == RUN_EDIT)
			mainMenu.add(menuOut);
		mainMenu.add(menuHelp);
		setJMenuBar(mainMenu);
	}
	
	/**
	 * 情報ファイルを変更するときは、ここで保存する。
	 * @param snd 音の種類
	 */
	public void changeBaseSetting(int snd)
	{
		//設定ファイル保存
		fileIO.makeSetFile(runType, field.getPreferredSize(), snd, stgType);
	}
	
	/**
	 * あたらしいパズルの準備をするときなど、フィールドのパズルを作り直すときに実行する。
	 * @param size フィールドのサイズ
	 * @param newPuzzle 新しいパズルを作成するかどうか
	 */
	public void changeBaseSetting(Dimension size, boolean newPuzzle)
	{
		// Both paths keep runType and stgType; a new puzzle writes SND_IN, otherwise the current
		// sndType. The sndType field itself is not changed here.
		if (newPuzzle)
			//新しいパズルなら、音は標準に戻す
			fileIO.makeSetFile(runType, size, SND_IN, stgType);
		else
			//新しくないパズルなら今の状態のまま
			fileIO.makeSetFile(runType, size, sndType, stgType);
	}
	
	/**
	 * 新しくパズルを作成するときなど、全ステージのデフォルトデータを変更する。
	 * @param stg 新しいステージの面数
	 * @param newPuzzle 新しいパズルを作成するかどうか
	 */
	public void changeDefaultSetting(int stg, boolean newPuzzle)
	{
		// A new puzzle gets fresh first-stage data for stg stages. Otherwise the field's default
		// setting is rewritten with the new stage count, and stage and block files above that
		// count are deleted.
		if (newPuzzle == true)
		{
			//新しいパズルの場合
			fileIO.makeFirstStageFile(stg);
		}
		else
		{
			//デフォルトの内容を、デフォルトファイルに出力
			FDBSetFile defSet = field.getDefaultSetting();
			// Sets the stage count on the object returned by getDefaultSetting before it is turned
			// into a string.
			defSet.gStageMax = stg;
			// Stage file index 0 receives the default data.
			fileIO.makeStageFile(0, defSet.getDefaultDataString());
			//不要になったファイルを削除
			fileIO.deleteUselessStageBlockFiles(stg);
		}
	}
	
	/**
	 * 設定ファイルを読み込み直し、パズルを作り直す。
	 * @param outFlag
	 */
	public void restartPuzzle(boolean outFlag)
	{
		//設定ファイルを読み込み
		int[] setInfo = fileIO.getSetInfo(outFlag);
		// Reloads the three mode fields from the same array layout as the constructor, then
		// rebuilds the field and only grows the frame.
		runType = setInfo[0];
		sndType = setInfo[3];
		stgType = setInfo[4];
		//フィールドを作成
		field.makePuzzle(new Dimension(setInfo[1], setInfo[2]));
		//フレームの大きさ再設定
		fitFrameSize(false);
	}
	
	/**
	 * 操作のイベント処理を行う
	 */
	public void actionPerformed(ActionEvent e)
	{
		//メニューの処理を行う
		Object object = e.getSource();
		// Each branch compares the source by reference; editing actions call pauseIfRuning first
		// so play stops while a dialog or file operation runs.
		if (object == menuItemNew)
		{
			//既存のデータをチェックして、新規作成実行
			if (checkChangedData())
			{
				// New is aborted when the user cancels the unsaved-changes prompt.
				field.pauseIfRuning();
				//値のデータを初期化
				numSizeDialog.formatData();
				// The dialog's values are reset before it is shown, unlike the size menu item,
				// which loads the current values.
				numSizeDialog.setVisible(true);
			}
		}
		else if (object == menuItemOpen)
		{
			//既存のデータとチェックして、読み込み実行
			if (checkChangedData())
			{
				field.pauseIfRuning();
				fileIO.load();
			}
		}
		else if (object == menuItemSave)
		{
			//上書き保存実行
			field.pauseIfRuning();
			fileIO.save();
		}
		else if (object == menuItemSaveAs)
		{
			//名前を付けて保存実行
			field.pauseIfRuning();
			fileIO.saveAs();
		}
		else if (object == menuItemSetNumSize)
		{
			//ステージ数とサイズ設定
			field.pauseIfRuning();
			//データを再設定
			numSizeDialog.setLatestData(field.getStageMax(), field.getPreferredSize());
			// Fills the dialog with the current stage count and field size so it opens on the
			// puzzle as it is.
			numSizeDialog.setVisible(true);
		}
		else if (object == menuItemSetStage)
		{
			//ステージ設定
			field.pauseIfRuning();
			setDialog.setLatestData(field.getDefaultSetting(), field.getStageMax());
			setDialog.setVisible(true);
		}
		else if (object == menuItemSetBlock)
		{
			//ブロック設定
			field.pauseIfRuning();
			blockDialog.setLatestData(field.getStageMax());
			blockDialog.setVisible(true);
		}
		else if (object == menuItemSetSound)
		{
			//効果音設定
			field.pauseIfRuning();
			soundDialog.setLatestData(sndType);
			soundDialog.setVisible(true);
		}
		else if (object == menuItemExit)
		{
			//終了
			if (checkChangedData())
				exitAll();
		}
		else if (object == menuItemSaveReachStage)
		{
			//到達ステージの保存
			field.pauseIfRuning();
			// goNextStageToSave runs before getReachedStage is read, so the value saved is taken
			// after that call.
			field.goNextStageToSave();
			// The confirmation appears only when saveStageNum returns true.
			if (cipher.saveStageNum(field.getReachedStage()))
				showFinishDialog("保存しました");
		}
		else if (object == menuItemFormatReachStage)
		{
			//到達ステージの初期化
			field.pauseIfRuning();
			cipher.deleteStageNum();
			showFinishDialog("初期化しました");
			// After the saved progress is deleted, the puzzle is rebuilt from the settings file.
			restartPuzzle(false);
		}
		else if (object == menuItemFitSize)
		{
			//フレームの大きさ再設定
			fitFrameSize(true);
		}
		else if (object == menuItemRestart)
		{
			//設定を読み込んだタイミングのパズルに戻す
			restartPuzzle(true);
		}
		else if (object == menuItemDebugOn)
		{
			//ステージデバッグ有効化
			field.setDebug(true);
			// The Stage clear and Last stage items follow the field's debug flag.
			enableDebugMenu(true);
		}
		else if (object == menuItemDebugOff)
		{
			//ステージデバッグ無効化
			field.setDebug(false);
			enableDebugMenu(false);
		}
		else if (object == menuItemDebugStageClear)
		{
			//ステージクリア
			field.debugStageClear();
		}
		else if (object == menuItemDebugLastStage)
		{
			//最終ステージ
			field.debugLastStage();
		}
		else if (object == menuItemOutDist)
		{
			//プレイ専用ファイル出力
			field.pauseIfRuning();
			jarDialog.setLatestData(field.getStageMax());
			jarDialog.setVisible(true);
		}
		else if (object == menuItemAuther)
		{
			//情報ダイアログを表示する
			infoDialog.setVisible(true);
		}
		else if (object == menuItemAbout)
		{
			//ゲーム情報を表示
			JOptionPane.showMessageDialog(this,
					"FullDirectionBB version 1.2"
					+ FDBFileIO.BR + FDBFileIO.BR
					+ "Sample Studio" + FDBFileIO.BR
					+ "http://www.sample-studio.example/",
					"FullDirectionBBについて",
					JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			//ステージごとのアクションリスナ
			for(int r = 0; r < STAGE_MAX; r++)
				if (object == menuItemStage[r])
				{
					//フィールドにステージ変更を通知
					field.selectStageAll(r + 1);
					// Stage numbers are 1-based: the third item, index 2, selects stage 3. The
					// loop stops at the first match.
					break;
				}
		}
		//選択状態をリクエストする
		field.requestFocus();
	}

	/**
	 * ウィンドウ周りのイベント処理
	 */
	public void windowActivated(WindowEvent arg0) {}
	public void windowClosed(WindowEvent arg0) {}
	/**
	 * Mirrors the Exit item, so the close button also asks about unsaved changes.
	 */
	public void windowClosing(WindowEvent arg0) {
		//Jarアプリでも[X]ボタンで閉じさせるようにする
		if (checkChangedData())
			exitAll();
	}
	/**
	 * The remaining window events need no handling.
	 */
	public void windowDeactivated(WindowEvent arg0) {}
	public void windowDeiconified(WindowEvent arg0) {}
	public void windowIconified(WindowEvent arg0) {}
	public void windowOpened(WindowEvent arg0) {}

	/**
	 * データをチェックする。
	 * @return true:処理を続ける／false:キャンセルされた
	 */
	private boolean checkChangedData()
	{
		//ファイルの保存をするかどうかを聞き、必要なら保存する
		if (fileIO.needSave())
		{
			// Yes saves and continues, No continues without saving, Cancel stops. Closing the
			// prompt returns CLOSED_OPTION, which matches neither check and continues as No does.
			int ret = JOptionPane.showConfirmDialog(this, 
					"内容が変更されています" + FDBFileIO.BR
					+ "保存しますか？",
					"確認", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (ret == JOptionPane.YES_OPTION)
				fileIO.save();
			else if (ret == JOptionPane.CANCEL_OPTION)
				//キャンセルされた場合
				return false;
		}
		// Also reached when nothing needs saving, so callers proceed without any prompt.
		return true;
	}
	
	/**
	 * 終了の処理を行う。
	 */
	private void exitAll()
	{
		//ワークファイル削除
		if (runType == RUN_EDIT)
			fileIO.deleteWorkFolder();
		//自身のJarファイルを開放
		fileIO.closeSelfJarFile();
		//正常終了
		System.exit(0);
	}

	/**
	 * フレームのサイズを調節する。
	 * パズル作成をする前に大きさを設定すると、パズル作成後にこのメソッドで大きさを再設定する。
	 * @param allowShrink ウィンドウより小さくするなどの動作を許可するかどうか
	 */
	public void fitFrameSize(boolean allowShrink)
	{
		//フレームの大きさを整える 
		Dimension differ = field.getSizeDifference();
		// Subtracting a difference from the current size gives the new size, so positive values
		// shrink the frame. Example: frame 850x650 with difference (-40, 30) becomes 890x650 when
		// shrinking is not allowed and 890x620 when it is.
		if (allowShrink == false)
		{
			//フレームを小さくはしないように変更
			if (differ.width > 0)
				differ.width = 0;
			if (differ.height > 0)
				differ.height = 0;
		}
		setSize(getWidth() - differ.width, getHeight() - differ.height);
		// Also shows the frame if it is hidden.
		setVisible(true);
	}

	/**
	 * タイトルバーを設定する。
	 * このクラス、または他クラスにより好きなタイミングで実行できる。
	 */
	public void setTitleString()
	{
		// Edit mode shows the file name, prefixed with an asterisk while unsaved changes exist;
		// play mode shows the title supplied by the cipher object. TITLE_STRING is appended in
		// every case.
		if (runType == RUN_EDIT) //編集モード
		{
			if (fileIO.needSave())
				setTitle("*" + fileIO.getFileName() + TITLE_STRING);
			else
				setTitle(fileIO.getFileName() + TITLE_STRING);
		}
		else //プレイモード
			setTitle(cipher.getTitle() + TITLE_STRING);
	}
	
	/**
	 * デバッグモード項目でラジオボタンを切り替えた時の処理。
	 * @param f true:有効／false:無効
 	 */
	private void enableDebugMenu(boolean f)
	{
		// Turns both debug action items on or off together.
		menuItemDebugStageClear.setEnabled(f);
		menuItemDebugLastStage.setEnabled(f);
	}

	/**
	 * エラーが発生したときテキストを入れて警告する。
	 * @param message
	 */
	public void showErrorDialog(String message)
	{
		// A modal error box owned by this frame.
		JOptionPane.showMessageDialog(this,
				message, "エラー",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * 何かが完了したときに、メッセージを表示するダイアログを出す。
	 * @param message
	 */
	public void showFinishDialog(String message)
	{
		// A modal information box owned by this frame.
		JOptionPane.showMessageDialog(this,
				message, "完了",
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * 指定した面数のメニューを表示し、それ以降を非表示にする。
	 * @param num
	 */
	public void setStageMenu(int num)
	{
		// num must not exceed STAGE_MAX, since this loop indexes menuItemStage up to num - 1.
		// Example: num 5 shows stages 1 to 5 and hides 6 to 30.
		for (int s = 0; s < num; s++)
			menuItemStage[s].setVisible(true);
		for (int s = num; s < STAGE_MAX; s++)
			menuItemStage[s].setVisible(false);
		// Selection returns to stage 1 whatever was selected before.
		menuItemStage[0].setSelected(true);
	}

	/**
	 * 指定した面数までのステージを選択可能にし、それ以降を選択不可にする。
	 * @param num
	 */
	public void setSelectableStage(int num)
	{
		//すべてのステージが指定可能な場合は処理しない
		if (stgType == STG_SELECTABLE || runType == RUN_EDIT)
			return;
		
		//選択可能フラグを変更
		for (int s = 0; s < num; s++)
			menuItemStage[s].setEnabled(true);
		// Reached only in play mode with limited selection. Example: num 3 enables stages 1 to 3
		// and disables 4 to 30, while they stay visible.
		for (int s = num; s < STAGE_MAX; s++)
			menuItemStage[s].setEnabled(false);
	}

	/**
	 * 選択されたステージを変更
	 * フィールドから変更を通知され、メニューを変更する。
	 * @param num
	 */
	public void stageChanged(int num)
	{
		// num is 1-based, so stage 1 selects index 0.
		menuItemStage[num - 1].setSelected(true);
	}
	
	/**
	 * 各クラスからのクエリを実行する。
	 * あらゆるクラスから共通で使用されるので、フレームで処理を行う必要がある。
	 * @param param
	 * @param def
	 */
	public String getParam(String param, String def)
	{
		//サウンドのオンオフ
		if (param.equals("sound"))
		{
			// Only SND_OFF reports "off"; every other sound type reports "se". param must not be
			// null, because equals is called on it.
			if (sndType == FDBFrame.SND_OFF)
				return "off";
			else
				return "se";
		}
		//サウンドタイプ
		else if (param.equals("soundtype"))
		{
			// Only SND_OUT_WAV reports "wav"; SND_IN, SND_OFF and SND_OUT_AU all report "au".
			if (sndType == FDBFrame.SND_OUT_WAV)
				return "wav";
			else
				return "au";
		}
		//デバッグモードかどうか
		else if (param.equals("debug"))
		{
			// Reads the state of the radio item itself, not the field's debug flag.
			if (menuItemDebugOn.isSelected() == true)
				return "on";
			else
				return "off";
		}
		// Any other query name returns the caller's default unchanged.
		return def;
	}
	

	/**
	 * テキストファイル読み込み。
	 * 実行時と配布時でそれぞれの処理を行う。
	 * @param fileOrder 読み込むファイル名（パス付き）
	 */
	public String[] readTextFile(String fileOrder)
	{
		String[] ret;
		// Edit mode reads through getFileString and play mode through getFileStringInJar.
		if (runType == RUN_EDIT)
			ret = fileIO.getFileString(fileOrder);
		else
			ret = fileIO.getFileStringInJar(fileOrder);
		// A null result becomes an empty array, so callers never receive null.
		if (ret != null)
			return ret;
		else
			return new String[0];
	}

	/**
	 * 画像読み込み。
	 * @param target 読み込みするファイルターゲット（パス付き）
	 */
	public Image getImage(String target)
	{
		if (runType == RUN_EDIT)
		{
			// indexOf returning 0 means the path starts with "image": "image/a.gif" passes false
			// and "data/a.gif" passes true. Play mode always passes false.
			if (target.indexOf("image") == 0)
				return fileIO.getImageFile(target, false);
			else
				return fileIO.getImageFile(target, true);
		}
		else
		{
			return fileIO.getImageFile(target, false);
		}
	}

	/**
	 * 効果音読み込み。
	 * 実行時と配布時でそれぞれの処理を行う。
	 * @param target 読み込むファイルターゲット（パス付き）
	 */
	public AudioClip getSound(String target)
	{
		// In edit mode only SND_IN passes false and the other sound types pass true; play mode
		// always passes false.
		if (runType == RUN_EDIT)
		{
			//編集時は音の種類によって読み込み方を変える
			if (sndType == SND_IN)
				return fileIO.getSoundFile(target, false);
			else
				return fileIO.getSoundFile(target, true);
		}
		else
		{
			return fileIO.getSoundFile(target, false);
		}
	}

	/**
	 * 到達ステージを取得する。
	 * cipherクラスに処理を丸投げしている。
	 */
	public int loadReachedStage()
	{
		//すべてのステージが指定可能な場合は処理しない
		if (stgType == STG_SELECTABLE || runType == RUN_EDIT)
			return 1;

		//配布ファイルモードなら、到達ステージを取得
		return cipher.loadStageNum();
	}

	/**
	 * メッセージを表示する。
	 */
	public void showMessage()
	{
		// Shows the cipher object's message field as a plain modal box.
		JOptionPane.showMessageDialog(this, cipher.message, "メッセージ", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * メッセージが存在するかどうか
	 * @return true:存在／false:存在しない
	 */
	public boolean checkMessage()
	{
		// The check is left entirely to the cipher object.
		return cipher.checkMessage();
	}

	/**
	 * メッセージを表示する余地が残されているかどうか
	 * @return true:ある／false:ない
	 */
	public boolean checkMessageViewable()
	{
		//ステージ自由のプレイモードの場合のみ表示できる
		if (stgType == STG_SELECTABLE && runType == RUN_PLAY)
			return true;
		// True only in play mode with free stage selection; every other mode and selection
		// combination returns false.
		return false;
	}
}
