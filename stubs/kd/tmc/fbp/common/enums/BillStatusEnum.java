/* Stand-in for the treasury platform's enum of the same name. */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
	SAVE("A"), SUBMIT("B"), AUDIT("C");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
