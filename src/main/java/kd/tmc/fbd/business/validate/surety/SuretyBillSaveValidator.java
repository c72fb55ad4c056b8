/*
 * Checks a surety bill before it is saved, one data entity at a time, adding an error message for
 * each broken rule instead of stopping at the first. validate first runs the interest-type and
 * revenue-way required-field rules. It then converts each debt entry's surety amount into the bill
 * currency through getRate, sums the rounded results and compares the sum with the remaining
 * balance. Last, it applies the fixed-frequency revenue rules. getSelector lists the header and
 * entry fields these checks read.
 */
package kd.tmc.fbd.business.validate.surety;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金保存校验器
 *
 */
public class SuretyBillSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Adds the header and entry fields read by the checks below to the parent's field list.
	 */
	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("bizdate");
		selector.add("expiredate");
		selector.add("interesttype");
		selector.add("revenueway");			//收益方式
		selector.add("revenueplan");		//收益方案
		selector.add("interestrate");		//定期利率
		selector.add("referencerate");		//参考利率
		selector.add("basis");				//计息基准
		selector.add("demandrate");			//活期利率
		selector.add("amount");
		selector.add("entry");					
		selector.add("currency");
		selector.add("org");
		selector.add("surplusamount");		//业务处理后保证金余额
		
		selector.add("entry.suretyamount");
		selector.add("entry.creditamount");
		selector.add("entry.debtbillno");
		selector.add("entry.debtcurrency");
		selector.add("entry.creditcurrency");
		return selector;
	}
	
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity extendData : dataEntity) {
			DynamicObject suretyBill = extendData.getDataEntity();
			//根据利率类型、收益方式对输入项进行校验
			checkMustInputByInterestType(extendData, suretyBill);
			
			DynamicObjectCollection entries = suretyBill.getDynamicObjectCollection("entry");
			DynamicObject org = suretyBill.getDynamicObject("org");
			DynamicObject currency = suretyBill.getDynamicObject("currency");
			Date bizDate = suretyBill.getDate("bizdate");
			
			// Running total in the bill currency, where each entry is rounded to the currency's
			// amtprecision with HALF_UP before it is added; at precision 2, two entries of 10.005
			// at rate 1 add 10.01 each, giving 20.02 rather than the 20.01 that rounding the sum
			// would give.
			BigDecimal totalSuretyAmt = Constants.ZERO;
			for (DynamicObject entry : entries) {
				DynamicObject debtCurrency = entry.getDynamicObject("debtcurrency");
				BigDecimal suretyAmount = entry.getBigDecimal("suretyamount");
				// Entries lacking a debt currency or a surety amount are skipped and add nothing
				// to the total.
				if (!EmptyUtil.isEmpty(debtCurrency) && !EmptyUtil.isEmpty(suretyAmount)) {
					// 债务币别金额折算为保证金币别金额
					BigDecimal exchangeRate = getRate(debtCurrency.getLong("id"), currency.getLong("id"), org.getLong("id"), bizDate);
		    	    totalSuretyAmt = totalSuretyAmt.add(
		    	    		suretyAmount.multiply(exchangeRate).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
				}
			}
			// Equality passes: a surplus of 500 with a total of 500.00 raises no error, and only a
			// total above the surplus fails.
			if (suretyBill.getBigDecimal("surplusamount").compareTo(totalSuretyAmt) < 0) {
				this.addErrorMessage(extendData, ResManager.loadKDString("债务占用保证金金额合计必须小于等于剩余金额。", "SuretyBillSaveValidator_1", "tmc-fbd-business", new Object[0]));
			}
			
			//如果收益方式为固定频率收益，则利率类型、收益方案与计息基准不能为空
			if (RevenueWayEnum.STAGE.getValue().equals(suretyBill.getString("revenueway"))) {
				// Each of the three fields is checked on its own, so a bill missing all of them
				// gets three messages.
				if (EmptyUtil.isEmpty(suretyBill.getString("interesttype"))) {
					this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,利率类型不能为空。", "SuretyBillSaveValidator_2", "tmc-fbd-business", new Object[0]));
				}
				if (EmptyUtil.isEmpty(suretyBill.getString("revenueplan"))) {
					this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,收益方案不能为空。", "SuretyBillSaveValidator_3", "tmc-fbd-business", new Object[0]));
				}
				if (EmptyUtil.isEmpty(suretyBill.getString("basis"))) {
					this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,计息基准不能为空。", "SuretyBillSaveValidator_4", "tmc-fbd-business", new Object[0]));
				}
			}
		}
	}
	
	/**
	 * 获取币别汇率，同币别无需查询汇率表
	 */
	private BigDecimal getRate(Long fromCurrencyId, Long tarCurrencyId, Long orgId, Date bizDate) {
		// The same currency needs no lookup and converts at 1.
		if (fromCurrencyId.equals(tarCurrencyId)) {
			return BigDecimal.ONE;
		}
		BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId, 
				tarCurrencyId, orgId, bizDate);
		// When the helper finds no rate, 1 is used, so the debt amount is counted in the total
		// unconverted.
		return rate == null ? BigDecimal.ONE : rate;
	}

	/**
	 * 根据利率类型、结息收益方式等限制必填字段
	 */
	private void checkMustInputByInterestType(ExtendedDataEntity extendData, DynamicObject suretyBill) {
		String intType = suretyBill.getString("interesttype");
		Date expireDate = suretyBill.getDate("expiredate");
		// A fixed rate needs the deposit rate and a floating rate needs a reference rate, in both
		// cases only when an expiry date is set; any other interest type skips both checks.
		if(StringUtils.equals(InterestTypeEnum.FIXED.getValue(), intType)) {
			BigDecimal depositRate = suretyBill.getBigDecimal("interestrate");
			if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(depositRate)){
				this.addErrorMessage(extendData, ResManager.loadKDString("定期利率（%）不能为空。", "SuretyBillSaveValidator_5", "tmc-fbd-business", new Object[0]));
			}
		}else if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
			DynamicObject referRate = suretyBill.getDynamicObject("referencerate");
			if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(referRate)) {
				this.addErrorMessage(extendData, ResManager.loadKDString("参考利率不能为空。", "SuretyBillSaveValidator_6", "tmc-fbd-business", new Object[0]));
			}
		}
		
		String revenueWay = suretyBill.getString("revenueway");
		// Applies to any revenue way other than no-revenue, including an empty one; the demand
		// rate is required only when there is no expiry date, the reverse of the checks above.
		if(!RevenueWayEnum.NOREVENUE.getValue().equals(revenueWay)){
			if(EmptyUtil.isEmpty(expireDate) && EmptyUtil.isEmpty(suretyBill.getBigDecimal("demandrate"))) {
				this.addErrorMessage(extendData, ResManager.loadKDString("活期利率不能为空。", "SuretyBillSaveValidator_7", "tmc-fbd-business", new Object[0]));
			}			
		}
	}
}
