/*
 * Drives the picture upload end to end under Robolectric. startPage launches PluginDetailsActivity
 * on PAGE. choose plays the page's upLoadPic call and picks a chooser item, and answer feeds each
 * started activity's result back through the shadow activity. await pumps the main looper while
 * the upload thread runs. The tests check which intent each step starts, which bytes reach the
 * local UploadServer, and which URL the WebView loads last. choose needs the activity and WebView
 * that startPage stores.
 */
package cn.net.melrevik.portal.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cn.net.melrevik.portal.mobile.activity.PluginDetailsActivity;
import stubs.UploadServer;

/**
 * The picture upload as the plugin page starts it: chooser, album or camera, crop, upload, and
 * the answer handed to the page's callback. The README's start command runs the first test.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginDetailsActivityTest {

	private static final String PAGE = "http://portal.test/plugin.html";

	/**
	 * Includes 0 and 0xff, so the byte-for-byte check after the upload catches any step that
	 * treats the file as text.
	 */
	private static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ShadowActivity activity;

	private WebView webView;

	@Before
	public void startPage() {
		// Storage is mounted at the start of every test; the camera test unmounts it later to
		// reach the thumbnail path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
		PluginDetailsActivity page = Robolectric.buildActivity(PluginDetailsActivity.class, start)
				.setup().get();
		activity = shadowOf(page);
		// The activity's content view is the WebView itself, so it is the first child of the
		// content frame.
		webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Proves that onCreate loaded the Intent's data URL.
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	/** Plays the page asking for a picture, then picks item which of the chooser. */
	private Intent choose(String uploadUrl, int which) {
		((PluginDetailsActivity) shadowOf(webView).getJavascriptInterface("portal"))
				.upLoadPic(1f, uploadUrl, "onPic");
		// upLoadPic only posts the chooser to the UI thread, so the looper must run before the
		// dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is the album and item 1 the camera, as the tests pick them.
		assertEquals("相册", shadowOf(chooser).getItems()[0]);
		shadowOf(chooser).clickOnItem(which);
		return started();
	}

	private Intent started() {
		// Takes the next activity started for result off the queue; null means nothing more was
		// started.
		ShadowActivity.IntentForResult next = activity.getNextStartedActivityForResult();
		return next == null ? null : next.intent;
	}

	/** Answers a started activity, and returns what the answer starts next. */
	private Intent answer(Intent request, int resultCode, Intent data) {
		// Delivers the result to the activity's onActivityResult under the request code that the
		// request was started with.
		activity.receiveResult(request, resultCode, data);
		return started();
	}

	/** Picks PICTURE from the album and plays the crop app, which writes it where it is asked. */
	private File uploadFromAlbum(String uploadUrl) throws Exception {
		Intent album = choose(uploadUrl, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		assertEquals("image/*", album.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The album result must lead to a crop of the Uri that was picked.
		Intent crop = answer(album, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// Stands in for the crop app by writing PICTURE to the file named in EXTRA_OUTPUT. A
		// successful crop result then starts no further activity and begins the upload.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(cropped.toPath(), PICTURE);
		assertNull(answer(crop, Activity.RESULT_OK, new Intent()));
		return cropped;
	}

	/** The upload runs on its own thread and answers through the main looper. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times 50 ms, about 10 seconds, and returns without failing; the
		// assertions that follow report a timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void albumPictureIsCroppedUploadedAndHandedToThePage() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = UploadServer.start(0, folder.getRoot());
		try {
			String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			File cropped = uploadFromAlbum(host + "upload");
			await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
			// The server answers host plus the stored file name, and the activity passes that
			// answer unchanged to onPic.
			assertEquals("javascript:onPic('" + host + cropped.getName() + "')",
					shadowOf(webView).getLastLoadedUrl());
			// The server folder holds exactly the bytes the crop step wrote.
			assertArrayEquals(PICTURE, Files.readAllBytes(new File(folder.getRoot(), cropped.getName()).toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cameraPictureIsCroppedAndACancelledStepStartsNothingMore() {
		Intent camera = choose("http://127.0.0.1/upload", 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Intent crop = answer(camera, Activity.RESULT_OK, null);
		// With no result data, the crop source is the file the camera was told to write.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());

		// A cancelled camera result starts no crop.
		assertNull(answer(choose("http://127.0.0.1/upload", 1), Activity.RESULT_CANCELED, null));

		// Without storage the camera gets no output file and returns only a thumbnail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		camera = choose("http://127.0.0.1/upload", 1);
		assertNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		crop = answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		// The thumbnail is first saved to a file, so the crop receives a non-empty file Uri.
		assertTrue(new File(crop.getData().getPath()).length() > 0);
	}

	@Test
	public void failedUploadShowsFailureAndCallsNoCallback() throws Exception {
		// Opening and then closing a server socket leaves a local port with no listener, so the
		// upload's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		uploadFromAlbum("http://127.0.0.1:" + closed.getLocalPort() + "/upload");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		// The page URL is still the last one loaded, so no javascript: callback ran.
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}
}
