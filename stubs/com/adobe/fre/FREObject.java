// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
// An FREObject here keeps its Java value and its properties.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {

	protected Object value;
	private final Map<String, FREObject> properties = new HashMap<String, FREObject>();

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return of(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return of(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return of(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return of(value);
	}

	private static FREObject of(Object value) {
		FREObject object = new FREObject();
		object.value = value;
		return object;
	}

	public String getAsString() {
		return (String) value;
	}

	public int getAsInt() {
		return ((Number) value).intValue();
	}

	public double getAsDouble() {
		return ((Number) value).doubleValue();
	}

	public boolean getAsBool() {
		return (Boolean) value;
	}

	public void setProperty(String name, FREObject property) {
		properties.put(name, property);
	}
}
