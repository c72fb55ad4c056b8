/* Stand-in for the treasury platform's string helper. */
package kd.tmc.fbp.common.util;

import java.util.Set;
import java.util.stream.Collectors;

public class StringUtils {

	public static String setToString(Set<?> values) {
		return values.stream().map(String::valueOf).collect(Collectors.joining(","));
	}
}
