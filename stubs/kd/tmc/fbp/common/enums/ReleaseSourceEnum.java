/* Stand-in for the treasury platform's enum of the same name. */
package kd.tmc.fbp.common.enums;

public enum ReleaseSourceEnum {
	SURETY("surety"), REPAYALL("repayall");

	private final String value;

	ReleaseSourceEnum(String value) {
		this.value = value;
	}

	public static boolean isSurety(String value) {
		return SURETY.value.equals(value);
	}

	public static boolean isRepayAll(String value) {
		return REPAYALL.value.equals(value);
	}
}
