/*
 * Tests GanymeApplet through a stub whose document and code base point at a temporary folder
 * holding the two-cut file from GanymeLoaderTest, so init loads it from there. One test checks how
 * the hilight_rgb parameter becomes the screen's hilight colour. The other checks that stop ends
 * the playback thread, and that after a restart a mouse press brings up the second cut's size and
 * location.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// 画面が必要 (xvfb-run)
public class GanymeAppletTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	GanymeApplet applet(final String rgb) throws Exception {
		GanymeLoaderTest.twoCuts().write(dir.getRoot(), "a.ga");
		final URL base = dir.getRoot().toURI().toURL();
		GanymeApplet a = new GanymeApplet();
		a.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) {
				// Only file_name and hilight_rgb get values; every other parameter reads as null.
				return name.equals("file_name") ? "a.ga" : name.equals("hilight_rgb") ? rgb : null;
			}
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		a.init();
		return a;
	}

	static String hilight(GanymeApplet a) {
		return a.screen.hiR + "," + a.screen.hiG + "," + a.screen.hiB;
	}

	@Test
	public void hilightRgbOrWhite() throws Exception {
		assertEquals("255,255,0", hilight(applet("#FFFF00")));
		// A value with non-hex digits and a missing parameter both fall back to white.
		assertEquals("255,255,255", hilight(applet("#00FFZZ")));
		assertEquals("255,255,255", hilight(applet(null)));
	}

	@Test
	public void clickStartsPlayback() throws Exception {
		GanymeApplet a = applet("#FFFFFF");
		a.start();
		Thread old = a.thread;
		a.stop();		// ページを離れて戻る
		// The wait is capped at 5 seconds, so a thread that never ends fails the assertion instead
		// of hanging the test.
		old.join(5000);
		assertFalse(old.isAlive());
		a.start();
		a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		// Drawing happens on the applet's own thread, so this polls every 10 ms for up to 5
		// seconds until the second cut's width of 2 shows up.
		for (long end = System.currentTimeMillis() + 5000; a.drawSize.width != 2 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertEquals(new Dimension(2, 1), a.drawSize);
		assertEquals(new Point(1, 1), a.drawLoc);
	}
}
