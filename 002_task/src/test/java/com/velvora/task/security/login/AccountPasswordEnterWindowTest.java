/*
 * Drives the modal login dialog from two threads. enterAccountAndPassword blocks the test thread
 * until the dialog closes, so answer runs the scripted clicks on a second thread, which waits for
 * the window to show and reach the screen centre and then runs them on the event thread. The same
 * window is reused for three rounds, and each round checks what it leaves in getAccount and
 * getPassword.
 */
package com.velvora.task.security.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Drives the real dialog: the test thread waits in enterAccountAndPassword() while another thread types and presses. */
class AccountPasswordEnterWindowTest {

	/**
	 * Searches depth first in component order, so index 0 of the result is the first matching
	 * component laid out; a match that is itself a Container is searched too.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static AbstractButton button(AccountPasswordEnterWindow w, String text) {
		// get() throws NoSuchElementException when no button has exactly that text.
		return find(w.getContentPane(), AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	private static Point centre(AccountPasswordEnterWindow w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Gives the top-left corner that centres the window; for example, a 1920x1080 screen and a
		// 400x200 window give (760, 440).
		return new Point(screen.width / 2 - w.getWidth() / 2, screen.height / 2 - w.getHeight() / 2);
	}

	private static void onScreen(AccountPasswordEnterWindow w, Runnable r) throws Exception {
		// Waits up to 10 s for the window to show, then up to 2 s for it to settle at the centre.
		// The actions run even if either wait runs out, so a timeout shows up as a failed
		// assertion inside them.
		long end = System.currentTimeMillis() + 10000;
		while (!w.isShowing() && System.currentTimeMillis() < end) Thread.sleep(20);
		end = System.currentTimeMillis() + 2000;
		while (!centre(w).equals(w.getLocationOnScreen()) && System.currentTimeMillis() < end) Thread.sleep(20);
		SwingUtilities.invokeAndWait(r);
	}

	private static boolean answer(AccountPasswordEnterWindow w, Runnable actions) throws Exception {
		CompletableFuture<Void> driver = CompletableFuture.runAsync(() -> {
			try {
				onScreen(w, actions);
			} catch (Exception e) {
				// Hides the dialog so the blocked enterAccountAndPassword returns instead of
				// leaving the test thread waiting; the rethrown error then reaches the test
				// through driver.get.
				SwingUtilities.invokeLater(() -> w.setVisible(false));
				throw new IllegalStateException(e);
			}
		});
		boolean ok = w.enterAccountAndPassword();
		// Rethrows any failure of the driver wrapped in an ExecutionException, and fails with a
		// timeout after 10 s.
		driver.get(10, TimeUnit.SECONDS);
		return ok;
	}

	@Test
	void enterAccountAndPassword() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI runs the tests under xvfb-run)");
		AccountPasswordEnterWindow w = new AccountPasswordEnterWindow();
		w.setAccountLabel("User");
		w.setPasswordLabel("Secret");
		assertEquals("Login To System", w.getTitle());
		List<JLabel> labels = find(w.getContentPane(), JLabel.class);
		assertEquals("User:", labels.get(0).getText());
		assertEquals("Secret:", labels.get(1).getText());
		JTextField account = find(w.getContentPane(), JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get();
		JLabel error = labels.get(2);

		// opens centred on the screen;
		// OK with an empty account keeps the dialog open; then an account with an empty password
		Point centre = centre(w);
		boolean ok = answer(w, () -> {
			assertEquals(centre, w.getLocationOnScreen());
			button(w, "Ok").doClick();
			assertTrue(w.isVisible());
			assertEquals("Account is empty!", error.getText());
			account.setText("alice");
			button(w, "Ok").doClick();
		});
		assertTrue(ok);
		assertEquals("alice", w.getAccount());
		assertEquals("", w.getPassword());

		// the typed password is returned
		assertTrue(answer(w, () -> {
			find(w.getContentPane(), JPasswordField.class).get(0).setText("s3cret");
			button(w, "Ok").doClick();
		}));
		assertEquals("s3cret", w.getPassword());

		// Cancel returns false and clears both
		assertFalse(answer(w, () -> button(w, "Cancel").doClick()));
		assertNull(w.getAccount());
		assertNull(w.getPassword());
		w.dispose();
	}
}
