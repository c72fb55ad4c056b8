/* Stand-in for the treasury platform's enum of the same name. */
package kd.tmc.fbp.common.enums;

public enum ShareTypeEnum {
	NOTSHARE("notshare");

	private final String value;

	ShareTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
