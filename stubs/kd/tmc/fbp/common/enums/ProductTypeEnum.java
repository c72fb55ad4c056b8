/*
 * Stand-in for the treasury platform's product types: an id (a number, as a string), the form id,
 * whose app is the part before its first "_", and the entity. Each debt bill type is one member,
 * beside two loan types of cfm and two of bdim.
 */
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
	LOANBILL_B_L("10", "cfm_loanbill_b_l", "cfm_loanbill"),
	LOANBILL_E_L("11", "cfm_loanbill_e_l", "cfm_loanbill"),
	LOANBILL_BOND("20", "bdim_loanbill_bond", "cfm_loanbill"),
	LOANBILL_NOTE("21", "bdim_loanbill_note", "cfm_loanbill"),
	LC_LETTERCREDIT("30", "lc_lettercredit", "lc_lettercredit"),
	CDM_PAYABLEBILL("40", "cdm_payablebill", "cdm_payablebill"),
	GM_LETTEROFGUARANTEE("50", "gm_letterofguarantee", "gm_letterofguarantee");

	private final String id;
	private final String formId;
	private final String entity;

	ProductTypeEnum(String id, String formId, String entity) {
		this.id = id;
		this.formId = formId;
		this.entity = entity;
	}

	public String getId() {
		return id;
	}

	public String getFormId() {
		return formId;
	}

	public String getEntity() {
		return entity;
	}

	public static ProductTypeEnum getEnumById(String id) {
		for (ProductTypeEnum type : values()) {
			if (type.id.equals(id)) {
				return type;
			}
		}
		return null;
	}

	public static ProductTypeEnum getEnumByFormId(String formId) {
		for (ProductTypeEnum type : values()) {
			if (type.formId.equals(formId)) {
				return type;
			}
		}
		return null;
	}
}
