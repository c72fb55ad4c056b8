/*
 * Revenue-type codes; releaserev marks revenue taken together with a release.
 */
package kd.tmc.fbd.common.enums;

/**
 * 收益类型
 */
public enum RevenueTypeEnum {
	REVENUE("revenue"), RELEASE_REV("releaserev");

	private final String value;

	RevenueTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
