/*
 * Rebuilds a surety bill's expected-revenue plan from its stored state and saves it. The bill is
 * loaded by id, and SuretyIntCalcHelper prices interest on its surplus from the begin-interest
 * date to expiry. The revenue_entry rows are then replaced with that result, and prefutureamt is
 * set to its total.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金收益计划
 */
public class RevenuePlanCalHelper {

	/**
	 * 重算并保存保证金存入单的收益计划：有收益、有剩余金额且有到期日的，自起息日至到期日一行，预计收益为其利息；否则无计划，预计收益为零
	 */
	public static void calRevenuePlan(Long suretyBillId, String entity, Map<String, String> variables) {
		DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId, "fbd_suretybill");
		BigDecimal surplusAmount = suretyBill.getBigDecimal("surplusamount");
		IntBillInfo plan = null;
		if (!RevenueWayEnum.NOREVENUE.getValue().equals(suretyBill.getString("revenueway")) && EmptyUtil.isNoEmpty(surplusAmount)) {
			// calcInt gives null when there is no expiry date or when the begin date is not before
			// expiry, and that also ends with no plan.
			plan = SuretyIntCalcHelper.calcInt(suretyBill, surplusAmount, SuretyIntCalcHelper.getBeginIntDate(suretyBill), suretyBill.getDate("expiredate"));
		}
		DynamicObjectCollection revenueEntry = suretyBill.getDynamicObjectCollection("revenue_entry");
		// Cleared before the check below so that a bill that no longer earns keeps no stale rows.
		revenueEntry.clear();
		if (plan != null) {
			SuretyIntCalcHelper.addDetail(revenueEntry, plan.getDetails());
		}
		// A surplus of 1000 at 3.6 on a 360 basis over 364 days gives 36.40 here.
		suretyBill.set("prefutureamt", plan == null ? BigDecimal.ZERO : plan.getAmount());
		SaveServiceHelper.save(new DynamicObject[] {suretyBill});
	}
}
