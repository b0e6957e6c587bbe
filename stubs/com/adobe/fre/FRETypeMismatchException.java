// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
}
