/*
 * Checks a surety bill at submit time, one data entity at a time, adding an error message for each
 * broken rule and going on to the next. It applies the same required-field, converted-total and
 * fixed-frequency rules as at save. It also queries fbd_suretybill once per debt entry to reject
 * debts already linked to a submitted or audited bill. It checks the investment variety's limit
 * flag against the credit and debt entries, allows at most one linked credit bill that is still
 * open, and rejects a bill whose demand account equals its surety account. getSelector lists the
 * fields these checks read.
 */
package kd.tmc.fbd.business.validate.surety;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金提交校验器
 *
 */
public class SuretyBillSubmitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("bizdate");
		selector.add("expiredate");			//到期日期
		selector.add("interesttype");		//利率类型
		selector.add("revenueway");			//收益方式
		selector.add("revenueplan");		//收益方案
		selector.add("interestrate");		//定期利率
		selector.add("referencerate");		//参考利率
		selector.add("basis");				//计息基准
		selector.add("demandrate");			//活期利率
		selector.add("amount");				//保证金金额
		selector.add("entry_credit");		//授信额度信息
		selector.add("org");				//组织
		selector.add("currency");			//币别
		selector.add("settleaccount");		//活期账户名称
		selector.add("finaccount");			//保证金账户
		selector.add("surplusamount");		//业务处理后保证金余额
		// Dotted path reaching the closed flag of the credit bill that each credit entry
		// references, read by the open-credit count below.
		selector.add(String.join(".", "entry_credit", "creditbillid", "isclose"));	//授信额度单是否关闭
		selector.add("entry");					
		selector.add("entry.suretyamount");
		selector.add("entry.creditamount");
		selector.add("entry.debtbillno");
		selector.add("entry.debttype");
		selector.add("entry.debtbillid");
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
			// Each entry's amount times its rate is rounded to the bill currency's amtprecision
			// with HALF_UP and then summed; 100 at rate 0.13579 with precision 2 adds 13.58.
			BigDecimal totalSuretyAmt = Constants.ZERO;
			// A set, so a debt bill number matched by several entries appears only once in the
			// message.
			Set<String> debtBillNos = new HashSet<>(10);
			for (DynamicObject entry : entries) {
				// Looks for any surety bill in submitted or audited state that has an entry with
				// the same debt bill id and debt type; this runs one query per entry.
				QFilter relateSuretyFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()))
						.and(new QFilter("entry.debtbillid","=", entry.getLong("debtbillid")))
						.and(new QFilter("entry.debttype","=", entry.getString("debttype")));
				boolean exists = QueryServiceHelper.exists("fbd_suretybill", new QFilter[] {relateSuretyFilter});
				if (exists) {
					debtBillNos.add(entry.getString("debtbillno"));
				}
				DynamicObject debtCurrency = entry.getDynamicObject("debtcurrency");
				BigDecimal suretyAmount = entry.getBigDecimal("suretyamount");
				if (!EmptyUtil.isEmpty(debtCurrency) && !EmptyUtil.isEmpty(suretyAmount)) {
					// 债务币别金额折算为保证金币别金额
					BigDecimal exchangeRate = getRate(debtCurrency.getLong("id"), currency.getLong("id"), org.getLong("id"), bizDate);
		    	    totalSuretyAmt = totalSuretyAmt.add(
		    	    		suretyAmount.multiply(exchangeRate).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
				}
			}
			// The numbers are joined with commas in the set's iteration order, which need not
			// match the entry order.
			if(!debtBillNos.isEmpty()) {
				this.addErrorMessage(extendData, ResManager.loadKDString("债务单据%s已关联保证金，不允许重复关联，请修改。", "SuretyBillSubmitValidator_14", "tmc-fbd-business", new Object[] {String.join(",", debtBillNos)}));
			}
			
			// Passes when the surplus equals the total; only a larger total fails.
			if (suretyBill.getBigDecimal("surplusamount").compareTo(totalSuretyAmt) < 0) {
				this.addErrorMessage(extendData, ResManager.loadKDString("债务占用保证金金额合计必须小于等于剩余金额。", "SuretyBillSubmitValidator_10", "tmc-fbd-business", new Object[0]));
			}
			
			//如果收益方式为固定频率收益，则利率类型、收益方案与计息基准不能为空
			if (RevenueWayEnum.STAGE.getValue().equals(suretyBill.getString("revenueway"))) {
				// Three independent checks, each able to add its own message.
				if (EmptyUtil.isEmpty(suretyBill.getString("interesttype"))) {
					this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,利率类型不能为空。", "SuretyBillSubmitValidator_6", "tmc-fbd-business", new Object[0]));
				}
				if (EmptyUtil.isEmpty(suretyBill.getString("revenueplan"))) {
					this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,收益方案不能为空。", "SuretyBillSubmitValidator_1", "tmc-fbd-business", new Object[0]));
				}
				if (EmptyUtil.isEmpty(suretyBill.getString("basis"))) {
					this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,计息基准不能为空。", "SuretyBillSubmitValidator_7", "tmc-fbd-business", new Object[0]));
				}
			}
			 
			//非额度保证金不能关联授信
			DynamicObjectCollection creditEntry = suretyBill.getDynamicObjectCollection("entry_credit");
			DynamicObject investVarieties = suretyBill.getDynamicObject("investvarieties");
			// Both variety rules are skipped when no investment variety is set. A non-limit
			// variety may not have credit entries, and a limit variety, checked next, may not have
			// debt entries, so a bill with a variety set cannot keep both kinds.
			if (EmptyUtil.isNoEmpty(investVarieties) && !investVarieties.getBoolean("islimitsurety") && EmptyUtil.isNoEmpty(creditEntry)) {
				this.addErrorMessage(extendData, ResManager.loadKDString("非额度保证金不能关联授信。","SuretyBillSubmitValidator_8", "tmc-fbd-business", new Object[0]));
			}
			
			//额度保证金不支持关联债务
			if (EmptyUtil.isNoEmpty(investVarieties) && investVarieties.getBoolean("islimitsurety") 
					&& EmptyUtil.isNoEmpty(suretyBill.getDynamicObjectCollection("entry"))) {
				this.addErrorMessage(extendData, ResManager.loadKDString("额度保证金不能关联债务。","SuretyBillSubmitValidator_9", "tmc-fbd-business", new Object[0]));
			}
			
			//一笔保证金存入单只能关联一笔未关闭的授信额度单
			List<DynamicObject> creditNotClose = creditEntry.stream().filter(d -> !d.getBoolean("creditbillid.isclose")).collect(Collectors.toList());
			// Closed credit bills are not counted, so any number of closed ones plus one open one
			// passes, while two open ones fail.
			if(creditNotClose.size() > 1){
				this.addErrorMessage(extendData, ResManager.loadKDString("一笔保证金存入单只能关联一笔未关闭的授信额度单。","SuretyBillSubmitValidator_11", "tmc-fbd-business", new Object[0]));
			}
			// 校验活期账户和保证金账户
			checkAccount(extendData, suretyBill);
		}
	}
	
	/**
	 * 获取币别汇率，同币别无需查询汇率表
	 */
	private BigDecimal getRate(Long fromCurrencyId, Long tarCurrencyId, Long orgId, Date bizDate) {
		// The same currency converts at 1, and a rate the helper cannot find also falls back to 1,
		// so the amount is counted unconverted.
		if (fromCurrencyId.equals(tarCurrencyId)) {
			return BigDecimal.ONE;
		}
		BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId, 
				tarCurrencyId, orgId, bizDate);
		return rate == null ? BigDecimal.ONE : rate;
	}

	/**
	 * 活期账户和保证金账户校验
	 */
	private void checkAccount(ExtendedDataEntity extendData, DynamicObject suretyBill) {
		DynamicObject settleAccount = suretyBill.getDynamicObject("settleaccount");
		DynamicObject finaAccount = suretyBill.getDynamicObject("finaccount");
		// Both accounts must be set for the check to run; their ids are compared as primitive long
		// values.
		if (EmptyUtil.isNoEmpty(settleAccount) && EmptyUtil.isNoEmpty(finaAccount) && settleAccount.getLong("id") == finaAccount.getLong("id")) {
			this.addErrorMessage(extendData, ResManager.loadKDString("活期账户和保证金账户不能相同。", "SuretyBillSubmitValidator_13", "tmc-fbd-business", new Object[0]));
		}
	}

	/**
	 * 根据利率类型、结息收益方式等限制必填字段
	 */
	private void checkMustInputByInterestType(ExtendedDataEntity extendData, DynamicObject suretyBill) {
		String intType = suretyBill.getString("interesttype");
		// The expiry date decides which rate is required: with one, the fixed or floating rate
		// field for the chosen interest type; without one, the demand rate, unless the revenue way
		// is no-revenue.
		Date expireDate = suretyBill.getDate("expiredate");
		if(StringUtils.equals(InterestTypeEnum.FIXED.getValue(), intType)) {
			BigDecimal depositRate = suretyBill.getBigDecimal("interestrate");
			if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(depositRate)){
				this.addErrorMessage(extendData, ResManager.loadKDString("定期利率（%）不能为空。", "SuretyBillSubmitValidator_2", "tmc-fbd-business", new Object[0]));
			}
		}else if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
			DynamicObject referRate = suretyBill.getDynamicObject("referencerate");
			if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(referRate)) {
				this.addErrorMessage(extendData, ResManager.loadKDString("参考利率不能为空。", "SuretyBillSubmitValidator_3", "tmc-fbd-business", new Object[0]));
			}
		}
		
		String revenueWay = suretyBill.getString("revenueway");
		// An empty revenue way is not equal to the no-revenue value, so it still gets the
		// demand-rate check.
		if(!RevenueWayEnum.NOREVENUE.getValue().equals(revenueWay)){
			if(EmptyUtil.isEmpty(expireDate) && EmptyUtil.isEmpty(suretyBill.getBigDecimal("demandrate"))) {
				this.addErrorMessage(extendData, ResManager.loadKDString("活期利率不能为空。", "SuretyBillSubmitValidator_5", "tmc-fbd-business", new Object[0]));
			}			
		}
	}
}
