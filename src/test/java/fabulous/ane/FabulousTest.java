/*
 * Tests the extension's functions the way the AIR runtime calls them. Each test gets a fresh
 * context from Initializer, bound to a resumed Robolectric activity and initialised with init, and
 * calls functions by name from its function map. Android state is arranged through Robolectric
 * shadows before a call and read back from them afterwards. ActionScript values go in and out as
 * FREObject, FREArray and FREByteArray. Asynchronous results arrive as status events in the
 * context's events list, which awaitEvent removes one at a time while pumping the main looper.
 */
package fabulous.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class FabulousTest {

	/**
	 * Same bytes as the hello.txt asset, as loadFileSyncReadsAnAsset checks: 21 characters plus
	 * the newline, 22 bytes.
	 */
	private static final byte[] HELLO = "Hello from the assets\n".getBytes();

	private Activity activity;
	private FREContext context;

	@Before
	public void startExtension() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A new Initializer per test; createContext also replaces the static Initializer.context.
		context = new Initializer().createContext("");
		context.setActivity(activity);
		// Every test starts from an initialised context, with init called only after setActivity.
		call("init");
	}

	private FREObject call(String name, FREObject... args) {
		return context.getFunctions().get(name).call(context, args);
	}

	private static FREObject string(String value) throws Exception {
		return FREObject.newObject(value);
	}

	/**
	 * Sets length first so the array has room, because acquire wraps the array as it is at that
	 * moment. put then copies data in while acquired. Resizing after acquire would leave the
	 * wrapped buffer at its old size.
	 */
	private static FREByteArray bytes(byte[] data) throws Exception {
		FREByteArray array = FREByteArray.newByteArray();
		array.setProperty("length", FREObject.newObject(data.length));
		array.acquire();
		array.getBytes().put(data);
		array.release();
		return array;
	}

	/**
	 * After acquire the buffer starts at position 0, so remaining() is the whole array.
	 */
	private static byte[] bytesOf(FREObject object) {
		((FREByteArray) object).acquire();
		ByteBuffer buffer = ((FREByteArray) object).getBytes();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		((FREByteArray) object).release();
		return data;
	}

	/** Runs the main looper until the context has an event, and returns it as {code, level}. */
	private String[] awaitEvent() throws Exception {
		// Up to 1000 rounds of 10 ms, about 10 s. If no event arrives, remove(0) throws and fails
		// the test. Only the first event is taken; later ones stay for the next call.
		for (int i = 0; i < 1000 && context.events.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return context.events.remove(0);
	}

	@Test
	public void deviceFunctionsReportTheBuildAndMemory() throws Exception {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 1");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3L << 30 is 3 × 2^30 = 3,221,225,472 bytes, beyond int range, hence the long shift.
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Sets the JVM-wide default locale; getPreferredLanguage is expected to give only the
		// language part, fr, of fr_CA.
		Locale.setDefault(new Locale("fr", "CA"));

		// The model string is expected as "android," then the manufacturer, a comma and the model.
		assertEquals("android,Acme,Phone 1", call("getDeviceModel").getAsString());
		assertEquals("Acme", call("getDeviceManufacturer").getAsString());
		assertEquals(Build.VERSION.SDK_INT, call("systemSdkVersion").getAsInt());
		// The memory comes back as a double and is compared as a long; 3,221,225,472 is exact in a
		// double.
		assertEquals(3L << 30, (long) call("getDeviceMemory").getAsDouble());
		assertEquals("fr", call("getPreferredLanguage").getAsString());
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), call("getAppExternalStorageDir").getAsString());
	}

	@Test
	public void getStoreTypeTellsAmazonFromOtherInstallers() {
		// With no installer set, the default GooglePlay is expected; only the installer name set
		// on the next line gives AmazonStore.
		assertEquals("GooglePlay", call("getStoreType").getAsString());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
		assertEquals("AmazonStore", call("getStoreType").getAsString());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		assertEquals("GooglePlay", call("getStoreType").getAsString());
	}

	@Test
	public void appKeyHashIsBase64OfTheSignaturesSha1() throws Exception {
		byte[] certificate = { 1, 2, 3, 4 };
		// Replaces the package's signatures with one built from four known bytes, so the expected
		// hash can be computed here.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };
		// SHA-1 of the raw certificate bytes is 20 bytes, which Base64 encodes to 28 characters.
		// The function's string also ends in a newline that this encoder does not add, hence the
		// appended "\n".
		String expected = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
		assertEquals(expected + "\n", call("appKeyHash").getAsString());
	}

	@Test
	public void getUserEmailGivesTheFirstEmailShapedAccount() {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
		// With no accounts, or none whose name is shaped like an e-mail address, the result is the
		// empty string rather than null.
		assertEquals("", call("getUserEmail").getAsString());
		accounts.addAccount(new Account("player one", "com.example"));
		assertEquals("", call("getUserEmail").getAsString());
		accounts.addAccount(new Account("player@example.com", "com.example"));
		assertEquals("player@example.com", call("getUserEmail").getAsString());
	}

	@Test
	public void vibrateRunsTheVibratorFor400Milliseconds() {
		call("vibrate");
		assertEquals(400, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/**
	 * Expects the next started activity to be a chooser with the given title wrapping an
	 * ACTION_SEND intent. Its EXTRA_STREAM URI must point to path under the external cache
	 * directory, and that file must hold attachment. Returns the inner intent for the caller's own
	 * checks.
	 */
	private Intent chosenIntent(String chooserTitle, byte[] attachment, String path) throws Exception {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent chosen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		Uri stream = chosen.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(new File(activity.getExternalCacheDir(), path).getAbsolutePath(), stream.getPath());
		// Reads the file back from disk, so the function must have written it before starting the
		// chooser.
		assertArrayEquals(attachment, Files.readAllBytes(new File(stream.getPath()).toPath()));
		return chosen;
	}

	@Test
	public void shareOffersTheTextAndTheSavedFile() throws Exception {
		// Arguments in order are subject, text, file path under the external cache directory, MIME
		// type and file bytes. The path includes the shots folder, which has to exist for the
		// read-back to pass.
		call("share", string("Look"), string("My score"), string("shots/score.png"), string("image/png"), bytes(HELLO));
		Intent chosen = chosenIntent("Share via", HELLO, "shots/score.png");
		assertEquals("image/png", chosen.getType());
		assertEquals("Look", chosen.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My score", chosen.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sendMailAddressesTheMailAndAttachesTheFile() throws Exception {
		// Arguments in order are subject, body, recipient, attachment bytes, MIME type and file
		// name. The single recipient comes back as a one-element EXTRA_EMAIL array.
		FREObject sent = call("sendMail", string("Hi"), string("Body"), string("friend@example.com"), bytes(HELLO),
				string("text/plain"), string("note.txt"));
		assertTrue(sent.getAsBool());
		Intent chosen = chosenIntent("Send mail", HELLO, "note.txt");
		assertEquals("text/plain", chosen.getType());
		assertArrayEquals(new String[] { "friend@example.com" }, chosen.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", chosen.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", chosen.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showNativeAlertSendsTheIndexOfThePressedButton() throws Exception {
		// Arguments are title, message, the negative button's label and an FREArray of further
		// labels. The first further label goes on the positive button and the second on the
		// neutral one, as checked below.
		call("showNativeAlert", string("Quit?"), string("Progress is saved"), string("No"),
				new FREArray(string("Yes"), string("Later")));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		assertEquals("Progress is saved", shadowOf(dialog).getMessage());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The event code is nativeAlertButtonClicked and its level is the pressed button's index
		// as text; the neutral button gives "2".
		assertArrayEquals(new String[] { "nativeAlertButtonClicked", "2" }, awaitEvent());
	}

	@Test
	public void loadFileSyncReadsAnAsset() throws Exception {
		assertArrayEquals(HELLO, bytesOf(call("loadFileSync", string("hello.txt"))));
	}

	/**
	 * One full async round. The completion event's level is the url exactly as passed in.
	 * getLoadedFile then returns the bytes until disposeLoadedFile, after which it returns null. A
	 * fresh empty FREByteArray is passed each time.
	 */
	private void assertLoadsAsync(String url, byte[] expected) throws Exception {
		call("loadFileAsync", string(url));
		assertArrayEquals(new String[] { "loadFileCompleted", url }, awaitEvent());
		assertArrayEquals(expected, bytesOf(call("getLoadedFile", string(url), FREByteArray.newByteArray())));
		call("disposeLoadedFile", string(url));
		assertNull(call("getLoadedFile", string(url), FREByteArray.newByteArray()));
	}

	@Test
	public void loadFileAsyncReadsAssetsFilesAndHttpUrls() throws Exception {
		assertLoadsAsync("hello.txt", HELLO);

		File file = new File(activity.getFilesDir(), "saved.bin");
		Files.write(file.toPath(), new byte[] { 7, 8, 9 });
		assertLoadsAsync("file://" + file.getAbsolutePath(), new byte[] { 7, 8, 9 });

		// Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/level.json", exchange -> {
			// Declares HELLO.length (22) as the content length, writes the body and closes the
			// exchange so the response completes.
			exchange.sendResponseHeaders(200, HELLO.length);
			exchange.getResponseBody().write(HELLO);
			exchange.close();
		});
		server.start();
		try {
			assertLoadsAsync("http://127.0.0.1:" + server.getAddress().getPort() + "/level.json", HELLO);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Expects a loadFileError event whose level is JSON holding the url and a non-empty message,
	 * and nothing kept for that url.
	 */
	private void assertLoadError(String url) throws Exception {
		call("loadFileAsync", string(url));
		String[] event = awaitEvent();
		assertEquals("loadFileError", event[0]);
		JSONObject error = new JSONObject(event[1]);
		assertEquals(url, error.getString("url"));
		assertTrue(error.getString("message").length() > 0);
		assertNull(call("getLoadedFile", string(url), FREByteArray.newByteArray()));
	}

	@Test
	public void loadFileAsyncSendsAnErrorForAMissingAssetOrAClosedPort() throws Exception {
		assertLoadError("missing.txt");
		int port;
		// Binds a free port and closes the socket at once, leaving a local port with nothing
		// listening, so the connection below is expected to fail.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		assertLoadError("http://127.0.0.1:" + port + "/nothing");
	}
}
