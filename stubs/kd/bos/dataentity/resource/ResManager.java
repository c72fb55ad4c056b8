/* Stand-in for the host platform's resource strings: the given text, formatted with any args. */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String id, String system, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
