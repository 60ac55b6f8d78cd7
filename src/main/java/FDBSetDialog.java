/*
 * A modal Swing dialog for editing stage settings: a list on the left picks the default settings
 * (row 0) or one numbered stage, and the panels on the right show that entry's values as spinners,
 * colour buttons, wall checkboxes and a background image name. On each selection,
 * reflectSelectedStageToPanel loads the stage data from fileIO into an FDBSetFile and copies it
 * into the controls. Edits only set the `changed` flag. Saving copies the controls back into the
 * FDBSetFile and writes it through fileIO. Switching rows or closing asks about unsaved edits
 * first, and leaving the dialog calls frame.restartPuzzle.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Handles its own events through the four listener interfaces: actionPerformed gets buttons and
 * checkboxes, stateChanged gets spinners, valueChanged gets the stage list, and windowClosing gets
 * the title-bar close.
 */
public class FDBSetDialog extends JDialog implements ActionListener, ListSelectionListener, ChangeListener, WindowListener {

    /**
     * Owner frame; it is the dialog's parent, the parent of the colour chooser, and it is
     * restarted when the dialog is left.
     */
    FDBFrame frame;
    /**
     * Does all file work: reading stage data, writing and deleting stage files, copying background
     * images, and building the list-row labels.
     */
    FDBFileIO fileIO;
    /**
     * defaultSetFile holds the default settings and is passed in when a stage is read or written,
     * so each stage is handled relative to it. One stageSetFile object is reused for every
     * numbered stage.
     */
    FDBSetFile defaultSetFile, stageSetFile;

    /**
     * Row 0 is the default entry and row n is stage n, so getSize() - 1 is the number of stages,
     * which the delete and end handlers pass to fileIO.
     */
    DefaultListModel<String> listModelStage = new DefaultListModel<>();
    JList<String> listStage = new JList<>(listModelStage);

    /**
     * Each spinner's change listener is on the spXxx field. Several panels show a second JSpinner
     * built on the same model, and a JSpinner forwards its model's changes to its own listeners,
     * so edits in the visible spinner still reach stateChanged.
     */
    SpinnerNumberModel barsLength = new SpinnerNumberModel(100, 1, null, 10);
    JSpinner spBarsLength = new JSpinner(barsLength);
    JButton barsColor = new JButton();
    SpinnerNumberModel barsOverhang = new SpinnerNumberModel(15, 1, null, 1);
    JSpinner spBarsOverhang = new JSpinner(barsOverhang);

    /**
     * The minimum is -1, and 0 is a real choice here. When moving to and from the set file, 0 is
     * swapped with FDBSetFile.BALL_CONTINUE_IN.
     */
    SpinnerNumberModel ballCount = new SpinnerNumberModel(5, -1, null, 1);
    JSpinner spBallCount = new JSpinner(ballCount);
    SpinnerNumberModel ballSpeed = new SpinnerNumberModel(15, 1, null, 1);
    JSpinner spBallSpeed = new JSpinner(ballSpeed);
    SpinnerNumberModel ballRadius = new SpinnerNumberModel(10, 1, null, 1);
    JSpinner spBallRadius = new JSpinner(ballRadius);
    JButton ballColor = new JButton();

    JCheckBox wallUp = new JCheckBox("上を閉じる");
    JCheckBox wallDown = new JCheckBox("下を閉じる");
    JCheckBox wallLeft = new JCheckBox("左を閉じる");
    JCheckBox wallRight = new JCheckBox("右を閉じる");

    JButton backColor = new JButton();
    /**
     * Holds only a file name or NO_IMAGE and is read-only. transferDataToSetfile decides from this
     * text whether the stage has a background image.
     */
    JTextField backImage = new JTextField(" - ");
    JButton backImageSelect = new JButton("画像選択");
    JButton backImageDelete = new JButton("取り消し");
    /**
     * Non-null only while the user has picked a new image since the last load. saveStageSetting
     * copies it through fileIO, and transferDataToPanel sets it back to null.
     */
    File backImageFile = null;

    SpinnerNumberModel lifeupScore = new SpinnerNumberModel(500, 0, null, 100);
    JSpinner spLifeupScore = new JSpinner(lifeupScore);
    /**
     * Has no minimum or maximum, so unlike the other spinners it can go negative.
     */
    SpinnerNumberModel powerEffect = new SpinnerNumberModel(5, null, null, 1);
    JSpinner spPowerEffect = new JSpinner(powerEffect);
    /**
     * Capped at 0..100 because the value is a percentage.
     */
    SpinnerNumberModel clearRate = new SpinnerNumberModel(100, 0, 100, 1);
    JSpinner spClearRate = new JSpinner(clearRate);
    SpinnerNumberModel frontLine = new SpinnerNumberModel(15, 1, null, 1);
    JSpinner spFrontLine = new JSpinner(frontLine);

    /**
     * Also a percentage from 0 to 100. The item-kind spinners below are relative weights with a
     * minimum of 0 and no maximum.
     */
    SpinnerNumberModel itemRate = new SpinnerNumberModel(15, 0, 100, 1);
    JSpinner spItemRate = new JSpinner(itemRate);
    SpinnerNumberModel itemBarLong = new SpinnerNumberModel(6, 0, null, 1);
    JSpinner spItemBarLong = new JSpinner(itemBarLong);
    SpinnerNumberModel itemBarShort = new SpinnerNumberModel(6, 0, null, 1);
    JSpinner spItemBarShort = new JSpinner(itemBarShort);
    SpinnerNumberModel itemBallBig = new SpinnerNumberModel(6, 0, null, 1);
    JSpinner spItemBallBig = new JSpinner(itemBallBig);
    SpinnerNumberModel itemBallSmall = new SpinnerNumberModel(6, 0, null, 1);
    JSpinner spItemBallSmall = new JSpinner(itemBallSmall);
    SpinnerNumberModel itemSpeedUp = new SpinnerNumberModel(6, 0, null, 1);
    JSpinner spItemSpeedUp = new JSpinner(itemSpeedUp);
    SpinnerNumberModel itemSpeedDown = new SpinnerNumberModel(6, 0, null, 1);
    JSpinner spItemSpeedDown = new JSpinner(itemSpeedDown);
    SpinnerNumberModel itemLifeUp = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemLifeUp = new JSpinner(itemLifeUp);
    SpinnerNumberModel itemLifeDown = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemLifeDown = new JSpinner(itemLifeDown);
    SpinnerNumberModel itemBlockIncrease = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemBlockIncrease = new JSpinner(itemBlockIncrease);
    SpinnerNumberModel itemBlockDecrease = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemBlockDecrease = new JSpinner(itemBlockDecrease);
    SpinnerNumberModel itemScoreUp = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemScoreUp = new JSpinner(itemScoreUp);
    SpinnerNumberModel itemScoreDown = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemScoreDown = new JSpinner(itemScoreDown);
    SpinnerNumberModel itemBlockHide = new SpinnerNumberModel(2, 0, null, 1);
    JSpinner spItemBlockHide = new JSpinner(itemBlockHide);
    SpinnerNumberModel itemGoThrough = new SpinnerNumberModel(1, 0, null, 1);
    JSpinner spItemGoThrough = new JSpinner(itemGoThrough);
    SpinnerNumberModel itemKeepIn = new SpinnerNumberModel(1, 0, null, 1);
    JSpinner spItemKeepIn = new JSpinner(itemKeepIn);
    SpinnerNumberModel itemBallIncrease = new SpinnerNumberModel(1, 0, null, 1);
    JSpinner spItemBallIncrease = new JSpinner(itemBallIncrease);

    JButton buttonDelete = new JButton("ステージ初期化");
    JButton buttonSave = new JButton("ステージ保存");
    JButton buttonEnd = new JButton("終了");

    /**
     * List row now shown in the panels: 0 means the default settings and n means stage n. It also
     * picks which FDBSetFile is saved and which file is deleted.
     */
    int selected;

    /**
     * True after any edit since the last load or save. Change it only through setChanged, which
     * keeps the Save button and the title in step.
     */
    boolean changed;

    /**
     * Marker text meaning "no background image". transferDataToSetfile compares the field text
     * with it to store a null image.
     */
    private static final String NO_IMAGE = " - ";

    public FDBSetDialog(FDBFrame frame, FDBFileIO fileIO) {
        // The third argument makes the dialog modal, so the main frame is blocked while it is
        // shown.
        super(frame, "ステージ設定", true);
        this.frame = frame;
        this.fileIO = fileIO;
        // Placeholder objects; setLatestData replaces defaultSetFile with the caller's settings
        // before any stage is shown.
        defaultSetFile = new FDBSetFile(this.frame);
        stageSetFile = new FDBSetFile(this.frame);

        makeStageList(FDBFrame.STAGE_MAX);
        JPanel panelStage = new JPanel();
        JScrollPane scPanel = new JScrollPane(listStage);
        scPanel.setPreferredSize(new Dimension(120, 400));
        panelStage.add(scPanel);

        JPanel panelSetBar = new JPanel();
        panelSetBar.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "バー"));
        panelSetBar.setLayout(new BorderLayout());
        JPanel panelSetBarA = new JPanel();
        JPanel panelSetBarB = new JPanel();
        panelSetBarA.setLayout(new GridLayout(4, 1));
        panelSetBarB.setLayout(new GridLayout(4, 1));
        panelSetBarA.add(new JLabel("幅"));
        panelSetBarB.add(spBarsLength);
        barsColor.setBackground(Color.BLACK);
        panelSetBarA.add(new JLabel("色"));
        panelSetBarB.add(barsColor);
        panelSetBarA.add(new JLabel("高さ"));
        // Displays barsOverhang through a new spinner; the listener stays on spBarsOverhang, which
        // shares the model.
        panelSetBarB.add(new JSpinner(barsOverhang));
        panelSetBar.add(panelSetBarA, BorderLayout.WEST);
        panelSetBar.add(panelSetBarB, BorderLayout.CENTER);

        JPanel panelSetBall = new JPanel();
        panelSetBall.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "ボール"));
        panelSetBall.setLayout(new BorderLayout());
        JPanel panelSetBallA = new JPanel();
        JPanel panelSetBallB = new JPanel();
        panelSetBallA.setLayout(new GridLayout(4, 1));
        panelSetBallB.setLayout(new GridLayout(4, 1));
        panelSetBallA.add(new JLabel("個数"));
        panelSetBallB.add(new JSpinner(ballCount));
        panelSetBallA.add(new JLabel("速度"));
        panelSetBallB.add(new JSpinner(ballSpeed));
        panelSetBallA.add(new JLabel("半径"));
        panelSetBallB.add(new JSpinner(ballRadius));
        ballColor.setBackground(Color.BLACK);
        panelSetBallA.add(new JLabel("色"));
        panelSetBallB.add(ballColor);
        panelSetBall.add(panelSetBallA, BorderLayout.WEST);
        panelSetBall.add(panelSetBallB, BorderLayout.CENTER);

        JPanel panelSetWall = new JPanel();
        panelSetWall.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "壁"));
        panelSetWall.setLayout(new GridLayout(4, 1));
        panelSetWall.add(wallUp);
        panelSetWall.add(wallDown);
        panelSetWall.add(wallLeft);
        panelSetWall.add(wallRight);

        JPanel panelSetBack = new JPanel();
        panelSetBack.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "背景"));
        panelSetBack.setLayout(new BorderLayout());
        JPanel panelSetBackA = new JPanel();
        JPanel panelSetBackB = new JPanel();
        panelSetBackA.setLayout(new GridLayout(4, 1));
        panelSetBackB.setLayout(new GridLayout(4, 1));
        backColor.setBackground(Color.WHITE);
        panelSetBackA.add(new JLabel("色"));
        panelSetBackB.add(backColor);
        // Read-only, so the text can only become a picked file name or NO_IMAGE through the two
        // buttons.
        backImage.setEditable(false);
        panelSetBackA.add(new JLabel("画像"));
        panelSetBackB.add(backImage);
        panelSetBackA.add(new JLabel(""));
        panelSetBackB.add(backImageSelect);
        panelSetBackA.add(new JLabel(""));
        panelSetBackB.add(backImageDelete);
        panelSetBack.add(panelSetBackA, BorderLayout.WEST);
        panelSetBack.add(panelSetBackB, BorderLayout.CENTER);

        JPanel panelSetOther = new JPanel();
        panelSetOther.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "その他"));
        panelSetOther.setLayout(new BorderLayout());
        JPanel panelSetOtherA = new JPanel();
        JPanel panelSetOtherB = new JPanel();
        panelSetOtherA.setLayout(new GridLayout(4, 1));
        panelSetOtherB.setLayout(new GridLayout(4, 1));
        panelSetOtherA.add(new JLabel("ボールが増加する得点"));
        panelSetOtherB.add(new JSpinner(lifeupScore));
        panelSetOtherA.add(new JLabel("反発力の強さ"));
        panelSetOtherB.add(new JSpinner(powerEffect));
        panelSetOtherA.add(new JLabel("何％破壊でクリアーか"));
        panelSetOtherB.add(new JSpinner(clearRate));
        panelSetOtherA.add(new JLabel("バーとブロックの隙間"));
        panelSetOtherB.add(new JSpinner(frontLine));
        panelSetOther.add(panelSetOtherA, BorderLayout.CENTER);
        panelSetOther.add(panelSetOtherB, BorderLayout.EAST);

        JPanel panelSetItem = new JPanel();
        panelSetItem.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "アイテム"));
        panelSetItem.setLayout(new GridLayout(1, 2));
        JPanel panelSetItemA = new JPanel();
        panelSetItemA.setLayout(new BorderLayout());
        JPanel panelSetItemAL = new JPanel();
        JPanel panelSetItemAR = new JPanel();
        panelSetItemAL.setLayout(new GridLayout(10, 1));
        panelSetItemAR.setLayout(new GridLayout(10, 1));

        panelSetItemAL.add(new JLabel("出現率（％）"));
        panelSetItemAR.add(new JSpinner(itemRate));
        panelSetItemAL.add(new JLabel("[種類]"));
        panelSetItemAR.add(new JLabel("[比率]"));

        panelSetItemAL.add(new JLabel("バー拡張"));
        panelSetItemAR.add(new JSpinner(itemBarLong));
        panelSetItemAL.add(new JLabel("バー短縮"));
        panelSetItemAR.add(new JSpinner(itemBarShort));
        panelSetItemAL.add(new JLabel("ボール拡大"));
        panelSetItemAR.add(new JSpinner(itemBallBig));
        panelSetItemAL.add(new JLabel("ボール縮小"));
        panelSetItemAR.add(new JSpinner(itemBallSmall));
        panelSetItemAL.add(new JLabel("速度増加"));
        panelSetItemAR.add(new JSpinner(itemSpeedUp));
        panelSetItemAL.add(new JLabel("速度減少"));
        panelSetItemAR.add(new JSpinner(itemSpeedDown));
        panelSetItemAL.add(new JLabel("ボール増加"));
        panelSetItemAR.add(new JSpinner(itemLifeUp));
        panelSetItemAL.add(new JLabel("ボール減少"));
        panelSetItemAR.add(new JSpinner(itemLifeDown));
        panelSetItemA.add(panelSetItemAL, BorderLayout.CENTER);
        panelSetItemA.add(panelSetItemAR, BorderLayout.EAST);

        JPanel panelSetItemB = new JPanel();
        panelSetItemB.setLayout(new BorderLayout());
        JPanel panelSetItemBL = new JPanel();
        JPanel panelSetItemBR = new JPanel();
        panelSetItemBL.setLayout(new GridLayout(10, 1));
        panelSetItemBR.setLayout(new GridLayout(10, 1));

        panelSetItemBL.add(new JLabel(""));
        panelSetItemBR.add(new JLabel(""));
        panelSetItemBL.add(new JLabel("　[種類]"));
        panelSetItemBR.add(new JLabel("[比率]"));

        panelSetItemBL.add(new JLabel("　ブロック増加"));
        panelSetItemBR.add(new JSpinner(itemBlockIncrease));
        panelSetItemBL.add(new JLabel("　ブロック減少"));
        panelSetItemBR.add(new JSpinner(itemBlockDecrease));
        panelSetItemBL.add(new JLabel("　得点増加"));
        panelSetItemBR.add(new JSpinner(itemScoreUp));
        panelSetItemBL.add(new JLabel("　得点減少"));
        panelSetItemBR.add(new JSpinner(itemScoreDown));
        panelSetItemBL.add(new JLabel("　ブロック不可視"));
        panelSetItemBR.add(new JSpinner(itemBlockHide));
        panelSetItemBL.add(new JLabel("　ブロック貫通"));
        panelSetItemBR.add(new JSpinner(itemGoThrough));
        panelSetItemBL.add(new JLabel("　ボール保持"));
        panelSetItemBR.add(new JSpinner(itemKeepIn));
        panelSetItemBL.add(new JLabel("　ボール分裂"));
        panelSetItemBR.add(new JSpinner(itemBallIncrease));
        panelSetItemB.add(panelSetItemBL, BorderLayout.CENTER);
        panelSetItemB.add(panelSetItemBR, BorderLayout.EAST);

        panelSetItem.add(panelSetItemA);
        panelSetItem.add(panelSetItemB);

        // A single constraints object is reused for every panel. setPanelPos changes it each time,
        // which works because GridBagLayout.setConstraints keeps its own copy.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        GridBagLayout gbl = new GridBagLayout();
        JPanel panelSet = new JPanel();
        panelSet.setLayout(gbl);
        // Grid: bar (0,0), ball (1,0) and background (2,0) on the first row; walls (0,1) and
        // "other" (1,1, two columns wide) on the second row.
        setPanelPos(gbc, gbl, 0, 0, 1, 1, panelSetBar);
        panelSet.add(panelSetBar);
        setPanelPos(gbc, gbl, 1, 0, 1, 1, panelSetBall);
        panelSet.add(panelSetBall);
        setPanelPos(gbc, gbl, 0, 1, 1, 1, panelSetWall);
        panelSet.add(panelSetWall);
        setPanelPos(gbc, gbl, 2, 0, 1, 1, panelSetBack);
        panelSet.add(panelSetBack);
        setPanelPos(gbc, gbl, 1, 1, 2, 1, panelSetOther);
        panelSet.add(panelSetOther);
        // A width and height of 0 equal GridBagConstraints.REMAINDER, so the item panel fills the
        // rest of row 2 across all columns.
        setPanelPos(gbc, gbl, 0, 2, 0, 0, panelSetItem);
        panelSet.add(panelSetItem);

        JPanel panelBtn = new JPanel();
        panelBtn.add(buttonDelete);
        panelBtn.add(buttonSave);
        panelBtn.add(buttonEnd);

        setLayout(new BorderLayout());
        add(panelStage, BorderLayout.WEST);
        add(panelSet, BorderLayout.CENTER);
        add(panelBtn, BorderLayout.SOUTH);

        // Listeners are added only after the list has been built and row 0 selected, so building
        // the dialog marks nothing as changed.
        listStage.addListSelectionListener(this);
        spBarsLength.addChangeListener(this);
        barsColor.addActionListener(this);
        spBarsOverhang.addChangeListener(this);
        spBallCount.addChangeListener(this);
        spBallSpeed.addChangeListener(this);
        spBallRadius.addChangeListener(this);
        ballColor.addActionListener(this);
        wallUp.addActionListener(this);
        wallDown.addActionListener(this);
        wallLeft.addActionListener(this);
        wallRight.addActionListener(this);
        backColor.addActionListener(this);
        backImageSelect.addActionListener(this);
        backImageDelete.addActionListener(this);
        spLifeupScore.addChangeListener(this);
        spPowerEffect.addChangeListener(this);
        spClearRate.addChangeListener(this);
        spFrontLine.addChangeListener(this);
        spItemRate.addChangeListener(this);
        spItemBarLong.addChangeListener(this);
        spItemBarShort.addChangeListener(this);
        spItemBallBig.addChangeListener(this);
        spItemBallSmall.addChangeListener(this);
        spItemSpeedUp.addChangeListener(this);
        spItemSpeedDown.addChangeListener(this);
        spItemLifeUp.addChangeListener(this);
        spItemLifeDown.addChangeListener(this);
        spItemBlockIncrease.addChangeListener(this);
        spItemBlockDecrease.addChangeListener(this);
        spItemScoreUp.addChangeListener(this);
        spItemScoreDown.addChangeListener(this);
        spItemBlockHide.addChangeListener(this);
        spItemGoThrough.addChangeListener(this);
        spItemKeepIn.addChangeListener(this);
        spItemBallIncrease.addChangeListener(this);
        buttonDelete.addActionListener(this);
        buttonSave.addActionListener(this);
        buttonEnd.addActionListener(this);
        // Only windowClosing does any work; the other WindowListener methods are empty.
        addWindowListener(this);
        // No stage is loaded into the controls here; they keep the model defaults until
        // setLatestData runs.
        pack();
        setLocationRelativeTo(null);
    }

// ========================================================================================= private ==

    private void setPanelPos(GridBagConstraints gbc, GridBagLayout gbl, int x, int y, int w, int h, JPanel panel) {
        // Sets grid position and span only. The caller must still add the panel to the container.
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbl.setConstraints(panel, gbc);
    }

    // 変更時の処理（falseならユーザがキャンセルしたと見なす）
    private boolean checkChanged(int type) {
        // With no unsaved edits it returns true without asking. The `type` argument decides
        // whether a Cancel button is offered.
        if (changed) {
            int ret = JOptionPane.showConfirmDialog(
                    this,
                    new StringBuilder("ステージ設定に変更があります。")
                    .append(FDBFileIO.BR).append("保存しますか？").toString(),
                    "確認", type);
            switch (ret) {
                case JOptionPane.YES_OPTION:
                    // Saves the entry still held in `selected`. Callers must therefore run this
                    // before they change `selected`.
                    saveStageSetting();
                    setChanged(false);
                    return true;
                case JOptionPane.NO_OPTION:
                    // Clears the flag but leaves the edited values in the controls. Each caller
                    // then reloads another entry or leaves the dialog.
                    setChanged(false);
                    return true;
                case JOptionPane.CANCEL_OPTION:
                    return false;
                // Covers CLOSED_OPTION, when the confirm box is closed without an answer. That is
                // treated like Cancel, so the caller keeps the current state.
                default:
                    return false;
            }
        }
        return true;
    }

    // 変更時に使うメソッド
    private void setChanged(boolean flag) {
        // Ties the flag to the Save button's enabled state and the title suffix, so the Save
        // button is only enabled while there is something to save.
        if (flag) {
            changed = true;
            buttonSave.setEnabled(true);
            setTitle("ステージ設定（変更あり）");
        } else {
            changed = false;
            buttonSave.setEnabled(false);
            setTitle("ステージ設定");
        }
    }

    // 左のリスト生成
    private void makeStageList(int num) {
        // Clears and rebuilds every row. Each label is the name followed by a marker from fileIO
        // that reflects whether that entry's file exists in the work folder.
        listModelStage.clear();
        listModelStage.addElement(new StringBuilder("default").append(fileIO.checkDefaultStageFileInWorkFolder()).toString());
        // Starts at 1 so that the row index equals the stage number; with num = 3 the model holds
        // default, stage 1, stage 2 and stage 3.
        for (int n = 1; n <= num; n++) {
            listModelStage.addElement(new StringBuilder("stage ").append(n).append(fileIO.checkFileInWorkFolder(FDBFileIO.getTargetStageFileName(n))).toString());
        }
        // In the constructor this runs before the selection listener is added, and setLatestData
        // takes the listener off around it, so no confirm dialog can appear.
        listStage.setSelectedIndex(0);
        selected = 0;
    }

    // 選択中のリスト要素の表示を更新
    private void changeSelectedListElement() {
        if (selected == 0) {
            // Rebuilds only the label of the selected row with the same format as makeStageList,
            // so the file-exists marker follows a save or a delete.
            listModelStage.set(0, new StringBuilder("default").append(fileIO.checkDefaultStageFileInWorkFolder()).toString());
        } else {
            listModelStage.set(selected, new StringBuilder("stage ").append(selected).append(fileIO.checkFileInWorkFolder(FDBFileIO.getTargetStageFileName(selected))).toString());
        }
    }

// ========================================================================================= public ==

    // 表示時に呼び出されるIF
    public void setLatestData(FDBSetFile defSetFile, int stageCount) {
        // Called each time before the dialog is shown. It swaps in the caller's default settings
        // and resets the selection to row 0.
        defaultSetFile = defSetFile;
        // The listener is taken off so the rebuild's selection change cannot open the
        // unsaved-changes prompt.
        listStage.removeListSelectionListener(this);
        makeStageList(stageCount);
        listStage.addListSelectionListener(this);
        // Loads row 0 into the controls and clears the changed flag.
        reflectSelectedStageToPanel();
    }

// ======================================================================================== private ==

    // パネルのスピナーにdefaultSetFileやstageSetFileのデータを読み込む
    private void transferDataToPanel(FDBSetFile set) {
        lifeupScore.setValue(set.lifeupScore);
        powerEffect.setValue(set.powerEffect);
        // The reverse of the 0 mapping in transferDataToSetfile, so a stage stored with
        // BALL_CONTINUE_IN shows as 0.
        if (set.ballCount == FDBSetFile.BALL_CONTINUE_IN) {
            ballCount.setValue(0);                  // 本来の0は-2なのでチェンジ
        } else {
            ballCount.setValue(set.ballCount);
        }
        ballSpeed.setValue(set.ballSpeed);
        ballRadius.setValue(set.ballRadius);
        ballColor.setBackground(set.ballColor);
        barsLength.setValue(set.barsLength);
        barsColor.setBackground(set.barsColor);
        barsOverhang.setValue(set.barsOverhang);
        // Index order is up, down, left, right, and transferDataToSetfile must use the same order.
        wallUp.setSelected(set.direction[0]);
        wallDown.setSelected(set.direction[1]);
        wallLeft.setSelected(set.direction[2]);
        wallRight.setSelected(set.direction[3]);
        clearRate.setValue(set.clearRate);
        frontLine.setValue(set.frontLine);
        backColor.setBackground(set.backColor);
        // A stored image path is shown by name only; transferDataToSetfile turns the name back
        // into a path through FDBFileIO.
        if (set.backImage == null) {
            backImage.setText(NO_IMAGE);
        } else {
            backImage.setText(FDBFileIO.changeImagePathToName(set.backImage));
        }
        // Any image picked but not saved is dropped, so a later save will not copy it.
        backImageFile = null;
        itemRate.setValue(set.itemRate);
        // itemRatio is indexed by kind pair: [k][0] and [k][1] are the two opposite effects, and
        // kinds 3, 4, 5 and 9 use only [0]. This order differs from the on-screen order, so it
        // must match transferDataToSetfile exactly.
        itemBarLong.setValue(set.itemRatio[0][0]);
        itemBarShort.setValue(set.itemRatio[0][1]);
        itemBallBig.setValue(set.itemRatio[1][0]);
        itemBallSmall.setValue(set.itemRatio[1][1]);
        itemSpeedUp.setValue(set.itemRatio[2][0]);
        itemSpeedDown.setValue(set.itemRatio[2][1]);
        itemBlockHide.setValue(set.itemRatio[3][0]);
        itemGoThrough.setValue(set.itemRatio[4][0]);
        itemKeepIn.setValue(set.itemRatio[5][0]);
        itemLifeUp.setValue(set.itemRatio[6][0]);
        itemLifeDown.setValue(set.itemRatio[6][1]);
        itemBlockIncrease.setValue(set.itemRatio[7][0]);
        itemBlockDecrease.setValue(set.itemRatio[7][1]);
        itemScoreUp.setValue(set.itemRatio[8][0]);
        itemScoreDown.setValue(set.itemRatio[8][1]);
        itemBallIncrease.setValue(set.itemRatio[9][0]);
    }

    // パネルのスピナーにあるデータをsetFileに書き込む
    private void transferDataToSetfile(FDBSetFile set) {
        set.lifeupScore = ((Integer) lifeupScore.getValue());
        set.powerEffect = ((Integer) powerEffect.getValue());
        // Each cast to Integer relies on the models holding Integers, which follows from their int
        // constructor arguments.
        int ballCountValue = ((Integer) ballCount.getValue());
        if (ballCountValue == 0) {
            set.ballCount = FDBSetFile.BALL_CONTINUE_IN;     // 実際の0は-2に置き換え
        } else {
            set.ballCount = ballCountValue;
        }
        set.ballSpeed = ((Integer) ballSpeed.getValue());
        set.ballRadius = ((Integer) ballRadius.getValue());
        set.ballColor = ballColor.getBackground();
        set.barsLength = ((Integer) barsLength.getValue());
        set.barsColor = barsColor.getBackground();
        set.barsOverhang = ((Integer) barsOverhang.getValue());
        set.direction[0] = wallUp.isSelected();
        set.direction[1] = wallDown.isSelected();
        set.direction[2] = wallLeft.isSelected();
        set.direction[3] = wallRight.isSelected();
        set.clearRate = ((Integer) clearRate.getValue());
        set.frontLine = ((Integer) frontLine.getValue());
        set.backColor = backColor.getBackground();
        // Three cases: NO_IMAGE stores null; with no new pick, the shown name maps back to the
        // path; with a new pick, its file name is used. For example, picking a file named sky.png
        // stores the path built from "sky.png", and saveStageSetting copies the file.
        if (backImage.getText().equals(NO_IMAGE)) {
            set.backImage = null;
        } else if (backImageFile == null) {
            set.backImage = FDBFileIO.changeImageNameToPath(backImage.getText());
        } else {
            set.backImage = FDBFileIO.changeImageNameToPath(backImageFile.getName());
        }
        set.itemRate = ((Integer) itemRate.getValue());
        set.itemRatio[0][0] = ((Integer) itemBarLong.getValue());
        set.itemRatio[0][1] = ((Integer) itemBarShort.getValue());
        set.itemRatio[1][0] = ((Integer) itemBallBig.getValue());
        set.itemRatio[1][1] = ((Integer) itemBallSmall.getValue());
        set.itemRatio[2][0] = ((Integer) itemSpeedUp.getValue());
        set.itemRatio[2][1] = ((Integer) itemSpeedDown.getValue());
        set.itemRatio[3][0] = ((Integer) itemBlockHide.getValue());
        set.itemRatio[4][0] = ((Integer) itemGoThrough.getValue());
        set.itemRatio[5][0] = ((Integer) itemKeepIn.getValue());
        set.itemRatio[6][0] = ((Integer) itemLifeUp.getValue());
        set.itemRatio[6][1] = ((Integer) itemLifeDown.getValue());
        set.itemRatio[7][0] = ((Integer) itemBlockIncrease.getValue());
        set.itemRatio[7][1] = ((Integer) itemBlockDecrease.getValue());
        set.itemRatio[8][0] = ((Integer) itemScoreUp.getValue());
        set.itemRatio[8][1] = ((Integer) itemScoreDown.getValue());
        set.itemRatio[9][0] = ((Integer) itemBallIncrease.getValue());
    }

    // 左のリストで選択した要素に基づきパネルに情報をセットする
    private void reflectSelectedStageToPanel() {
        // Row 0 rebuilds the defaults from stage data 0. Any other row reads its own data on top
        // of defaultSetFile, so the default entry has to be loaded first.
        if (selected == 0) {
            defaultSetFile.setDefaultData(fileIO.getStageData(0));
            transferDataToPanel(defaultSetFile);
        } else {
            stageSetFile.setStageData(fileIO.getStageData(selected), false, defaultSetFile);
            transferDataToPanel(stageSetFile);
        }
        // Must come after transferDataToPanel. Setting the models fires stateChanged and sets the
        // flag, and this call clears it again.
        setChanged(false);
    }

// =================================================================================== ActionListener ==

    @Override
    public void actionPerformed(ActionEvent e) {
        Object object = e.getSource();
        // Deleting asks for no confirmation. Row 0 makes a fresh first stage file, taking the
        // stage count; any other row deletes that stage's file.
        if (object == buttonDelete) {
            if (selected == 0) {
                fileIO.makeFirstStageFile(listModelStage.getSize() - 1);
            } else {
                fileIO.deleteStageFile(selected);
            }
            // Reloads after the file change, which also discards unsaved edits and clears the
            // flag. The row label is then refreshed so its marker matches the file on disk.
            reflectSelectedStageToPanel();
            changeSelectedListElement();
            fileIO.changePuzzle(false);
        } else if (object == buttonSave) {
            saveStageSetting();
        } else if (object == buttonEnd) {
            // Cancel keeps the dialog open. Yes saves first, and No drops the edits.
            if (!checkChanged(JOptionPane.YES_NO_CANCEL_OPTION)) {
                return;
            }
            // Clean up background images and restart the game with the current stage count, then
            // hide the dialog.
            fileIO.deleteUselessBackImages(listModelStage.getSize() - 1);
            frame.restartPuzzle(true);
            setVisible(false);
        } else if (object == ballColor) {
            // selectColor returns the current colour when the chooser is cancelled, so the button
            // keeps its colour and the flag stays unchanged.
            ballColor.setBackground(selectColor(ballColor));
        } else if (object == barsColor) {
            barsColor.setBackground(selectColor(barsColor));
        } else if (object == backColor) {
            backColor.setBackground(selectColor(backColor));
        } else if (object == backImageSelect) {
            // The last picked file, or null after a reload, is passed to the chooser. A null
            // result means the pick was cancelled, so nothing changes.
            File file = fileIO.chooseFileOnLoad("背景画像を選択", "選択", backImageFile);
            if (file != null) {
                backImage.setText(file.getName());
                backImageFile = file;
                setChanged(true);
            }
        } else if (object == backImageDelete) {
            // Only clears the selection in the dialog; the stage keeps its stored image until it
            // is saved.
            backImage.setText(NO_IMAGE);
            backImageFile = null;
            setChanged(true);
        } else if (object == wallUp) {
            // All four checkboxes go through the same rule that keeps at least one wall open.
            checkWallOpen();
        } else if (object == wallDown) {
            checkWallOpen();
        } else if (object == wallLeft) {
            checkWallOpen();
        } else if (object == wallRight) {
            checkWallOpen();
        }
    }

// ================================================================================= ListSelectionListener ==

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // The minimum and maximum selected indexes show which rows are selected, even when the
        // user extends the selection with Shift or Ctrl.
        int first = listStage.getMinSelectionIndex();
        int last = listStage.getMaxSelectionIndex();
        if (selected == first && selected == last) {      // 選択に変化なし
            return;
        }
        // On Cancel, the highlight goes back to the old row with the listener removed, so
        // restoring it does not start this method again.
        if (!checkChanged(JOptionPane.YES_NO_CANCEL_OPTION)) {
            listStage.removeListSelectionListener(this);
            listStage.setSelectedIndex(selected);
            listStage.addListSelectionListener(this);
            return;
        }
        // どちらが新たに選択された範囲かを調べる
        if (first == selected) {
            // Reduces the selection to a single row so that `selected` always refers to one entry.
            listStage.setSelectedIndex(last);
            selected = last;
        } else {
            listStage.setSelectedIndex(first);
            selected = first;
        }
        reflectSelectedStageToPanel();
    }

// ===================================================================================== ChangeListener ==

    @Override
    public void stateChanged(ChangeEvent e) {
        // Fires for edits and for values set by code. reflectSelectedStageToPanel clears the flag
        // after a load for that reason.
        setChanged(true);
    }

// ======================================================================================== private ==

    // データ保存処理
    private void saveStageSetting() {
        // Copies the controls into the matching FDBSetFile and writes it. A stage's text is built
        // relative to defaultSetFile, which is the settings last loaded through row 0 or
        // setLatestData.
        if (selected == 0) {
            transferDataToSetfile(defaultSetFile);
            fileIO.makeStageFile(0, defaultSetFile.getDefaultDataString());
        } else {
            transferDataToSetfile(stageSetFile);
            fileIO.makeStageFile(selected, stageSetFile.getStageDataString(defaultSetFile));
        }
        // The image file is copied only when it was newly picked; a kept image is referred to by
        // name alone.
        if (backImageFile != null) {
            fileIO.copyBackImage(backImageFile);
        }
        // Refresh the row's marker, notify fileIO, then clear the flag, which also disables Save.
        changeSelectedListElement();
        fileIO.changePuzzle(false);
        setChanged(false);
    }

// ================================================================================= WindowListener ==

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Only Yes or No is offered, and the result is ignored, so the dialog always hides after
        // the answer and the game restarts just as with the End button.
        checkChanged(JOptionPane.YES_NO_OPTION);
        fileIO.deleteUselessBackImages(listModelStage.getSize() - 1);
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

// ======================================================================================== private ==

    // 色選択
    private Color selectColor(JButton button) {
        // Starts from the button's current colour. A null result means the chooser was cancelled.
        Color chosen = JColorChooser.showDialog(frame, "背景色を選択", button.getBackground());
        if (chosen != null) {
            setChanged(true);
            return chosen;
        }
        return button.getBackground();
    }

    // 壁の開閉状態チェック
    private void checkWallOpen() {
        // If all four walls end up closed, the bottom one is opened again, whichever box was
        // clicked. For example, with down, left and right ticked, ticking up leaves up, left and
        // right closed and down open.
        if (wallUp.isSelected() && wallDown.isSelected()
                && wallLeft.isSelected() && wallRight.isSelected()) {
            wallDown.setSelected(false);
        }
        setChanged(true);
    }
}
