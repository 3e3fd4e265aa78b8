/*
 * Robolectric tests that drive FileChooser. One test opens it from the settings dialog and browses
 * into folders until a choice reaches the settings. Another fills one tab per storage root, and a
 * third cancels and opens settings from the menu. Each test stores the chooser it builds in the
 * chooser field, which rows and tap then read. Support.reset runs first so static roots and the
 * default tab left by an earlier test cannot leak in.
 */
package rainbow.wifi.filetransfer.ftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FileChooser chooser;

	@Before
	public void setUp() throws Exception {
		// The app keeps its storage roots, shared folder and port in statics, which survive from
		// one test to the next in the same JVM.
		Support.reset();
	}

	/**
	 * Every file written here holds ten zero bytes, which is why rows built from it show "10
	 * Byte".
	 */
	static File folder(File parent, String name, String... files) throws IOException {
		File dir = new File(parent, name);
		dir.mkdirs();
		for (String file : files)
			Files.write(new File(dir, file).toPath(), new byte[10]);
		return dir;
	}

	/** Each row as shown: "icon name data". */
	List<String> rows() {
		ListView list = chooser.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// The shadow remembers which resource id built the drawable, and the entry name turns
			// that id back into the text "directory_icon" or "file_icon" for the row string.
			int icon = shadowOf(((ImageView) row.findViewById(R.id.itemIcon)).getDrawable()).getCreatedFromResId();
			rows.add(chooser.getResources().getResourceEntryName(icon) + " "
					+ ((TextView) row.findViewById(R.id.itemName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.itemData)).getText());
		}
		return rows;
	}

	void tap(int position) {
		// No row view is passed, and the position doubles as the row id.
		chooser.getListView().performItemClick(null, position, position);
	}

	@Test
	public void browsesStorageAndChoosesFolderForSettings() throws IOException {
		// The assert that follows relies on this call setting the virtual SD card to Robolectric's
		// external storage directory.
		StorageDetect.storageDetect();
		File root = Environment.getExternalStorageDirectory();
		assertEquals(root, WifiFileTransferFTPMainActivity.virtualSdCard);
		File music = folder(root, "music", "b.mp3", "a.mp3");
		folder(root, "Books");
		File notes = new File(root, "notes.txt");
		// 2048 bytes are expected to show as "2.0 KB", so sizes divide by 1024 and keep one
		// decimal.
		Files.write(notes.toPath(), new byte[2048]);
		Files.write(new File(root, "Keys.x").toPath(), new byte[10]);

		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		settings.findPreference("sharedFolder").getOnPreferenceClickListener().onPreferenceClick(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The last entry of the shared-folder dialog opens the chooser, and the other entries name
		// fixed roots.
		shadowOf(dialog).clickOnItem(dialog.getListView().getAdapter().getCount() - 1);
		// The request is kept so the chooser can be built from its intent and its result can be
		// handed back to the settings under the same request.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();

		// Folders come before files, and each group sorts without case: Books before music, Keys.x
		// before notes.txt. An empty folder reads "0 item" in the singular, while two files read
		// "2 items".
		assertEquals(List.of("directory_icon Books 0 item", "directory_icon music 2 items",
				"encrypted_file_icon Keys.x 10 Byte", "file_icon notes.txt 2.0 KB"), rows());
		// Index 3 is notes.txt, whose date is its last-modified time in the default date-time
		// format.
		View row = chooser.getListView().getAdapter().getView(3, null, chooser.getListView());
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(notes.lastModified())),
				((TextView) row.findViewById(R.id.itemDate)).getText().toString());
		// Entering music puts a ".." parent row first. a.mp3 then comes before b.mp3 even though
		// b.mp3 was written first.
		tap(1);
		assertEquals(List.of("directory_up .. Parent folder", "file_icon a.mp3 10 Byte", "file_icon b.mp3 10 Byte"), rows());
		// Tapping ".." returns to the root listing.
		tap(0);
		assertEquals("directory_icon Books 0 item", rows().get(0));
		// Going back into music makes it the current folder when Choose is pressed.
		tap(1);
		chooser.findViewById(R.id.buttonChoose).performClick();
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass results between activities, so the chooser's result code and
		// intent are delivered to the settings by hand.
		shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(music.getPath(), WifiFileTransferFTPMainActivity.sharedFolder);
		assertEquals(music.getPath(), settings.findPreference("sharedFolder").getSummary());
	}

	@Test
	public void tabPerStorageAndTabSwitchRefillsList() throws IOException {
		// Two storage roots are set, so the chooser shows two tabs.
		WifiFileTransferFTPMainActivity.virtualSdCard = folder(tmp.getRoot(), "sdcard0", "card.txt");
		WifiFileTransferFTPMainActivity.USBDrive = folder(tmp.getRoot(), "usbdisk", "stick.txt");
		chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
		ActionBar bar = chooser.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		// A size is digits and dots followed by one of four units. The first tab must read the
		// folder name, a line break, and two such sizes joined by a slash.
		String size = "[0-9.]+ (Byte|KB|MB|GB)";
		assertTrue(bar.getTabAt(0).getText().toString().matches("sdcard0\n" + size + "/" + size));
		assertTrue(bar.getTabAt(1).getText().toString().startsWith("usbdisk\n"));
		assertEquals(List.of("file_icon card.txt 10 Byte"), rows());
		// Choosing the USB tab refills the list from that drive's folder.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(List.of("file_icon stick.txt 10 Byte"), rows());
	}

	@Test
	public void cancelReturnsNoFolderAndMenuOpensSettings() throws IOException {
		// The root is an empty temporary folder, so the list has no rows.
		WifiFileTransferFTPMainActivity.virtualSdCard = tmp.getRoot();
		chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
		RoboMenu menu = new RoboMenu(chooser);
		// The options menu is built by hand into a RoboMenu so that its settings item can be
		// selected.
		chooser.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		chooser.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_settings));
		assertEquals(UserSettingActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		chooser.findViewById(R.id.buttonCancel).performClick();
		assertTrue(chooser.isFinishing());
		// Cancel finishes with RESULT_CANCELED and no result intent, which leaves the shared
		// folder unchanged.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertNull(shadowOf(chooser).getResultIntent());
	}
}
