/* Stand-in for the treasury platform's enum of the same name. */
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
	FIXED("fixed"), FLOAT("float");

	private final String value;

	InterestTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
