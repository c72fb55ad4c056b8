/*
 * Stand-in for the treasury platform's credit limit service: returns credit by lowering the
 * realamt of the audited credit use rows ("cfm_credituse") of the debt bill.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class CreditLimitServiceHelper {

	public static void returnCreditLimit(DynamicObject bill, DynamicObject debtBill, boolean isUnAudit, BigDecimal amount,
			Long billId, boolean isAll, Date date) {
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("sourcebillno", "=", debtBill.getString("billno"));
		DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "realamt", filter.toArray());
		for (DynamicObject creditUse : creditUses) {
			creditUse.set("realamt", creditUse.getBigDecimal("realamt").subtract(amount));
		}
		SaveServiceHelper.save(creditUses);
	}
}
