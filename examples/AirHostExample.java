/*
 * Plays the AIR runtime's role in a Robolectric test. It reads the initializer class name from
 * extension.xml, creates that class by reflection, makes a context and hands it a resumed
 * activity. It then calls the extension's functions by name through the context's function map and
 * prints each result. Status events the extension dispatches collect in the context's events list,
 * which printEvents drains after pumping the main looper. The order matters: the activity is set
 * before any function runs, the async load is awaited before getLoadedFile, and the alert is
 * clicked before its event is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

/**
 * Does the AIR runtime's part: creates the initializer that extension.xml names, creates the
 * context, hands it the activity and calls the extension's functions by name.
 * Run with: mvn -B -q test -Dtest=AirHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

	/**
	 * Set once in run and read by call and printEvents; it stays null until run creates it.
	 */
	private FREContext context;

	private FREObject call(String name, FREObject... args) {
		FREObject result = context.getFunctions().get(name).call(context, args);
		// Byte arrays are printed through text as their length and content. A null result prints
		// as null instead of being dereferenced.
		System.out.println(name + " -> " + (result instanceof FREByteArray ? text(result) : result == null ? null : result.getAsString()));
		return result;
	}

	private static String text(FREObject bytes) {
		((FREByteArray) bytes).acquire();
		// getBytes is only usable between acquire and release, so the copy into data happens
		// before release.
		ByteBuffer buffer = ((FREByteArray) bytes).getBytes();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		((FREByteArray) bytes).release();
		// trim drops surrounding whitespace such as a trailing newline. For example, "Hello from
		// the assets\n" prints as "22 bytes: Hello from the assets".
		return data.length + " bytes: " + new String(data).trim();
	}

	private void printEvents() throws Exception {
		// Waits up to 500 rounds of 10 ms (about 5 s) for a first event. Each round idles the main
		// looper so posted callbacks run, and the sleep lets work on other threads progress. It
		// stops as soon as one event is present, so a later event can be missed.
		for (int i = 0; i < 500 && context.events.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (String[] event : context.events) {
			System.out.println("status event: " + event[0] + " " + event[1]);
		}
		// Cleared so the next printEvents shows only newer events.
		context.events.clear();
	}

	@Test
	public void run() throws Exception {
		// Takes the first initializer element of extension.xml in the working directory. A missing
		// file or element throws and ends the run.
		String initializer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("extension.xml"))
				.getElementsByTagName("initializer").item(0).getTextContent().trim();
		System.out.println("initializer: " + initializer);
		// newInstance needs a public no-argument constructor, which Initializer has implicitly.
		FREExtension extension = (FREExtension) Class.forName(initializer).newInstance();
		extension.initialize();
		context = extension.createContext("");
		// Robolectric's setup drives the activity through create, start and resume before the
		// context gets it.
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

		call("init");
		call("getUDID");
		call("getDeviceModel");
		call("getPreferredLanguage");
		call("loadFileSync", FREObject.newObject("hello.txt"));
		call("loadFileAsync", FREObject.newObject("hello.txt"));
		// loadFileAsync reports through a status event, so the events are awaited before
		// getLoadedFile reads the bytes.
		printEvents();
		call("getLoadedFile", FREObject.newObject("hello.txt"), FREByteArray.newByteArray());
		// The fourth argument is an array of further button labels; with one label, Yes lands on
		// the positive button that is read below.
		call("showNativeAlert", FREObject.newObject("Quit?"), FREObject.newObject("Progress is saved"),
				FREObject.newObject("No"), new FREArray(FREObject.newObject("Yes")));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("alert shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + "; pressing "
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The click is what dispatches the status event printed next.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		printEvents();
	}
}
