/*
 * Prices the interest a release bill earns. It loads the surety bill the release points at and
 * runs the shared interest calculation on the release amount, from the surety bill's
 * begin-interest date to the release date.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * 保证金存出收益
 */
public class SuretyHelper {

	/**
	 * 存出金额自保证金起息日至存出日的收益，无剩余天数时收益为零
	 */
	public static IntBillInfo calcReleaseIntNew(DynamicObject releaseBill) {
		// The release must have suretybill set; the surety bill is reloaded by its key rather than
		// read from the release.
		DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(releaseBill.getDynamicObject("suretybill").getPkValue(), "fbd_suretybill");
		IntBillInfo intBill = SuretyIntCalcHelper.calcInt(suretyBill, releaseBill.getBigDecimal("amount"),
				SuretyIntCalcHelper.getBeginIntDate(suretyBill), releaseBill.getDate("releasedate"));
		// A span with no days still returns an object with amount zero, so callers need no null
		// check; 400 at 3.6 over 180 days on a 360 basis would give 7.20.
		if (intBill == null) {
			intBill = new IntBillInfo();
			intBill.setAmount(BigDecimal.ZERO);
		}
		return intBill;
	}
}
