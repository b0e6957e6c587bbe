/*
 * Checks that init followed by getUDID gives a non-empty id and that a second call returns the
 * same id. The functions are called straight from the map, and getUDID gets a null argument array,
 * which it must accept without failing.
 */
package fabulous.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

@RunWith(RobolectricTestRunner.class)
public class InitializerTest {

	@Test
	public void initThenGetUDIDGivesOneStableId() {
		FREContext context = new Initializer().createContext("");
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Map<String, FREFunction> functions = context.getFunctions();
		functions.get("init").call(context, new FREObject[0]);
		String first = functions.get("getUDID").call(context, null).getAsString();
		assertFalse(first.isEmpty());
		assertEquals(first, functions.get("getUDID").call(context, null).getAsString());
	}
}
