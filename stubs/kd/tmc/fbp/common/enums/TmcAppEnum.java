/* Stand-in for the treasury platform's enum of the same name. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
	CFM("cfm");

	private final String value;

	TmcAppEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
