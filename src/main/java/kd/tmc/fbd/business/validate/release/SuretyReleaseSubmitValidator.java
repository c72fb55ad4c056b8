/*
 * Validates surety release bills on submit, recording errors per bill instead of throwing. A bill
 * without a surety bill gets one error and is skipped. For the others, the amounts are checked
 * against totalamount according to isrevenue, with extra revenue checks against remaining interest
 * and against submitted accrual bills. The release date is checked against the last interest date,
 * the last release date and the interest start date, and the amount against surplusamount. Other
 * unaudited release bills on the same surety bill also block submission. Later checks still run
 * after a failure, so one bill can collect several messages.
 */
package kd.tmc.fbd.business.validate.release;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金存出单-提交操作-操作校验器
 * 
 */
public class SuretyReleaseSubmitValidator extends AbstractTmcBizOppValidator {

	/**
	 * Loads every release bill field that validate reads.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("suretybill");
		selector.add("surplusamount");
		selector.add("amount");
		selector.add("totalamount");
		selector.add("lastreleasedate");
		selector.add("releasedate");
		// 是否获取收益
		selector.add("isrevenue");
		selector.add("realrevenue");
		selector.add("releasetype");
		selector.add("releasesource");

		return selector;
	}

	@Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject releaseBill = extendData.getDataEntity();
            DynamicObject suretyF7 = releaseBill.getDynamicObject("suretybill");
            // Every later check depends on the surety bill, so the bill stops here with a single
            // message.
            if (EmptyUtil.isEmpty(suretyF7)) {
                addErrorMessage(extendData, ResManager.loadKDString("存款单号不能为空。", "SuretyReleaseSubmitValidator_0",
                        "tmc-fbd-business", new Object[0]));
                continue;
            }

            boolean isRevenue = releaseBill.getBoolean("isrevenue");
            Date releaseDate = releaseBill.getDate("releasedate");
            BigDecimal releaseAmount = releaseBill.getBigDecimal("amount");
            BigDecimal totalAmount = releaseBill.getBigDecimal("totalamount");
            // With revenue, amount plus realrevenue must equal totalamount; without revenue,
            // amount alone must equal it. For example, amount 1000 plus revenue 25 passes against
            // a total of 1025 but fails against 1000.
            if (isRevenue) {
                BigDecimal realRevenue = releaseBill.getBigDecimal("realrevenue");
                // 必填(连带收益也必填)
                BigDecimal sum = releaseAmount.add(realRevenue);
                // The branches in this chain are exclusive. An empty revenue reports only that,
                // and the interest recalculation runs only when the sum matches.
                if (EmptyUtil.isEmpty(realRevenue)) {
                    addErrorMessage(extendData, ResManager.loadKDString("请填写“实际收益”。", "SuretyReleaseSubmitValidator_1",
                            "tmc-fbd-business", new Object[0]));
                } else if (sum.compareTo(totalAmount) != 0) {
                    addErrorMessage(extendData,
                            ResManager.loadKDString("获取收益时，存出金额与实际收益之和必须等于合计金额，请检查。", "SuretyReleaseSubmitValidator_10",
                                    "tmc-fbd-business", new Object[0]));
                } else if (ReleaseSourceEnum.isSurety(releaseBill.getString("releasesource"))) {
                	// 2、选择收益时，存出方式为保证金单存出时，若计算出的剩余待收益金额为0，则提示：保证金存出单无剩余收益可以获取。
                    IntBillInfo intBill = SuretyHelper.calcReleaseIntNew(releaseBill);
                    // Reports no remaining revenue when the result is null, has null details, or
                    // has an amount that EmptyUtil treats as empty.
                    if (intBill == null || null == intBill.getDetails() || EmptyUtil.isEmpty(intBill.getAmount())) {
                        addErrorMessage(extendData, ResManager.loadKDString("获取收益时，保证金存出单无剩余收益可以获取。", "SuretyReleaseSubmitValidator_2",
                                "tmc-fbd-business", new Object[0]));
                    }
                }
                // Runs whenever revenue is chosen, even after the errors above. It looks for
                // accrual bills in submitted status whose source is this surety bill.
                QFilter qFilter = new QFilter("sourcebillid", "=", suretyF7.getPkValue());
                qFilter.and("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
				DynamicObjectCollection settleInts = QueryServiceHelper.query("fbd_surety_settleint", "billno",
						qFilter.toArray());
				if (EmptyUtil.isNoEmpty(settleInts)) {
					// Bill numbers are joined with commas and substituted into the %s placeholder
					// of the message.
					String billNos = settleInts.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
					addErrorMessage(extendData,
							ResManager.loadKDString("当前保证金存在流程中的收益/预提记录[%s]，请先处理。", "SuretyReleaseSubmitValidator_12",
									"tmc-fbd-business", billNos));
				}
            } else {
                // 不选择收益,存出金额必须等于合计金额
                if (releaseAmount.compareTo(totalAmount) != 0) {
                    addErrorMessage(extendData, ResManager.loadKDString("存出金额必须等于合计金额，请检查。", "SuretyReleaseSubmitValidator_11",
                            "tmc-fbd-business", new Object[0]));
                }
            }
            
            // Queries the surety bill again and dereferences the result, so it must exist. A
            // release date on or before the end interest date is rejected.
            DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill", "endinstdate,intdate",
                    new QFilter[] {new QFilter("id", "=", suretyF7.getPkValue())});
            Optional.ofNullable(suretyBill.getDate("endinstdate")).ifPresent(endInstDate -> {
                if (releaseDate.compareTo(endInstDate) <= 0) {
                    addErrorMessage(extendData, ResManager.loadKDString("存出日期需大于或等于上次收益日。",
                            "SuretyReleaseSubmitValidator_8", "tmc-fbd-business", new Object[0]));
                }
            });

            // 1、存款单下存在流程中的存出单记录未处理，不能提交；
            QFilter qFilter = new QFilter("suretybill", "=", suretyF7.getPkValue());
            // Any other release bill on the same surety bill that is not audited counts as in
            // progress. The current bill's own id is excluded so it does not block itself.
            qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            qFilter.and("id", "!=", releaseBill.getPkValue());
            boolean exists = TmcDataServiceHelper.exists("fbd_suretyreleasebill", qFilter.toArray());
            if (exists) {
                addErrorMessage(extendData, ResManager.loadKDString("保证金单下存在流程中的存出单记录未处理，不能提交。",
                        "SuretyReleaseSubmitValidator_3", "tmc-fbd-business", new Object[0]));
            }

            // 3、存出金额不允许超过可存出金额；
            BigDecimal surplusAmount = releaseBill.getBigDecimal("surplusamount");
            // A release amount equal to the surplus passes; only a strictly greater amount fails.
            if (releaseAmount.compareTo(surplusAmount) > 0) {
                addErrorMessage(extendData, ResManager.loadKDString("存出金额不允许超过可存出金额。", "SuretyReleaseSubmitValidator_4",
                        "tmc-fbd-business", new Object[0]));
            }

            // 5、存出日期需大于或等于上次存出时间；
            Optional.ofNullable(releaseBill.getDate("lastreleasedate")).ifPresent(lastDate -> {
                // Unlike the end interest date check, a release date equal to the last release
                // date passes. When there is no last release date, nothing is checked.
                if (releaseDate.compareTo(lastDate) < 0) {
                    addErrorMessage(extendData, ResManager.loadKDString("存出日期需大于或等于上次存出时间。",
                            "SuretyReleaseSubmitValidator_6", "tmc-fbd-business", new Object[0]));
                }
            });
            
			// 6、当存出来源为全部还款时，存出日期需大于起息日；
			// 当存出来源为保证金存出时，存出日期需大于等于起息日；
			if (ReleaseSourceEnum.isRepayAll(releaseBill.getString("releasesource"))
					&& releaseDate.compareTo(suretyF7.getDate("intdate")) <= 0) {
				// For a full-repayment release, a release date on the interest start date is
				// rejected, so the date must be strictly later.
				addErrorMessage(extendData, ResManager.loadKDString("存出日期需大于起息日。",
						"SuretyReleaseSubmitValidator_7", "tmc-fbd-business", new Object[0]));
			} else if (ReleaseSourceEnum.isSurety(releaseBill.getString("releasesource"))
					&& releaseDate.compareTo(suretyF7.getDate("intdate")) < 0) {
				// For a surety-sourced release, a date on the interest start date passes. Release
				// sources other than these two are not checked against the start date.
				addErrorMessage(extendData, ResManager.loadKDString("存出日期需大于等于起息日。",
						"SuretyReleaseSubmitValidator_9", "tmc-fbd-business", new Object[0]));
			}
        }
    }

}
