/*
 * Creates the AIR context whose function table is Fabulous.getAPIMap(). The last context created
 * is kept in the public static context field, replacing any earlier one. initialize and both
 * dispose methods do nothing.
 */
package fabulous.ane;

import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

/**
 * The extension's initializer, the class the AIR runtime creates first (see extension.xml).
 */
public class Initializer implements FREExtension {

	public static FREContext context;

	@Override
	public FREContext createContext(String type) {
		context = new FREContext() {

			@Override
			public Map<String, FREFunction> getFunctions() {
				return Fabulous.getAPIMap();
			}

			@Override
			public void dispose() {
			}
		};
		return context;
	}

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
	}
}
