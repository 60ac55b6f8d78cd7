/*
 * Shows a modal list of block-placement slots (a combined row, a default row and one row per
 * stage) and lets the user copy a folder of block files, copy one CSV into a slot, or delete a
 * slot's file through FDBFileIO. List row i stands for block file index i - 1, so the default slot
 * is 0 and stage n is n. Each of these file changes refreshes the labels and then calls
 * changePuzzle(false).
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FDBBlockDialog extends JDialog implements ActionListener, ListSelectionListener, WindowListener {

	/**
	 * Fixed rows: 0 is the combined row and 1 the default slot; L_FIRSTSTAGE counts these two
	 * leading rows, so list size minus it gives the stage count.
	 */
	private static final int L_ALL = 0;
	private static final int L_DEFAULT = 1;
	private static final int L_FIRSTSTAGE = 2;

	FDBFrame frame;
	FDBFileIO fileIO;

	DefaultListModel<String> listModelStage = new DefaultListModel<>();
	JList<String> listStage = new JList<>(listModelStage);

	JButton buttonDelete = new JButton("指定削除");
	JButton buttonFolder = new JButton("フォルダ選択");
	JButton buttonFile = new JButton("ファイル選択");
	JButton buttonEnd = new JButton("終了");

	/**
	 * Chosen row, kept in step with listStage by valueChanged and makeStageList; the buttons read
	 * it as slot selected - 1.
	 */
	int selected;

	public FDBBlockDialog(FDBFrame frm, FDBFileIO fIO) {
		super(frm, "ブロック指定ファイル読み込み", true);

		frame = frm;
		fileIO = fIO;

		makeStageList(FDBFrame.STAGE_MAX);
		JPanel panelStage = new JPanel();
		JScrollPane scPanel = new JScrollPane(listStage);
		scPanel.setPreferredSize(new Dimension(150, 150));
		panelStage.add(scPanel);

		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonDelete);
		panelBtn.add(buttonFolder);
		panelBtn.add(buttonFile);
		panelBtn.add(buttonEnd);

		setLayout(new BorderLayout());

		add(panelStage, BorderLayout.CENTER);
		add(panelBtn, BorderLayout.SOUTH);

		listStage.addListSelectionListener(this);
		buttonDelete.addActionListener(this);
		buttonFolder.addActionListener(this);
		buttonFile.addActionListener(this);
		buttonEnd.addActionListener(this);

		addWindowListener(this);

		pack();
		setLocationRelativeTo(null);

	}

	/**
	 * Rebuilds every row, adding to each label whatever checkFileInWorkFolder returns for that
	 * slot's file, so num stages give num + 2 rows; the choice then resets to the combined row.
	 */
	private void makeStageList(int num) {
		listModelStage.clear();
		listModelStage.addElement("まとめて指定");
		listModelStage.addElement("default" +
				fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(0)));
		for (int n = 1; n <= num; n++) {
			listModelStage.addElement("stage " + n +
					fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(n)));
		}
		listStage.setSelectedIndex(L_ALL);
		selected = L_ALL;
		enableSelectButton();
	}

	/**
	 * The combined row has no file of its own, so its label is never refreshed here.
	 */
	private void changeSelectedListElement() {
		if (selected == L_ALL) {
			return;
		}
		if (selected == L_DEFAULT) {
			listModelStage.set(L_DEFAULT, "default" +
					fileIO.checkFileInWorkFolder(FDBFileIO.getTargetBlockFileName(0)));
			return;
		}
		// Row selected holds stage selected - 1, e.g. row 4 is stage 3, as labelled in
		// makeStageList.
		listModelStage.set(selected, "stage " + (selected - 1) +
				fileIO.checkFileInWorkFolder(
						FDBFileIO.getTargetBlockFileName(selected - 1)));

	}

	/**
	 * The end button only hides the dialog, so this rebuild is needed before reuse when the stage
	 * count has changed.
	 */
	public void setLatestData(int stg) {
		makeStageList(stg);
	}

	/********** ActionListener, ListSelectionListener, WindowListener **********/

	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();

		if (object == buttonDelete) {
			fileIO.deleteBlockFile(selected - 1);
			changeSelectedListElement();
			fileIO.changePuzzle(false);

		} else if (object == buttonFolder) {
			File folder = fileIO.chooseFolder("ブロック配置が入ったフォルダを選択", "選択", null);
			if (folder != null) {
				// With 5 rows, stg is 5 - 2 = 3, so the copy and the rebuild cover stages 1 to 3.
				int stg = listModelStage.getSize() - L_FIRSTSTAGE;
				fileIO.copyBlockFiles(folder, stg);
				makeStageList(stg);
				fileIO.changePuzzle(false);

			}

		} else if (object == buttonFile) {
			File file = fileIO.chooseFileOnLoad("ブロック配置ファイル(*.csv)を選択", "選択", null);
			if (file != null) {
				fileIO.copyBlockFile(selected - 1, file);
				changeSelectedListElement();
				fileIO.changePuzzle(false);

			}

		} else if (object == buttonEnd) {
			frame.restartPuzzle(true);
			setVisible(false);

		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Keeps a single row chosen: if the range still starts at the earlier row, the far end
		// wins, otherwise the near end wins.
		int f = listStage.getMinSelectionIndex();
		int l = listStage.getMaxSelectionIndex();
		if (f == selected) {
			listStage.setSelectedIndex(l);
			selected = l;
		} else {
			listStage.setSelectedIndex(f);
			selected = f;
		}
		enableSelectButton();

	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		frame.restartPuzzle(true);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	/********** private methods **********/

	private void enableSelectButton() {

		// Folder import fills every slot at once, so it is offered only on the combined row, while
		// a single CSV needs one concrete slot.
		if (selected == L_ALL) {
			buttonFolder.setEnabled(true);
			buttonFile.setEnabled(false);
		} else {
			buttonFolder.setEnabled(false);
			buttonFile.setEnabled(true);
		}

	}

}
