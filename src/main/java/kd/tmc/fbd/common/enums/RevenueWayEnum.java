/*
 * Revenue-way codes; with norevenue, RevenuePlanCalHelper builds no plan and sets zero expected
 * revenue.
 */
package kd.tmc.fbd.common.enums;

/**
 * 收益方式
 */
public enum RevenueWayEnum {
	STAGE("stage"), NOREVENUE("norevenue");

	private final String value;

	RevenueWayEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
