import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs an action on the event thread, where it may open modal dialogs, and answers
 * them from another thread, in order: a File (or null to cancel) for a file chooser, an option
 * value for an option pane. Dialogs beyond the answers are closed. Returns what each dialog showed.
 */
class FDBTestModal {

	static List<String> run(Runnable action, Object... answers) throws InterruptedException {
		List<String> shown = Collections.synchronizedList(new ArrayList<>());
		AtomicBoolean done = new AtomicBoolean();
		Thread answerer = new Thread(() -> {
			int next = 0;
			while (!done.get()) {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal()) continue;
					Object answer = next < answers.length ? answers[next] : null;
					next++;
					JFileChooser chooser = find(w, JFileChooser.class);
					JOptionPane pane = find(w, JOptionPane.class);
					if (chooser != null) {
						shown.add("chooser");
						SwingUtilities.invokeLater(() -> {
							if (answer == null) {
								chooser.cancelSelection();
							} else {
								chooser.setSelectedFile((File) answer);
								chooser.approveSelection();
							}
						});
					} else if (pane != null) {
						shown.add(String.valueOf(pane.getMessage()));
						SwingUtilities.invokeLater(() -> pane.setValue(answer == null ? JOptionPane.CLOSED_OPTION : answer));
					} else {
						shown.add(((JDialog) w).getTitle());
						SwingUtilities.invokeLater(() -> w.setVisible(false));
					}
					while (w.isShowing()) pause();
				}
				pause();
			}
		});
		answerer.start();
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} finally {
			done.set(true);
			answerer.join();
		}
		return shown;
	}

	private static void pause() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
