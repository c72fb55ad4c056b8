/*
 * Surety row statuses: guaranting while the debt bill is open, released once it is closed.
 */
package kd.tmc.fbd.common.enums;

/**
 * 债务担保状态
 */
public enum SuretyStatusEnum {
	GUARANTING("guaranting"), RELEASED("released");

	private final String value;

	SuretyStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
