/*
 * Robolectric tests that change preferences on a live settings screen and check three things: the
 * main activity's statics, the stored values and the summaries. They also check the server that
 * the main toggle starts next. setUp runs reset first, then fakes connected Wi-Fi so the toggle
 * starts the server without a dialog. It then builds both activities, so edits made here reach the
 * same statics the main activity reads.
 */
package rainbow.wifi.filetransfer.ftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	WifiFileTransferFTPMainActivity main;
	UserSettingActivity settings;

	@Before
	public void setUp() throws Exception {
		Support.reset();
		Support.wifi(NetworkInfo.State.CONNECTED);
		main = Robolectric.buildActivity(WifiFileTransferFTPMainActivity.class).setup().get();
		settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
	}

	/**
	 * The value is set on the preference directly, without opening its edit dialog.
	 */
	void edit(String key, String value) {
		((EditTextPreference) settings.findPreference(key)).setText(value);
	}

	void check(String key, boolean checked) {
		((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
	}

	String saved(String key) {
		// The value is read back as stored, and null means it was never saved.
		return PreferenceManager.getDefaultSharedPreferences(settings).getString(key, null);
	}

	void startServer() {
		main.findViewById(R.id.toggleButtonStartStopServer).performClick();
	}

	@Test
	public void loginPortAndIdleTimeoutReachTheNextServer() throws IOException {
		// A port no one holds, so the next server can bind it.
		int port = Support.freePort();
		edit("port", String.valueOf(port));
		assertEquals(String.valueOf(port), settings.findPreference("port").getSummary());
		// An entry of 5 shows up later as 300 on the listener, so the value is taken as minutes
		// and converted to seconds.
		edit("idleTimeout", "5");
		PreferenceCategory login = (PreferenceCategory) settings.findPreference("user_category");
		// While anonymous login is checked, the login category is empty. Unchecking it adds the
		// user and password entries.
		assertEquals(0, login.getPreferenceCount());
		check("anonymous", false);
		assertEquals(2, login.getPreferenceCount());
		edit("user", "bob");
		edit("password", "secret");
		assertEquals("bob", settings.findPreference("user").getSummary());

		startServer();
		assertEquals(port, WifiFileTransferFTPMainActivity.port);
		assertEquals(300, ((DefaultFtpServer) WifiFileTransferFTPMainActivity.server).getListener("default").getIdleTimeout());
		// Once anonymous login is off, both the anonymous login and a wrong password make
		// Support.login return null.
		assertNull(Support.login("anonymous", "guest@example.org"));
		assertNull(Support.login("bob", "wrong"));
		Support.login("bob", "secret").disconnect();
	}

	@Test
	public void portBelow1024OrNotANumberPutsPreviousBack() {
		// The starting port is the free port reset picked.
		int before = WifiFileTransferFTPMainActivity.port;
		// 1023 is below the allowed range and "ftp" is not a number. Each one shows an attention
		// dialog and puts the previous port back in the static, the stored value and the summary.
		for (String refused : new String[] {"1023", "ftp"}) {
			edit("port", refused);
			AlertDialog attention = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(attention.isShowing());
			assertEquals(settings.getText(R.string.attention), shadowOf(attention).getTitle());
			attention.dismiss();
			assertEquals(before, WifiFileTransferFTPMainActivity.port);
			assertEquals(String.valueOf(before), saved("port"));
			assertEquals(String.valueOf(before), settings.findPreference("port").getSummary());
		}
		// 1024 is the lowest port accepted.
		edit("port", "1024");
		assertEquals(1024, WifiFileTransferFTPMainActivity.port);
		assertEquals("1024", settings.findPreference("port").getSummary());
	}

	@Test
	public void idleTimeoutNotANumberPutsPreviousBack() {
		// No dialog is checked here. The refused text falls back to 60, the value reset set.
		edit("idleTimeout", "an hour");
		assertEquals(60, WifiFileTransferFTPMainActivity.idleTimeout);
		assertEquals("60", saved("idleTimeout"));
		assertEquals("60", settings.findPreference("idleTimeout").getSummary());
	}

	@Test
	public void readOnlyRefusesUploadsAndStayAwakeOffTakesNoWakeLock() throws IOException {
		WifiFileTransferFTPMainActivity.sharedFolder = tmp.getRoot().getPath();
		check("readOnly", true);
		// With stayAwake off, starting the server takes no wake lock at all.
		check("stayAwake", false);
		startServer();
		assertNull(WifiFileTransferFTPMainActivity.wakeLock);
		FTPClient ftp = Support.login("anonymous", "guest@example.org");
		// In read-only mode the upload is refused and no file is created in the shared folder.
		assertFalse(ftp.storeFile("up.txt", new ByteArrayInputStream("x".getBytes())));
		assertFalse(new File(tmp.getRoot(), "up.txt").exists());
		ftp.disconnect();
	}

	@Test
	public void sharedFolderPickedFromDialog() {
		WifiFileTransferFTPMainActivity.USBDrive = tmp.getRoot();
		Preference folder = settings.findPreference("sharedFolder");
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// The four entries are "/", the virtual SD card, the USB drive and the choose-folder
		// entry. Clicking index 2 picks the USB drive, which here is the temporary root.
		assertEquals(4, items.getCount());
		assertEquals("/", items.getItem(0));
		assertEquals(WifiFileTransferFTPMainActivity.virtualSdCard.getPath(), items.getItem(1));
		assertEquals(settings.getText(R.string.choose_folder), items.getItem(3));
		shadowOf(dialog).clickOnItem(2);
		assertEquals(tmp.getRoot().getPath(), WifiFileTransferFTPMainActivity.sharedFolder);
		assertEquals(tmp.getRoot().getPath(), saved("sharedFolder"));
		assertEquals(tmp.getRoot().getPath(), folder.getSummary());
	}
}
