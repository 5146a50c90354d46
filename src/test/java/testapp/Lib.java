package testapp;

/** The library jar's class. */
public class Lib {
	public static String name() {
		return "library";
	}
}
