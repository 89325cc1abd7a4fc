package imagestudio.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.alm.AlmStandIn;

class TestRunSelectionDialogTest {

	/**
	 * text is read through AbstractButton, so pass it only with a button type. Null text matches
	 * the first component of the type.
	 */
	private static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void theRunChosenFromTheProjectsRunsIsReturned() throws Exception {
		// Port 0 picks a free port. The user and password are the ones the client logs in with
		// below.
		AlmStandIn alm = new AlmStandIn(0, "qa", "secret");
		try {
			alm.addRun("DEFAULT", "MOBILE", "Login flow");
			String checkout = alm.addRun("DEFAULT", "MOBILE", "Checkout");
			QCRestClient client = new QCRestClient();
			client.login("http://127.0.0.1", alm.getPort(), "qa", "secret");
			client.loginDomain("DEFAULT");
			client.loginProject("MOBILE");

			// selectTestRun blocks until the dialog is answered, so it runs off the test thread.
			// Its checked exceptions are wrapped to fit supplyAsync.
			CompletableFuture<Entity> chosen = CompletableFuture.supplyAsync(() -> {
				try {
					return new TestRunSelectionDialog(client).selectTestRun();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			Dialog dialog = null;
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && "Select Test Run".equals(((Dialog) w).getTitle())) {
						dialog = (Dialog) w;
					}
				}
			}
			// With no dialog, this brings out the exception selectTestRun threw, instead of a bare
			// null failure.
			if (dialog == null) chosen.get(1, TimeUnit.SECONDS);
			assertNotNull(dialog);
			JList<?> list = find(dialog, JList.class, null);
			assertEquals(2, list.getModel().getSize());
			AbstractButton ok = find(dialog, AbstractButton.class, "OK");
			SwingUtilities.invokeAndWait(() -> {
				// Index 1 is Checkout, the second run added, and its id must come back.
				list.setSelectedIndex(1);
				ok.doClick();
			});
			assertEquals(checkout, chosen.get(10, TimeUnit.SECONDS).getFields().getFirst("id"));
		} finally {
			alm.stop();
		}
	}
}
