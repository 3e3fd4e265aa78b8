/*
 * Robolectric tests of the main activity. The toggle starts and stops the FTP server, and a real
 * FTP client talks to that server. Without Wi-Fi, the toggle asks the user to connect and then
 * waits for Wi-Fi after they return. The tests also check the wake lock. They read the activity's
 * statics (server, port, wakeLock) directly, so Support.reset must run first to stop any server
 * left running and to give each test a fresh port.
 */
package rainbow.wifi.filetransfer.ftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<WifiFileTransferFTPMainActivity> controller;
	WifiFileTransferFTPMainActivity activity;
	ToggleButton toggle;

	@Before
	public void setUp() throws Exception {
		Support.reset();
	}

	/**
	 * setup runs create, start and resume, and the controller is kept so later steps can pause,
	 * resume or destroy the same activity.
	 */
	void open() {
		controller = Robolectric.buildActivity(WifiFileTransferFTPMainActivity.class).setup();
		activity = controller.get();
		toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonStartStopServer);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Toggles on without Wi-Fi and presses a button of the dialog that asks to connect. */
	void answerWifiDialog(int button) {
		toggle.performClick();
		// While the dialog is up, the toggle stays unchecked.
		assertFalse(toggle.isChecked());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getText(R.string.wifi_not_connected), shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		// Tasks a button posts to the main looper run only when it idles, so the assertions after
		// this see their effects.
		Support.idle();
	}

	@Test
	public void startsWithServerOffAndOpensSettingsFromMenu() {
		open();
		assertFalse(toggle.isChecked());
		assertEquals(activity.getText(R.string.ftp_server_off), text(R.id.state));
		assertNull(WifiFileTransferFTPMainActivity.server);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = menu.findItem(R.id.menu_settings);
		assertEquals("Settings", item.getTitle());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserSettingActivity.class.getName(), started.getComponent().getClassName());
		// The intent from the menu must open a settings screen that offers a port preference.
		assertNotNull(Robolectric.buildActivity(UserSettingActivity.class, started).setup().get().findPreference("port"));
	}

	@Test
	public void toggleServesSharedFolderOverFtpThenStops() throws IOException {
		File home = tmp.newFolder();
		Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes());
		WifiFileTransferFTPMainActivity.sharedFolder = home.getPath();
		// With Wi-Fi connected, the toggle starts the server at once and shows no dialog.
		Support.wifi(NetworkInfo.State.CONNECTED);
		open();
		toggle.performClick();
		int port = WifiFileTransferFTPMainActivity.port;
		assertEquals(activity.getText(R.string.ftp_server_on), text(R.id.state));
		// The expected address has a space on each side and uses the port reset picked.
		assertEquals(" ftp://0.0.0.0:" + port + " ", text(R.id.textViewConnectionAddress));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewConnectionAddress).getVisibility());
		PowerManager.WakeLock lock = WifiFileTransferFTPMainActivity.wakeLock;
		// The server holds a wake lock because reset leaves stayAwake true.
		assertTrue(lock.isHeld());

		// Anonymous login works because reset sets anonymous to true.
		FTPClient ftp = Support.login("anonymous", "guest@example.org");
		assertArrayEquals(new String[] {"hello.txt"}, ftp.listNames());
		ByteArrayOutputStream download = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("hello.txt", download));
		assertEquals("hello", download.toString());
		// The upload succeeds because reset leaves readOnly false.
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("uploaded".getBytes())));
		assertEquals("uploaded", new String(Files.readAllBytes(new File(home, "up.txt").toPath())));
		ftp.disconnect();

		toggle.performClick();
		assertNull(WifiFileTransferFTPMainActivity.server);
		// The lock captured while running is released on stop, and the server static is cleared.
		assertFalse(lock.isHeld());
		assertEquals(activity.getText(R.string.ftp_server_off), text(R.id.state));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewConnectionAddress).getVisibility());
		// A refused connection proves that stopping closed the listening port, not just the state
		// shown on screen.
		try {
			new Socket("127.0.0.1", port).close();
			fail("port still open");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void withoutWifiAsksToConnectAndStartsOnceWifiConnects() {
		open();
		answerWifiDialog(DialogInterface.BUTTON_NEGATIVE);
		// The negative button starts no activity and no server.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(WifiFileTransferFTPMainActivity.server);

		// Wi-Fi still connecting when back: checks every 0.1 s and gives up after 50 checks
		View progress = activity.findViewById(R.id.progressBar);
		// The loop runs twice on one activity. On the first pass Wi-Fi never connects, so 4800 ms
		// plus 100 ms more reaches the give-up limit and the bar hides with the toggle off. On the
		// second pass Wi-Fi connects after 100 ms, so the next check hides the bar and starts the
		// server.
		for (boolean connects : new boolean[] {false, true}) {
			answerWifiDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
			Support.wifi(NetworkInfo.State.CONNECTING);
			// A pause and then a resume stand in for coming back from the Wi-Fi settings, and the
			// resume starts the wait.
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(connects ? 100 : 4800));
			assertEquals(View.VISIBLE, progress.getVisibility());
			if (connects) Support.wifi(NetworkInfo.State.CONNECTED);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(View.GONE, progress.getVisibility());
			assertEquals(connects, toggle.isChecked());
			assertEquals(connects, WifiFileTransferFTPMainActivity.server != null);
		}
	}

	@Test
	public void laterReturnsAfterWifiSettingsStartNoSecondServer() {
		open();
		answerWifiDialog(DialogInterface.BUTTON_POSITIVE);
		// Wi-Fi is already connected on return, so the resume starts the server without waiting.
		Support.wifi(NetworkInfo.State.CONNECTED);
		controller.pause().resume();
		FtpServer server = WifiFileTransferFTPMainActivity.server;
		assertTrue(toggle.isChecked());
		assertFalse(server.isStopped());
		// A second return must keep the same server and not start another one on the same port.
		controller.pause().resume();
		assertSame(server, WifiFileTransferFTPMainActivity.server);
	}

	@Test
	public void stopAfterStayAwakeTurnedOffReleasesNoOldWakeLock() {
		Support.wifi(NetworkInfo.State.CONNECTED);
		open();
		toggle.performClick();
		toggle.performClick();
		// The third click starts the server without a wake lock, and the fourth click stops it.
		// The test passes only if that stop touches no lock left from the first run.
		WifiFileTransferFTPMainActivity.stayAwake = false;
		toggle.performClick();
		toggle.performClick();
		assertNull(WifiFileTransferFTPMainActivity.server);
	}

	@Test
	public void busyPortLeavesToggleOffAndClosingReleasesWakeLock() throws IOException {
		Support.wifi(NetworkInfo.State.CONNECTED);
		open();
		// Holding the port makes the start fail. The toggle stays off and the wake lock is
		// dropped. Closing the socket when the try block ends frees the port for the next click.
		try (ServerSocket busy = new ServerSocket(WifiFileTransferFTPMainActivity.port)) {
			toggle.performClick();
		}
		assertFalse(toggle.isChecked());
		assertNull(WifiFileTransferFTPMainActivity.wakeLock);
		toggle.performClick();
		PowerManager.WakeLock lock = WifiFileTransferFTPMainActivity.wakeLock;
		assertTrue(lock.isHeld());
		// Destroying the activity while the server runs must release the lock.
		controller.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}
}
