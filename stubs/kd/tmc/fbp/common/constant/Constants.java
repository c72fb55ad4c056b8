/* Stand-in for the treasury platform's constants. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

	public static final BigDecimal ZERO = BigDecimal.ZERO;
}
