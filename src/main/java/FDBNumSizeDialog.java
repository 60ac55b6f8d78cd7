/*
 * Dialog for making a new puzzle or changing the stage count and the whole size of the current
 * one. The caller must first call formatData, for a new puzzle, or setLatestData, for an edit.
 * Either one sets the spinners, the title and the newPuzzle flag that decides what OK does. While
 * the size spinners change, calcWholeSize shows the field size that remains after the panel
 * margins. OK passes the values and the flag to the frame and to the file I/O, then restarts the
 * puzzle.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * FDBNumSizeDialog.java
 * 新規・ステージ数変更ダイアログ
 */
public class FDBNumSizeDialog extends JDialog implements ChangeListener, ActionListener {
	
	
	////////////////////////////////
	// メンバ変数
	
	FDBFrame frame;
	FDBFileIO fileIO;
	
	
	// 各値
	SpinnerNumberModel stageNum = new SpinnerNumberModel(1, 1, FDBFrame.STAGE_MAX, 1);
	/**
	 * A null maximum leaves the size without an upper bound. Only the minimum of 400 and the step
	 * of 10 apply.
	 */
	SpinnerNumberModel puzzleWidth = new SpinnerNumberModel(600, 400, null, 10);
	SpinnerNumberModel puzzleHeight = new SpinnerNumberModel(500, 300, null, 10);
	
	
	// 設定後のフィールドサイズ表示
	JTextField fieldWidth = new JTextField(3);
	JTextField fieldHeight = new JTextField(3);
	
	
	// ボタン
	JButton buttonOk = new JButton("了解");
	JButton buttonCancel = new JButton("取消");
	
	
	// 新規フラグ
	boolean newPuzzle = false;
	
	
	
	/**
	 * 初期化
	 */
	public FDBNumSizeDialog(FDBFrame frm, FDBFileIO fIO) {
		super(frm, "*****", true);
		
		// 親枠
		frame = frm;
		
		// ファイル入出力
		fileIO = fIO;
		
		
		// 表示パネルを設定する
		fieldWidth.setEditable(false);
		// These fields only show the computed field size; they are never read back.
		fieldHeight.setEditable(false);
		
		
		////////////////////////////////
		// configパネル作成
		
		// 各パネル
		JPanel panelNum = new JPanel();
		panelNum.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "ステージ数(30個まで)"));
		panelNum.add(new JSpinner(stageNum));
		
		
		JPanel panelPuzzleSize = new JPanel();
		panelPuzzleSize.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "全体サイズ（400×300以上）"));
		panelPuzzleSize.add(new JLabel("横"));
		panelPuzzleSize.add(new JSpinner(puzzleWidth));
		panelPuzzleSize.add(new JLabel("×縦"));
		panelPuzzleSize.add(new JSpinner(puzzleHeight));
		panelPuzzleSize.add(new JLabel("ピクセル"));
		
		
		JPanel panelFieldSize = new JPanel();
		panelFieldSize.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "フィールドのサイズ(自動計算)"));
		panelFieldSize.add(new JLabel("横"));
		panelFieldSize.add(fieldWidth);
		panelFieldSize.add(new JLabel("×縦"));
		panelFieldSize.add(fieldHeight);
		panelFieldSize.add(new JLabel("ピクセル"));
		
		
		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonOk);
		panelBtn.add(buttonCancel);
		
		
		// configパネル作成
		JPanel panelSet = new JPanel();
		panelSet.setLayout(new GridLayout(3, 1));
		panelSet.add(panelNum);
		panelSet.add(panelPuzzleSize);
		panelSet.add(panelFieldSize);
		
		
		// レイアウト調整
		setLayout(new BorderLayout());
		add(panelSet, BorderLayout.CENTER);
		add(panelBtn, BorderLayout.SOUTH);
		
		// フィールドサイズを計算する
		calcWholeSize();
		
		
		// イベント設定
		puzzleWidth.addChangeListener(this);
		// Only the size spinners are watched, since the stage count does not affect the field
		// size.
		puzzleHeight.addChangeListener(this);
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);
		
		
		// ダイアログ配置調整
		pack();
		setLocationRelativeTo(null);
	}
	
	
	
	/**
	 * 新規作成なら初期化する
	 */
	public void formatData() {
		
		// 値を初期化する
		stageNum.setValue(1);
		puzzleWidth.setValue(600);
		puzzleHeight.setValue(500);
		
		// フィールドサイズ計算
		calcWholeSize();
		
		// フラグ設定
		newPuzzle = true;
		setTitle("新規作成");
	}
	
	
	
	/**
	 * ダイアログのデータを設定する
	 */
	public void setLatestData(int stg, Dimension size) {
		
		// 値を設定する
		stageNum.setValue(stg);
		puzzleWidth.setValue(size.width);
		puzzleHeight.setValue(size.height);
		
		// フィールドサイズ計算
		calcWholeSize();
		
		// フラグ設定
		newPuzzle = false;
		setTitle("ステージ数・サイズ");
	}
	
	
	
	/**
	 * イベント処理
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// フィールドサイズを計算する
		calcWholeSize();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		
		if (object == buttonOk) {
			
			// ファイルを変更する(新規の場合は既存ファイル削除)
			if (newPuzzle) {
				// The work files of a new puzzle are deleted before any setting changes, so that
				// no old stage files carry over.
				fileIO.deleteWorkFiles();
			}
			
			// デフォルト設定を変更する
			int stg = Integer.parseInt(stageNum.getValue().toString());
			// Every step gets the same newPuzzle flag, and restartPuzzle runs last, after the
			// settings and the file state have been updated.
			frame.changeDefaultSetting(stg, newPuzzle);
			
			// 全体サイズを変更する
			int w = Integer.parseInt(puzzleWidth.getValue().toString());
			int h = Integer.parseInt(puzzleHeight.getValue().toString());
			frame.changeBaseSetting(new Dimension(w, h), newPuzzle);
			
			// パズルを再認識させる
			fileIO.changePuzzle(newPuzzle);
			
			// パズルを再スタートする
			frame.restartPuzzle(true);
			
			// 閉じる
			setVisible(false);
			
		} else if (object == buttonCancel) {
			
			// 閉じるだけ
			setVisible(false);
		}
	}
	
	
	
	/**
	 * 全体サイズからフィールドサイズを計算する
	 */
	private void calcWholeSize() {
		
		int w = Integer.parseInt(puzzleWidth.getValue().toString());
		int h = Integer.parseInt(puzzleHeight.getValue().toString());
		
		
		// フィールドサイズ
		fieldWidth.setText(w-2*FDBPanel.SIDE_SPACE+"");
		// The width loses SIDE_SPACE twice, once on each side. The height loses TOP_SPACE and
		// BOTTOM_SPACE. For example, a 600 by 500 whole size gives 600-2*SIDE_SPACE by
		// 500-TOP_SPACE-BOTTOM_SPACE.
		fieldHeight.setText(h-FDBPanel.TOP_SPACE-FDBPanel.BOTTOM_SPACE+"");
	}
	
}
