/*
 * Drives the screenshots grid page under Robolectric. image writes real PNG files, with chosen
 * pixel sizes and modification times, into the folder ConfigUtils.getSaveFolder gives for the
 * current preferences. openPage reaches the page through the start page's menu and waits until the
 * fragment holds the expected number of paths. tap and actionMode then act on the grid and its
 * selection mode. The tests check newest-first order, reload throttling on resume, the viewer
 * intent, selection titles, delete after confirmation, save-as through a document picker, the
 * folder scan, thumbnail ratios and size text.
 */
package ibnn.tools.screenshots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsPageTest {
	ActivityController<viewStart2> page;
	ScreenshotsFragment fragment;
	
	/**
	 * JUnit runs this after every test, including failed ones, so the shared image loader is
	 * always released before the next test.
	 */
	@After
	public void tearDown() {
		TestSupport.releaseImageLoader();
	}
	
	/**
	 * Writes a blank w by h PNG into the save folder and stamps its modification time, which
	 * decides its place in the page's list. mkdirs covers a first run where the folder does not
	 * exist yet.
	 */
	static File image(String name, int w, int h, long modified) throws Exception {
		File folder = new File(ConfigUtils.getSaveFolder(RuntimeEnvironment.getApplication(), new PreferenceStore(RuntimeEnvironment.getApplication())));
		folder.mkdirs();
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The grid sorts by this time: a file stamped 3000000 lists before one stamped 1000000.
		file.setLastModified(modified);
		return file;
	}
	
	/** The start page's Screenshots item, then the page it starts, loaded with count images. */
	void openPage(int count) {
		viewStart1 start = TestSupport.startApp(1);
		shadowOf(start).clickMenuItem(2);
		// The activity is built from the intent the start page actually fired, so it sees the same
		// extras a real launch would.
		page = Robolectric.buildActivity(viewStart2.class, shadowOf(start).getNextStartedActivity()).setup();
		fragment = (ScreenshotsFragment) page.get().getFragmentManager().findFragmentByTag("screenshots");
		// The load completes after setup returns, so this polls for up to 3000 ms until the path
		// list reaches count, and fails here if it never does.
		assertTrue(TestSupport.idleUntil(() -> fragment.imagePaths.size() == count, 3000));
		// Robolectric does not lay out the grid by itself; without this, getChildAt returns no
		// cells for tap and the selection checks.
		shadowOf(fragment.gridView).populateItems();
	}
	
	/**
	 * fragment.actionMode is the support-library wrapper, and its private field "mode" holds the
	 * framework ActionMode whose title and menu the tests read. If the support library renames
	 * that field, this reflection fails.
	 */
	ActionMode actionMode() throws Exception {
		Field field = android.support.v7.view.ActionMode.class.getDeclaredField("mode");
		field.setAccessible(true);
		return (ActionMode) field.get(fragment.actionMode);
	}
	
	/**
	 * Passes position as both the position and the id. This assumes every cell is laid out, so
	 * that child index equals adapter position.
	 */
	void tap(int position) {
		GridView grid = fragment.gridView;
		grid.performItemClick(grid.getChildAt(position), position, position);
	}
	
	@Test
	public void gridListsNewestFirstReloadsOnResumeAndShowsEmptyView() throws Exception {
		// With no images, the empty view is shown and menu item 51 is absent. Both are checked
		// again after files appear.
		openPage(0);
		viewStart2 activity = page.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_grid_view).getVisibility());
		assertNull(shadowOf(activity).getOptionsMenu().findItem(51));
		assertNotNull(activity.findViewById(R.id.adsss));
		File older = image("older.png", 100, 200, 1000000);
		File newer = image("newer.png", 100, 200, 3000000);
		// Loaded under 4 s ago: no reload.
		page.pause().resume();
		// Within 300 ms of the first load, the resume must not reload, so the two new files stay
		// unlisted.
		assertFalse(TestSupport.idleUntil(() -> fragment.imagePaths.size() == 2, 300));
		// Moving the last load time back 5000 ms puts it outside the 4 s window, so the next
		// resume reloads.
		fragment.lastLoadTime -= 5000;
		page.pause().resume();
		assertTrue(TestSupport.idleUntil(() -> fragment.imagePaths.size() == 2, 3000));
		assertEquals(Arrays.asList(newer.getPath(), older.getPath()), fragment.imagePaths);
		assertEquals(View.GONE, activity.findViewById(R.id.empty_grid_view).getVisibility());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(51));
		// Portrait images: cells narrower than high, within the 115 dp thumbnail.
		assertTrue(fragment.thumbWidth > 0 && fragment.thumbWidth < fragment.thumbHeight);
		assertTrue(fragment.thumbHeight <= DeviceUtils.dpToPx(activity, 115));
		GridView grid = fragment.gridView;
		shadowOf(grid).populateItems();
		// Cell 1 shows its spinner while its thumbnail loads. The spinner must turn GONE and the
		// image must gain a drawable within 3 s.
		View progress = grid.getChildAt(1).findViewById(R.id.loading);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE, 3000));
		assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.image)).getDrawable());
	}
	
	@Test
	public void tapOpensViewerOnThatScreenshot() throws Exception {
		// The two files differ in size, so the viewer's bitmap shows which file opened. Position 1
		// is the older 100 by 200 file, because newer sorts first.
		File older = image("older.png", 100, 200, 1000000);
		File newer = image("newer.png", 120, 240, 3000000);
		openPage(2);
		tap(1);
		Intent intent = shadowOf(page.get()).getNextStartedActivity();
		// The viewer receives the whole ordered list and also the tapped path and index.
		assertEquals(Arrays.asList(newer.getPath(), older.getPath()), intent.getSerializableExtra("IMAGES"));
		assertEquals(older.getPath(), intent.getStringExtra("IMAGE_PATH"));
		assertEquals(1, intent.getIntExtra("IMAGE_POSITION", -1));
		viewScreenshotTaken viewer = Robolectric.buildActivity(viewScreenshotTaken.class, intent).setup().get();
		Bitmap shown = ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
		assertEquals(100, shown.getWidth());
		assertEquals(200, shown.getHeight());
	}
	
	@Test
	public void longPressSelectsWithCountAndSizeInTitle() throws Exception {
		File older = image("older.png", 100, 200, 1000000);
		File newer = image("newer.png", 100, 200, 3000000);
		openPage(2);
		GridView grid = fragment.gridView;
		// The long press on cell 0 must return false, leaving the click unconsumed. After it,
		// plain taps select cells.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
		tap(0);
		tap(1);
		assertTrue(grid.getChildAt(1).findViewById(R.id.imageselected).isActivated());
		// The title is the formatted total byte count of the selection, followed by the count in
		// brackets: here the two files' sizes summed, then " (2)".
		String title = SizeFormatter.format(older.length() + newer.length()) + " (2)";
		assertEquals(title, actionMode().getTitle().toString());
		actionMode().finish();
		TestSupport.idleUntil(() -> false, 0);
		// The cells are laid out again after the mode ends, because every cell must then show as
		// unselected.
		shadowOf(grid).populateItems();
		for (int i = 0; i < grid.getChildCount(); i++)
			assertFalse(grid.getChildAt(i).findViewById(R.id.imageselected).isActivated());
	}
	
	@Test
	public void deleteAsksThenDeletesOffUiThreadAndGridDropsThem() throws Exception {
		File older = image("older.png", 100, 200, 1000000);
		File middle = image("middle.png", 100, 200, 2000000);
		File newer = image("newer.png", 100, 200, 3000000);
		openPage(3);
		// Menu item 51 opens selection mode without a long press, so the next taps select
		// positions 0 and 2, the newest and oldest files.
		shadowOf(page.get()).clickMenuItem(51);
		tap(0);
		tap(2);
		// Action 3 is delete. It must first show a confirmation dialog carrying a don't-show-again
		// box.
		assertTrue(actionMode().getMenu().performIdentifierAction(3, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox box = fragment.dialogs.dontShowAgain;
		assertTrue(box.isShown());
		box.setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion completes after the click returns. Only the middle file may remain, both files
		// must be gone from disk, and their paths must be handed to the media scanner.
		assertTrue(TestSupport.idleUntil(() -> fragment.imagePaths.size() == 1, 3000));
		assertEquals(Arrays.asList(middle.getPath()), fragment.imagePaths);
		assertFalse(newer.exists() || older.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(newer.getPath(), older.getPath())));
		assertNull(fragment.actionMode);
		// Confirming with the box checked stores this flag as true.
		assertTrue(new PreferenceStore(page.get()).getBoolean("mssg_dodel3fe", false));
	}
	
	@Test
	public void saveAsCopiesFirstSelectedIntoChosenDocument() throws Exception {
		image("older.png", 100, 200, 1000000);
		File newer = image("newer.png", 100, 200, 3000000);
		openPage(2);
		shadowOf(page.get()).clickMenuItem(51);
		tap(0);
		// With one cell selected, both delete (3) and "Save as" (4) are offered.
		assertNotNull(actionMode().getMenu().findItem(3));
		assertEquals("Save as", actionMode().getMenu().findItem(4).getTitle().toString());
		assertTrue(actionMode().getMenu().performIdentifierAction(4, 0));
		// Save as asks for a target through ACTION_CREATE_DOCUMENT with request code 42. The
		// returned file Uri must then receive a byte-for-byte copy of position 0, the newer file.
		IntentForResult request = shadowOf(page.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		assertEquals(42, request.requestCode);
		File target = File.createTempFile("saved", ".png");
		shadowOf(page.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(target.toPath()));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void scanOrdersNewestFirstAndSkipsOthersAndRatiosFollowShape() throws Exception {
		File folder = Files.createTempDirectory("scan").toFile();
		// A directory named like an image and a .txt file must both be skipped.
		new File(folder, "c.png").mkdir();
		Files.write(new File(folder, "notes.txt").toPath(), new byte[] { 1 });
		// Extension matching ignores case (a.PNG is kept) and accepts png, jpg and jpeg. The
		// stamps 1000000, 2000000 and 3000000 make d.jpeg newest, so the expected order is d, b,
		// a.
		File[] kept = { new File(folder, "a.PNG"), new File(folder, "b.jpg"), new File(folder, "d.jpeg") };
		for (int i = 0; i < kept.length; i++) {
			Files.write(kept[i].toPath(), new byte[] { 1 });
			kept[i].setLastModified(1000000L * (i + 1));
		}
		assertEquals(Arrays.asList(kept[2].getPath(), kept[1].getPath(), kept[0].getPath()), ThumbnailLoader.scan(folder.getPath()));
		// A folder that does not exist yields an empty list rather than an error.
		assertTrue(ThumbnailLoader.scan(folder.getPath() + "/missing").isEmpty());
		
		// Expected ratios for one image of each shape: portrait 100 by 200 gives {0.5, 0},
		// landscape 200 by 100 gives {0, 0.5}, and square 50 by 50 gives {0, 1}.
		assertArrayEquals(new float[] { 0.5f, 0 }, ratios(100, 200), 0.001f);
		assertArrayEquals(new float[] { 0, 0.5f }, ratios(200, 100), 0.001f);
		assertArrayEquals(new float[] { 0, 1 }, ratios(50, 50), 0.001f);
	}
	
	/**
	 * Runs a ThumbnailLoader over a folder holding one w by h PNG and returns the two ratios its
	 * listener reports. The latch is released in onLoadFinished, so the 3 s await bounds the load.
	 * Values written before countDown are visible once await returns.
	 */
	static float[] ratios(int w, int h) throws Exception {
		File folder = Files.createTempDirectory("ratio").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "s.png"))) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		float[] result = new float[2];
		CountDownLatch done = new CountDownLatch(1);
		new ThumbnailLoader(RuntimeEnvironment.getApplication(), folder.getPath(), new ThumbnailLoader.Listener() {
			public void onLoadStarted() {
			}
			
			public void onThumbnailsLoaded(ArrayList<String> paths, float widthRatio, float heightRatio) {
				result[0] = widthRatio;
				result[1] = heightRatio;
			}
			
			public void onLoadFinished() {
				done.countDown();
			}
		}).start();
		assertTrue(done.await(3, TimeUnit.SECONDS));
		return result;
	}
	
	@Test
	public void sizeTextSteps() {
		assertEquals("0 B", SizeFormatter.format(0));
		assertEquals("1023 B", SizeFormatter.format(1023));
		assertEquals("1 KB", SizeFormatter.format(1024));
		assertEquals("1.5 KB", SizeFormatter.format(1536));
		assertEquals("1 MB", SizeFormatter.format(1048575));
		assertEquals("2.25 MB", SizeFormatter.format(2359296));
		assertEquals("1 TB", SizeFormatter.format(1L << 40));
		assertEquals("1024 TB", SizeFormatter.format(1L << 50));
	}
}
