/*
 * Holds the library's version string built from fixed parts.
 */
package co.kr.veldazo.android.epayment.serial;

class VersionInfo {
	private static final String VERSION_DOT = ".";
	private static final String VERSION_PREFIX = "BBEPAY-";
	private static final String VERSION_PLATFORM = "B";
	private static final String VERSION_MAJOR = "1";
	private static final String VERSION_MINOR = "3";
	private static final String VERSION_REVISION = "4";
	private static final String VERSION_BUILD = "1";
    private static final String VERSION_CHECK = "1701016_ICC_L1_2nd";
	
	public static final String LIB_VERSION = VERSION_PREFIX + 
						   					 VERSION_PLATFORM +
						   					 VERSION_MAJOR + VERSION_DOT +
						   					 VERSION_MINOR + VERSION_DOT +
						   					 VERSION_REVISION + VERSION_DOT +
						   					 VERSION_BUILD;
}
