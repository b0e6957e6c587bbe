// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
// The host builds one from its items.
package com.adobe.fre;

public class FREArray extends FREObject {

	private final FREObject[] items;

	public FREArray(FREObject... items) {
		this.items = items;
	}

	public long getLength() {
		return items.length;
	}

	public FREObject getObjectAt(long index) {
		return items[(int) index];
	}
}
