/*
 * Writes surety movements through to debt bills and derives a status and a date from them.
 * getWriteBackDebit turns an append or release bill's debt rows into changed totalsuretymoney on
 * the letters of credit they name, and returns the changed bills without saving them.
 * getActDebtBizStatus maps a debt bill's closed state to a surety row status, and getEndIntDate
 * gives the day before a date.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 保证金单据与债务单据的回写
 */
public class SuretyBillHelper {

	/**
	 * 回写信用证的保证金额：追加审核增加追加金额，存出审核减少偿还债务行的保证金额，反审核相反
	 * @param type append 追加单，release 存出单
	 * @return 回写后的债务单据
	 */
	public static List<DynamicObject> getWriteBackDebit(String type, DynamicObject bill, boolean isAudit) {
		boolean isAppend = "append".equals(type);
		// Audit of an append and unaudit of a release add; the other two subtract. So append with
		// audit and release with unaudit give 1, while append with unaudit and release with audit
		// give -1.
		BigDecimal sign = isAppend == isAudit ? BigDecimal.ONE : BigDecimal.ONE.negate();
		// Keyed by debt bill id so that each bill loads once and several rows on it sum onto the
		// same object. computeIfAbsent stores nothing when the load gives null, so only bills that
		// were found are returned.
		Map<Long, DynamicObject> debtBills = new LinkedHashMap<>();
		for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
			// Append rows carry appendamt, release rows suretyamount.
			BigDecimal amount = entry.getBigDecimal(isAppend ? "appendamt" : "suretyamount");
			String debtType = entry.getString("debttype");
			// Only letter-of-credit rows count, release rows count only when repaydebt is set, and
			// rows without an amount are skipped.
			if (!DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(debtType) || (!isAppend && !entry.getBoolean("repaydebt")) || amount == null) {
				continue;
			}
			DynamicObject debtBill = debtBills.computeIfAbsent(entry.getLong("debtbillid"), id -> TmcDataServiceHelper.loadSingle(id, debtType));
			if (debtBill == null) {
				continue;
			}
			BigDecimal total = debtBill.getBigDecimal("totalsuretymoney");
			// A missing total counts as zero; releasing 300 against a total of 300 leaves 0.
			debtBill.set("totalsuretymoney", (total == null ? BigDecimal.ZERO : total).add(amount.multiply(sign)));
		}
		return new ArrayList<>(debtBills.values());
	}

	/**
	 * 债务单据已关闭则为已释放，否则为担保中
	 */
	public static String getActDebtBizStatus(DynamicObject debtBill, String debtType) {
		// Letters of guarantee and any other type read bizstatus, while letters of credit and
		// payable bills keep their state in their own columns.
		String column = "bizstatus";
		if (DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(debtType)) {
			column = "creditstatus";
		} else if (DebtBillTypeEnum.CDM_PAYABLEBILL.getValue().equals(debtType)) {
			column = "draftbillstatus";
		}
		// A missing debt bill counts as open and gives guaranting.
		boolean closed = debtBill != null && "closed".equals(debtBill.getString(column));
		return (closed ? SuretyStatusEnum.RELEASED : SuretyStatusEnum.GUARANTING).getValue();
	}

	/**
	 * 止息日：结息日的前一天
	 */
	public static Date getEndIntDate(DynamicObject productFactory, Date bizDate) {
		// bizDate must be non-null, because Calendar.setTime needs a date; the default zone
		// decides which day is subtracted from.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(bizDate);
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}
}
