/*
 * Tests the puzzle editor's file handling from end to end. Each test builds a real FDBFrame and
 * calls its menu and dialog handlers directly with synthetic action events. start() requires that
 * building the frame opens no modal window, and the @After hook disposes the frame. Actions that
 * open a chooser or message box run inside FDBTestModal.run: the extra arguments are the answers,
 * and the returned list is checked against the windows the test expects. Results are read back
 * from the frame's work folder through fileIO, from the window title, and from the field's stage
 * count and preferred size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor's file jobs, driven through FDBFrame and its dialogs.
 */
public class FDBFileIOTest {

	/**
	 * JUnit gives each test a fresh temporary folder and deletes it afterwards, so puzzles, CSV
	 * files and resource copies never land in the project tree.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start() and disposed in close(). It stays null if a test fails before the constructor
	 * returns.
	 */
	FDBFrame frame;

	/**
	 * The event's source is the button or menu item, and its command string is empty, so tests can
	 * call actionPerformed without a visible click. FDBPlayJarIT reuses this helper for frames
	 * loaded from the jar.
	 */
	static ActionEvent click(Object source) {
		return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "");
	}

	void start() throws Exception {
		// The constructor runs inside FDBTestModal.run, and the empty list check makes any
		// start-up dialog fail the test.
		assertEquals(Collections.emptyList(), FDBTestModal.run(() -> frame = new FDBFrame()));
	}

	void setStages(int count) {
		// Acts like the new-puzzle dialog's OK button but passes the field's current preferred
		// size, so only the stage count changes.
		frame.numSizeDialog.setLatestData(count, frame.field.getPreferredSize());
		frame.numSizeDialog.actionPerformed(click(frame.numSizeDialog.buttonOk));
	}

	File resource(String name, File to) throws Exception {
		// A missing resource gives a null stream, which makes Files.copy fail. Files.copy also
		// throws if the target exists, so each target name must be new within a test.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(name)) {
			Files.copy(is, to.toPath());
		}
		return to;
	}

	@After
	public void close() {
		// frame is still null when start() failed before the constructor returned.
		if (frame != null) frame.dispose();
	}

	@Test
	public void startOpensTheEditorOnADefaultPuzzle() throws Exception {
		start();
		assertEquals(5, frame.getJMenuBar().getMenuCount());
		assertEquals("無題 - FullDirectionBB", frame.getTitle());
		assertEquals(1, frame.field.getStageMax());
		assertEquals(new Dimension(600, 500), frame.field.getPreferredSize());
		assertFalse(frame.fileIO.needSave());
		// The author menu item must open exactly one modal window with the shown title. Its panel
		// keeps the default author text.
		assertEquals(List.of("情報"), FDBTestModal.run(() -> frame.actionPerformed(click(frame.menuItemAuther))));
		assertEquals("作者", frame.infoDialog.infoPanel.getAuther());
	}

	@Test
	public void newPuzzleEmptiesTheWorkFolderAndTakesStageCountAndSize() throws Exception {
		start();
		// A block file for stage 1 is written first, so the OK below can be seen to empty the work
		// folder.
		FDBFileIO.makeTextFile(frame.fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(1)), "w1");
		// formatData resets the dialog before the stage count and width are entered. The height
		// keeps 500, as the size check shows.
		frame.numSizeDialog.formatData();
		frame.numSizeDialog.stageNum.setValue(3);
		frame.numSizeDialog.puzzleWidth.setValue(700);
		frame.numSizeDialog.actionPerformed(click(frame.numSizeDialog.buttonOk));
		assertFalse(frame.fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(1)).exists());
		assertEquals(3, frame.field.getStageMax());
		assertEquals(new Dimension(700, 500), frame.field.getPreferredSize());
		// The leading asterisk in the title marks unsaved changes.
		assertEquals("*無題 - FullDirectionBB", frame.getTitle());
	}

	@Test
	public void saveAndReopenRestoresThePuzzleAndRefusesOtherFiles() throws Exception {
		start();
		setStages(2);
		// This is the path the save is expected to create after the chooser is answered with the
		// bare name.
		File puzzle = new File(tmp.getRoot(), "p.fdb");
		// No file yet: save asks for one, and the extension is added.
		assertEquals(List.of("chooser"), FDBTestModal.run(() -> frame.actionPerformed(click(frame.menuItemSave)),
				new File(tmp.getRoot(), "p")));
		assertTrue(puzzle.isFile());
		assertEquals("p.fdb - FullDirectionBB", frame.getTitle());

		// Changing the count after the save makes the puzzle dirty again, so the asterisk returns.
		setStages(3);
		assertEquals("*p.fdb - FullDirectionBB", frame.getTitle());
		// Opening with unsaved changes first asks whether to save. NO_OPTION declines, then the
		// chooser takes the puzzle, so two windows appear and the saved two-stage state comes
		// back.
		List<String> shown = FDBTestModal.run(() -> frame.actionPerformed(click(frame.menuItemOpen)),
				JOptionPane.NO_OPTION, puzzle);
		assertEquals(2, shown.size());
		assertEquals(2, frame.field.getStageMax());
		assertEquals("p.fdb - FullDirectionBB", frame.getTitle());

		// An empty file with the right extension is not a puzzle. The second window is the refusal
		// message, and the loaded puzzle and its work files must stay as they were.
		File other = tmp.newFile("other.fdb");
		shown = FDBTestModal.run(() -> frame.actionPerformed(click(frame.menuItemOpen)), other);
		assertTrue(shown.get(1).startsWith("パズルファイルではありません"));
		assertEquals(2, frame.field.getStageMax());
		assertTrue(frame.fileIO.getWorkFile(FDBFileIO.getTargetStageFileName(0)).isFile());
	}

	@Test
	public void stageDialogWritesAndDeletesStageFiles() throws Exception {
		start();
		FDBSetDialog d = frame.setDialog;
		// Row 0 of the list is the shared default and row n is stage n, as the labels checked
		// below show.
		d.setLatestData(frame.field.getDefaultSetting(), frame.field.getStageMax());
		assertEquals("default", d.listModelStage.get(0));
		d.lifeupScore.setValue(300);
		d.actionPerformed(click(d.buttonSave));
		// An asterisk after a label marks a row that has its own stage file.
		assertEquals("default *", d.listModelStage.get(0));

		d.listStage.setSelectedIndex(1);
		d.ballSpeed.setValue(20);
		d.wallUp.setSelected(true);
		d.actionPerformed(click(d.buttonSave));
		assertEquals("stage 1 *", d.listModelStage.get(1));
		// Stage 1's file is laid over the default setting. The ball speed and the up wall
		// (direction[0]) come from the stage, while the life-up score of 300 comes from the
		// default saved earlier.
		FDBSetFile stage = new FDBSetFile(frame);
		stage.setStageData(frame.fileIO.getStageData(1), false, frame.field.getDefaultSetting());
		assertEquals(20, stage.ballSpeed);
		assertTrue(stage.direction[0]);
		assertEquals(300, stage.lifeupScore);

		// Delete clears the selected stage's settings: the marker goes away and its data comes
		// back empty.
		d.actionPerformed(click(d.buttonDelete));
		assertEquals("stage 1", d.listModelStage.get(1));
		assertEquals(0, frame.fileIO.getStageData(1).length);

		// Closed with an edit kept: opening again rebuilds the list with no question.
		d.ballSpeed.setValue(30);
		FDBTestModal.run(() -> d.windowClosing(null));
		assertEquals(List.of(), FDBTestModal.run(() -> d.setLatestData(frame.field.getDefaultSetting(), frame.field.getStageMax())));
		assertEquals(0, d.selected);
	}

	@Test
	public void blockDialogCopiesOneFileOrAFolderUpToTheStageCount() throws Exception {
		start();
		setStages(2);
		FDBBlockDialog d = frame.blockDialog;
		// List rows are one ahead of block file numbers. Row 1 is the default (file 0) and row 2
		// is stage 1 (file 1), as the labels and the delete below show.
		d.setLatestData(2);
		File csv = tmp.newFile("mine.csv");
		// Each CSV line becomes one line of the stage's block file. BR separates the lines.
		FDBFileIO.makeTextFile(csv, "w1,y2" + FDBFileIO.BR + "n0,r1" + FDBFileIO.BR);
		d.listStage.setSelectedIndex(2);
		FDBTestModal.run(() -> d.actionPerformed(click(d.buttonFile)), csv);
		assertArrayEquals(new String[] {"w1,y2", "n0,r1"},
				frame.fileIO.getFileString(FDBFileIO.getTargetBlockFileName(1)));
		assertEquals("stage 1 *", d.listModelStage.get(2));

		// The folder holds block files 0, 2 and 3. With two stages only 0 and 2 are in range, so
		// file 3 must not be copied.
		File folder = tmp.newFolder("blocks");
		for (int n : new int[] {0, 2, 3}) {
			FDBFileIO.makeTextFile(new File(folder, FDBFileIO.getTargetBlockFileName(n)), "g" + n);
		}
		d.listStage.setSelectedIndex(0);
		FDBTestModal.run(() -> d.actionPerformed(click(d.buttonFolder)), folder);
		assertArrayEquals(new String[] {"g0"}, frame.fileIO.getFileString(FDBFileIO.getTargetBlockFileName(0)));
		assertArrayEquals(new String[] {"g2"}, frame.fileIO.getFileString(FDBFileIO.getTargetBlockFileName(2)));
		assertFalse(frame.fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(3)).exists());
		assertEquals("default *", d.listModelStage.get(1));

		// Deleting on row 1 removes block file 0, the default layout.
		d.listStage.setSelectedIndex(1);
		d.actionPerformed(click(d.buttonDelete));
		assertFalse(frame.fileIO.getWorkFile(FDBFileIO.getTargetBlockFileName(0)).exists());
	}

	@Test
	public void soundDialogCopiesAFolderAndGoesBackToTheBuiltInSounds() throws Exception {
		start();
		File folder = tmp.newFolder("sounds");
		// Copies every built-in sound from the resources, so the folder holds a complete .au set.
		for (String name : FDBSound.SOUND_NAME) resource("se/" + name + ".au", new File(folder, name + ".au"));
		FDBSoundDialog d = frame.soundDialog;
		d.setLatestData(frame.sndType);
		d.folderRadio.setSelected(true);
		d.typeCombo.setSelectedItem("au");
		FDBTestModal.run(() -> d.actionPerformed(click(d.buttonFolder)), folder);
		assertEquals(FDBSound.SE_ALL, frame.fileIO.getWorkFile("se").list().length);
		// Index 3 of the setting info is the sound type, in the order the last test checks.
		assertEquals(FDBFrame.SND_OUT_AU, frame.fileIO.getSetInfo(true)[3]);
		assertEquals(FDBFrame.SND_OUT_AU, frame.sndType);
		assertTrue(frame.fileIO.needSave());

		d.setLatestData(frame.sndType);
		d.defaultRadio.setSelected(true);
		d.actionPerformed(click(d.buttonOk));
		// Going back to the built-in sounds removes the copied se folder from the work folder.
		assertFalse(frame.fileIO.getWorkFile("se").exists());
		assertEquals(FDBFrame.SND_IN, frame.sndType);
	}

	@Test
	public void backgroundImageIsCopiedAndRemovedOnceNoStageUsesIt() throws Exception {
		start();
		// A block image serves as the background. Its width of 40 is checked after the copy.
		File image = resource("image/block_w1.gif", new File(tmp.getRoot(), "sky.gif"));
		FDBSetDialog d = frame.setDialog;
		d.setLatestData(frame.field.getDefaultSetting(), frame.field.getStageMax());
		d.listStage.setSelectedIndex(1);
		// The chooser takes the image. Save then copies it under back/ and records it in stage 1's
		// data as a back_image entry.
		FDBTestModal.run(() -> d.actionPerformed(click(d.backImageSelect)), image);
		d.actionPerformed(click(d.buttonSave));
		File copied = frame.fileIO.getWorkFile("back/sky.gif");
		assertTrue(copied.isFile());
		assertTrue(List.of(frame.fileIO.getStageData(1)).contains("back_image(back/sky.gif)"));
		assertEquals(40, frame.getImage("back/sky.gif").getWidth(null));

		// Closing keeps the copy while stage 1 still refers to it.
		d.actionPerformed(click(d.buttonEnd));
		assertTrue(copied.isFile());

		d.setLatestData(frame.field.getDefaultSetting(), frame.field.getStageMax());
		d.listStage.setSelectedIndex(1);
		// Once the reference is cleared and saved, closing removes the copy that no stage uses any
		// more.
		d.actionPerformed(click(d.backImageDelete));
		d.actionPerformed(click(d.buttonSave));
		d.actionPerformed(click(d.buttonEnd));
		assertFalse(copied.exists());
	}

	@Test
	public void settingFileIsReadFromTheProgramAndFromTheWorkFolder() throws Exception {
		start();
		// getSetInfo(false) reads the program's own setting as run type, width, height, sound type
		// and stage selection.
		assertArrayEquals(new int[] {FDBFrame.RUN_EDIT, 600, 500, FDBFrame.SND_IN, FDBFrame.STG_SELECTABLE},
				frame.fileIO.getSetInfo(false));
		// makeSetFile writes the work folder's copy, which getSetInfo(true) reads back.
		// restartPuzzle(true) then applies it to the field size and the sound type.
		frame.fileIO.makeSetFile(FDBFrame.RUN_EDIT, new Dimension(700, 400), FDBFrame.SND_OFF, FDBFrame.STG_UNSELECTABLE);
		assertArrayEquals(new int[] {FDBFrame.RUN_EDIT, 700, 400, FDBFrame.SND_OFF, FDBFrame.STG_UNSELECTABLE},
				frame.fileIO.getSetInfo(true));
		frame.restartPuzzle(true);
		assertEquals(new Dimension(700, 400), frame.field.getPreferredSize());
		assertEquals(FDBFrame.SND_OFF, frame.sndType);
	}
}
