/*
 * Debt bill kinds a surety row can name; each value is also the entity used to load that bill.
 */
package kd.tmc.fbd.common.enums;

/**
 * 债务单据类型：值为债务单据的实体名
 */
public enum DebtBillTypeEnum {
	LC_LETTERCREDIT("lc_lettercredit"), CDM_PAYABLEBILL("cdm_payablebill"), GM_LETTEROFGUARANTEE("gm_letterofguarantee");

	private final String value;

	DebtBillTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
