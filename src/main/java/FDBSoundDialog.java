/*
 * Modal dialog that picks where sound effects come from: built-in, none, or a user-chosen folder
 * of "au" or "wav" files. The three radio buttons share one group, and each selection change runs
 * enableButton, so folder mode enables only the folder button and type combo while the other modes
 * enable only OK. The caller should call setLatestData with the current setting before showing the
 * dialog. Committing either path writes the setting to the frame, then runs
 * fileIO.changePuzzle(false) and frame.restartPuzzle(true) before hiding the dialog.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//////////////////////////////////////////
//    サウンド設定ダイアログクラス
//////////////////////////////////////////

public class FDBSoundDialog extends JDialog implements ActionListener, ChangeListener {

    FDBFrame frame;
    FDBFileIO fileIO;

    //コントロール
    JRadioButton defaultRadio = new JRadioButton("内部");
    JRadioButton offRadio = new JRadioButton("なし");
    JRadioButton folderRadio = new JRadioButton("外部から取り込み");
    /**
     * Holds only "au" and "wav", so exactly one of the extension branches in actionPerformed
     * always matches.
     */
    JComboBox<String> typeCombo = new JComboBox<String>(new String[]{"au", "wav"});

    JButton buttonFolder = new JButton("フォルダ選択");

    //終了ボタン
    JButton buttonOk = new JButton("了解");
    JButton buttonCancel = new JButton("取消");

    // -----------------------------------------------------
    //	コンストラクタ
    // -----------------------------------------------------

    public FDBSoundDialog(FDBFrame frame, FDBFileIO fileIO) {
        // Modal, so setVisible(true) blocks the caller until one of the buttons hides the dialog.
        super(frame, "効果音指定", true);

        this.frame = frame;
        this.fileIO = fileIO;

        //ラジオボタンでグループ化
        ButtonGroup bg = new ButtonGroup( );
        bg.add(defaultRadio);
        bg.add(offRadio);
        bg.add(folderRadio);
        defaultRadio.setSelected(true);
        // Listeners are registered further down, so the initial button states must be set by hand
        // here.
        enableButton();

        //配置
        JPanel panelRadio = new JPanel();
        panelRadio.add(defaultRadio);
        panelRadio.add(offRadio);
        panelRadio.add(folderRadio);
        panelRadio.add(typeCombo);
        // Starts on "wav"; setLatestData switches it to "au" for an SND_OUT_AU setting.
        typeCombo.setSelectedItem("wav");

        JPanel panelBtn = new JPanel();
        panelBtn.add(buttonFolder);
        panelBtn.add(buttonOk);
        panelBtn.add(buttonCancel);

        setLayout(new BorderLayout());
        add(panelRadio, BorderLayout.CENTER);
        add(panelBtn, BorderLayout.SOUTH);

        //リスナー登録
        defaultRadio.addChangeListener(this);
        offRadio.addChangeListener(this);
        folderRadio.addChangeListener(this);

        buttonFolder.addActionListener(this);
        buttonOk.addActionListener(this);
        buttonCancel.addActionListener(this);

        pack();
        setLocationRelativeTo(null); // 画面の中央に配置
    }


    // -----------------------------------------------------
    //  サウンド設定をラジオボタンに反映
    // -----------------------------------------------------
    public void setLatestData(int sound) {

        // Any code other than the four known constants falls back to the internal-sound radio.
        switch (sound) {
            case FDBFrame.SND_IN: defaultRadio.setSelected(true); break;
            case FDBFrame.SND_OFF: offRadio.setSelected(true);     break;
            case FDBFrame.SND_OUT_AU:
                folderRadio.setSelected(true);
                typeCombo.setSelectedItem("au");
                break;
            case FDBFrame.SND_OUT_WAV:
                folderRadio.setSelected(true);
                typeCombo.setSelectedItem("wav");
                break;
            default: defaultRadio.setSelected(true); break;
        }

        // Called directly so the buttons match the radios even when the selection did not actually
        // change.
        enableButton();
    }

    // -----------------------------------------------------
    //　コントロール操作処理
    // -----------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {

        //イベントを起こした部品を探す
        Object object = e.getSource();

        //フォルダ選択ボタン
        if (object == buttonFolder) {

            File dir = fileIO.chooseFolder("効果音が入ったフォルダを選択", "選択", null);
            // A cancelled chooser returns null; the dialog stays open and nothing is changed.
            if (dir == null) return;

            String ext = (String)typeCombo.getSelectedItem();

            // Files are copied before the setting switches to external sound.
            fileIO.copySEFiles(dir, ext);

            if (ext.equals("au")) frame.changeBaseSetting(FDBFrame.SND_OUT_AU);
            else if (ext.equals("wav")) frame.changeBaseSetting(FDBFrame.SND_OUT_WAV);

            //盤面仕切り直し、設定表示
            fileIO.changePuzzle(false);
            // Runs after changePuzzle so the board restarts under the new sound setting.
            frame.restartPuzzle(true);
            setVisible(false);

        //了解ボタン
        } else if (object == buttonOk) {

            //ラジオボタンの選択に応じて設定変更
            fileIO.deleteSEFolder();

            // OK is enabled only when the folder radio is off, so one of these two branches always
            // runs.
            if (defaultRadio.isSelected())     frame.changeBaseSetting(FDBFrame.SND_IN);
            else if (offRadio.isSelected())    frame.changeBaseSetting(FDBFrame.SND_OFF);

            //盤面仕切り直し、設定表示
            fileIO.changePuzzle(false);
            frame.restartPuzzle(true);

            setVisible(false);

        //取消ボタン
        } else if (object == buttonCancel) {
            // Cancel only hides the dialog; the radio state stays as the user left it until the
            // next setLatestData.
            setVisible(false);
        }
    }

    // -----------------------------------------------------
    //  各コントロール状態変更
    // -----------------------------------------------------

    @Override
    public void stateChanged(ChangeEvent e) {

        //ラジオボタンの選択に応じてボタンの有効/無効を切り替え
        enableButton();
    }

    private void enableButton() {

        // The folder button is the only way to commit folder mode, so OK is disabled to prevent
        // choosing external sound without copying any files.
        if (folderRadio.isSelected()) {
            buttonFolder.setEnabled(true);
            buttonOk.setEnabled(false);
            typeCombo.setEnabled(true);
        } else {
            buttonFolder.setEnabled(false);
            buttonOk.setEnabled(true);
            typeCombo.setEnabled(false);
        }
    }
}
