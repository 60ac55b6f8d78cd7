/*
 * Integration test of the play-only jar. output() drives a fresh editor's jar dialog to write a
 * three-stage jar under target/it. play() loads FDBFrame from that jar through a new class loader
 * whose parent is the platform loader. Those frames belong to a different class than the test's
 * FDBFrame, so get() and call() reach their fields and methods by reflection. close() releases
 * each frame's jar file and disposes every frame, editor or player. Reached-stage progress lives
 * in a .dat file beside the jar, and output() deletes it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

/**
 * The play-only jar, written by the editor from the built jar and started from its own class
 * loader as `java -jar` would.
 */
public class FDBPlayJarIT {

	/**
	 * output() deletes the jar and .dat of the same name here before writing.
	 */
	static final File OUT = new File("target/it");

	/**
	 * Holds both editors and played frames, so close() can release them all.
	 */
	List<Object> frames = new ArrayList<>();
	/**
	 * The title typed into the jar dialog. One test empties it before calling output().
	 */
	String title = "テスト";

	@After
	public void close() throws Exception {
		for (Object frame : frames) {
			call(get(frame, "fileIO"), "closeSelfJarFile");
			call(frame, "dispose");
		}
	}

	/** Writes a three-stage play jar from a fresh editor, as 出力 > プレイ専用ファイル does. */
	File output(String name, boolean onlyCleared) throws Exception {
		OUT.mkdirs();
		File jar = new File(OUT, name + ".jar");
		jar.delete();
		new File(OUT, name + ".dat").delete();
		FDBFrame editor = new FDBFrame();
		frames.add(editor);
		// The export copies the running program, so the editor must find its own jar.
		assertTrue("the editor finds its own jar", editor.fileIO.getSelfJarFile() != null);
		editor.numSizeDialog.setLatestData(3, editor.field.getPreferredSize());
		editor.numSizeDialog.actionPerformed(FDBFileIOTest.click(editor.numSizeDialog.buttonOk));
		editor.fileIO.makeStageFile(1, "ball_speed(20)");
		FDBFileIO.makeTextFile(editor.fileIO.getWorkFile("back/sky.gif"), "gif");
		FDBJarDialog d = editor.jarDialog;
		d.setLatestData(3);
		d.pathJar = jar;
		d.fieldTitle.setText(title);
		d.infoPanel.setAuther("著者A");
		d.infoPanel.setComment("一行目" + FDBFileIO.BR + "二行目");
		d.fieldMessage.setText("おめでとう");
		(onlyCleared ? d.radioSelectOff : d.radioSelectOn).setSelected(true);
		assertEquals(List.of("出力が完了しました"), FDBTestModal.run(() -> d.actionPerformed(FDBFileIOTest.click(d.buttonOk))));
		return jar;
	}

	/** Starts the program held in the jar, in a class loader of its own. */
	Object play(File jar) throws Exception {
		// The platform loader as parent leaves out the application class path, so every FDB class
		// comes from the jar.
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
		Object frame = loader.loadClass("FDBFrame").getConstructor().newInstance();
		frames.add(frame);
		return frame;
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Walks up the superclasses so inherited methods such as getTitle are found. The first
		// match by name and argument count is invoked, without checking parameter types.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static boolean[] selectable(Object frame) throws Exception {
		JMenuItem[] items = (JMenuItem[]) get(frame, "menuItemStage");
		// Enabled states of stage items 0–2, plus whether a fourth item is visible. With three
		// stages, the tests expect it hidden.
		return new boolean[] {items[0].isEnabled(), items[1].isEnabled(), items[2].isEnabled(), items[3].isVisible()};
	}

	/** The call as an action for FDBTestModal. */
	static Runnable calling(Object o, String name, Object... args) {
		// Wraps checked exceptions so the call fits a Runnable for FDBTestModal.
		return () -> {
			try {
				call(o, name, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	static List<String> menu(Object frame, String item) throws Exception {
		// The click event is built by the test's own class, and its source is the menu item taken
		// from the played frame.
		return FDBTestModal.run(calling(frame, "actionPerformed", FDBFileIOTest.click(get(frame, item))));
	}

	@Test
	public void outputJarHoldsTheProgramAndThePuzzle() throws Exception {
		try (JarFile jar = new JarFile(output("out", true))) {
			assertEquals("FDBFrame", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			for (String name : new String[] {"FDBFrame.class", "FDBPanel.class", "org/apache/commons/codec/binary/Hex.class",
					"image/block_w1.gif", "se/allclear.au", "s000.txt", "s001.txt", "back/sky.gif", "fdbcipher.txt"}) {
				assertTrue(name, jar.getEntry(name) != null);
			}
			assertTrue(jar.getEntry("s002.txt") == null);
			// The setting file must give play mode, the 600x500 size, built-in sounds and stages
			// that are not freely selectable, which matches onlyCleared true.
			String set = new String(jar.getInputStream(jar.getEntry("fdbset.txt")).readAllBytes());
			assertEquals(FDBFileIO.getSetFileString(FDBFrame.RUN_PLAY, new java.awt.Dimension(600, 500),
					FDBFrame.SND_IN, FDBFrame.STG_UNSELECTABLE), set);
		}
	}

	@Test
	public void playJarStartsInPlayModeWithItsTitleAuthorAndMessage() throws Exception {
		Object frame = play(output("play", true));
		assertEquals(FDBFrame.RUN_PLAY, get(frame, "runType"));
		assertEquals("テスト - FullDirectionBB", call(frame, "getTitle"));
		assertEquals(4, ((javax.swing.JMenuBar) call(frame, "getJMenuBar")).getMenuCount());
		// Only stage 1 is open before anything is reached.
		assertArrayEquals(new boolean[] {true, false, false, false}, selectable(frame));
		Object info = get(get(frame, "infoDialog"), "infoPanel");
		assertEquals("著者A", call(info, "getAuther"));
		assertEquals("一行目" + FDBFileIO.BR + "二行目", call(info, "getComment"));
		assertEquals("おめでとう", get(get(frame, "cipher"), "message"));
		// Stage 1's ball speed of 20 set in the editor survives the trip into the jar.
		assertEquals(20, get(get(get(get(frame, "field"), "stage"), "s1"), "ballSpeed"));
	}

	@Test
	public void renamedJarWithNoTitleIsNamedAfterItsOutputFile() throws Exception {
		// With an empty title, the player is named after the jar's name at output time, not its
		// current file name.
		title = "";
		File renamed = new File(OUT, "renamed.jar");
		renamed.delete();
		assertTrue(output("untitled", true).renameTo(renamed));
		assertEquals("untitled - FullDirectionBB", call(play(renamed), "getTitle"));
	}

	@Test
	public void reachedStageIsSavedLoadedAndReset() throws Exception {
		File jar = output("reach", true);
		Object frame = play(jar);
		Object field = get(frame, "field");
		call(field, "setDebug", true);
		// Clearing stage 1 in debug mode reaches stage 2. Saving writes reach.dat next to the jar.
		call(field, "debugStageClear");
		assertEquals(List.of("保存しました"), menu(frame, "menuItemSaveReachStage"));
		assertTrue(new File(OUT, "reach.dat").isFile());

		// A new player reads the saved progress and opens stage 2. Formatting deletes the file and
		// closes stage 2 again.
		frame = play(jar);
		assertArrayEquals(new boolean[] {true, true, false, false}, selectable(frame));
		assertEquals(List.of("初期化しました"), menu(frame, "menuItemFormatReachStage"));
		assertFalse(new File(OUT, "reach.dat").exists());
		assertArrayEquals(new boolean[] {true, false, false, false}, selectable(frame));
	}

	@Test
	public void allClearShowsTheMessageAndASavedAllClearOpensEveryStage() throws Exception {
		File jar = output("all", true);
		Object frame = play(jar);
		Object field = get(frame, "field");
		call(field, "setDebug", true);
		call(field, "debugLastStage");
		// Clearing the last stage shows the custom message as the only window.
		assertEquals(List.of("おめでとう"), FDBTestModal.run(calling(field, "debugStageClear")));
		assertEquals(List.of("保存しました"), menu(frame, "menuItemSaveReachStage"));
		frame = play(jar);
		// A saved all-clear opens all three stages and reports a 100 percent clear ratio.
		assertArrayEquals(new boolean[] {true, true, true, false}, selectable(frame));
		assertEquals(100, call(get(get(frame, "field"), "general"), "getClearRatio"));
	}

	@Test
	public void jarWithEveryStageSelectableOffersThemAllAndNoReachedStageMenu() throws Exception {
		Object frame = play(output("free", false));
		assertArrayEquals(new boolean[] {true, true, true, false}, selectable(frame));
		// With free selection, saving progress has no use, so its menu item is disabled.
		assertFalse(((JMenuItem) get(frame, "menuItemSaveReachStage")).isEnabled());
	}
}
