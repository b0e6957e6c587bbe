// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
// An FREObject here keeps its Java value.
package com.adobe.fre;

public class FREObject {

	protected Object value;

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

	/**
	 * setProperty does nothing in this stub, while the AIR runtime sets the named ActionScript
	 * property.
	 */
	public void setProperty(String name, FREObject property) {
	}
}
