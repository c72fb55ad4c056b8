/*
 * Checks a surety append bill before it is unaudited and adds a message for each of three
 * conditions. These are: downstream bills exist, the deposit bill has been withdrawn beyond what
 * this append allows, or interest on the deposit bill has already run to the append interest date.
 * The deposit bill is read again from the database, so its current business status, surplus amount
 * and last interest date are used. All three checks run for every bill, so one bill can collect
 * several messages.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金追加单反审核校验器
 *
 */
public class SuretyAppendUnAuditValidator extends AbstractTmcBizOppValidator {

	/**
	 * Adds the id, amount, date and deposit bill reference read in validate.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("billno");
		selector.add("appendamount");
		selector.add("suretybill");
		selector.add("appendintdate");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendDataEntity) throws KDBizException {
		for (ExtendedDataEntity extendedData : extendDataEntity) {
			DynamicObject suretyAppendBill = extendedData.getDataEntity();
			// 下游单据是否存在
			Map<String,HashSet<Long>> targetBills =	BFTrackerServiceHelper.findTargetBills(
					suretyAppendBill.getDataEntityType().getName(), new Long[]{suretyAppendBill.getLong("id")});
			// Any non-empty result from the tracker counts as having downstream bills; the loop
			// still goes on to the other checks.
			if( null != targetBills && targetBills.size() > 0) {
				String showMsg = ResManager.loadKDString("存在下游单据不能反审核。",
						"SuretyAppendUnAuditValidator_0", "tmc-fbd-business", new Object[0]);
				this.addErrorMessage(extendedData, showMsg);
			}
			// 保证金存入单据
			DynamicObject suretyBill = suretyAppendBill.getDynamicObject("suretybill");
			// Replaces the loaded reference with a fresh query, by the referenced id, of only the
			// fields needed below.
			suretyBill = QueryServiceHelper.queryOne(
					"fbd_suretybill",
					String.join(",", "bizstatus", "surplusamount", "billno", "endinstdate"),
					new QFilter[] {
							new QFilter("id", "=", suretyBill.getLong("id"))
					});
			// 存入单已全部存出，或部分存出且追加金额大于剩余金额时不能反审核
			BigDecimal appendAmount = suretyAppendBill.getBigDecimal("appendamount");
			// A fully withdrawn deposit always blocks; a partly withdrawn one blocks only when
			// this append adds more than is left, so an append of 50 against a surplus of 40 fails
			// and against a surplus of 50 passes.
			if( SuretyBizStatusEnum.SURETY_END.getValue().equals(suretyBill.getString("bizstatus"))
					|| (SuretyBizStatusEnum.SURETY_PART.getValue().equals(suretyBill.getString("bizstatus"))
					&& appendAmount.compareTo(
							suretyBill.getBigDecimal("surplusamount")) > 0)) {
				String showMsg = ResManager.loadKDString("保证金存入单据%s已存出不能反审核。",
						"SuretyAppendUnAuditValidator_1", "tmc-fbd-business", new Object[] {suretyBill.getString("billno")});
				this.addErrorMessage(extendedData, showMsg);
			}
			/*************判断保证金存入单是否已计息到追加计息日***********************/
			Date appendIntDate = suretyAppendBill.getDate("appendintdate");
			Date endInstDate = suretyBill.getDate("endinstdate");
			// Equal dates count as already accrued: an append interest date on or before
			// endinstdate blocks, and an empty endinstdate skips the check.
			if( EmptyUtil.isNoEmpty(endInstDate) && appendIntDate.compareTo(endInstDate) <= 0) {
				String showMsg = ResManager.loadKDString("保证金存入单据%s追加后已获取收益不能反审核。",
						"SuretyAppendUnAuditValidator_2", "tmc-fbd-business", new Object[] {suretyBill.getString("billno")});
				this.addErrorMessage(extendedData, showMsg);
			}
		}
	}
	
}
