/*
 * Holds the single data-source code stored on revenue bills.
 */
package kd.tmc.fbd.common.enums;

/**
 * 收益单数据来源
 */
public enum IntDataSource {
	SETTLEINT("settleint");

	private final String value;

	IntDataSource(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
