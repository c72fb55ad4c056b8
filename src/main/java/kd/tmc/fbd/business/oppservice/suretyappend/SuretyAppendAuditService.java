/*
 * Applies an audited surety append bill to its surety bill. process handles each append bill in
 * turn: it loads the referenced fbd_suretybill, raises its amount, appended amount and surplus by
 * appendamount, and writes back the linked debit bills. It then recomputes the letter-of-credit
 * guarantee amounts at the latest exchange rate and returns reserved credit limit for guaranteeing
 * entries. The adjusted surety bills are held in a list and saved together at the end.
 * beforeCommit runs after process and recalculates the revenue plan of every referenced surety
 * bill.
 */
package kd.tmc.fbd.business.oppservice.suretyappend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbd.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保函追加单审核服务插件
 */
public class SuretyAppendAuditService  extends AbstractTmcBizOppService {

	/**
	 * COMMA_CHAR separates the fields of a list; PERIOD_CHAR joins an entry to its field.
	 */
	private static final String COMMA_CHAR = ",";
	private static final String PERIOD_CHAR = ".";
	/**
	 * Joined with COMMA_CHAR, these form the field list that loadSingle receives, such as
	 * "amount,org,currency" followed by the entry fields in dotted form.
	 */
	private static final String[] SURETY_BILL_PROP = {
			"amount",
			"org",
			"currency",
			"appendedamt",
			"entry",
			"surplusamount",
			String.join(PERIOD_CHAR, "entry", "suretyamount"),
			String.join(PERIOD_CHAR, "entry", "debtamt"),
			String.join(PERIOD_CHAR, "entry", "debtbillno"),
			String.join(PERIOD_CHAR, "entry", "debtbillid"),
			String.join(PERIOD_CHAR, "entry", "credit"),
			String.join(PERIOD_CHAR, "entry", "debttype"),
			String.join(PERIOD_CHAR, "entry", "debtcurrency")
	};
	/**
	 * Adds the append bill fields that process and releaseCreditLimit read, including each entry's
	 * credit, status and release amount.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("suretybill"); 
		selector.add("org"); 
		selector.add("currency"); 
		selector.add("appendamount"); // 追加金额
		selector.add("entry.releasecreditamt"); // 解占用金额
		selector.add("entry");
		selector.add("entry.appendamt");
		selector.add("entry.debtcurrency");
		selector.add("entry.credit"); // 授信信息
		selector.add("entry.suretystatus");
		selector.add("entry.debttype");
		selector.add("entry.debtbillid");
		return selector;
	}
	
	@Override
	public void process(DynamicObject[] appendEntities) throws KDException {
		
		List<DynamicObject> suretyList = new ArrayList<>(appendEntities.length);
		for(DynamicObject appendBill : appendEntities){
			// 更新保函单：保函单（fbd_suretybill）追加金额（appendedamt）、总保函金额（amount）、剩余金额（surplusamount）
			Object suretyBillId = appendBill.getDynamicObject("suretybill").getPkValue();
			// Loaded once per append bill, with only the fields in SURETY_BILL_PROP.
			DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId,"fbd_suretybill", String.join(COMMA_CHAR, SURETY_BILL_PROP));
			// The same appendamount is added to three totals: with amount 1000, appendedamt 0,
			// surplusamount 600 and an append of 200, they become 1200, 200 and 800.
			suretyBill.set("amount", suretyBill.getBigDecimal("amount").add(appendBill.getBigDecimal("appendamount")));
			suretyBill.set("appendedamt", suretyBill.getBigDecimal("appendedamt").add(appendBill.getBigDecimal("appendamount")));
			suretyBill.set("surplusamount", suretyBill.getBigDecimal("surplusamount").add(appendBill.getBigDecimal("appendamount")));
			
			DynamicObject org = suretyBill.getDynamicObject("org");
			DynamicObject currency = suretyBill.getDynamicObject("currency");
			
			List<DynamicObject> debtBillEntities = SuretyBillHelper.getWriteBackDebit("append", appendBill, true);
			// The debit bills are saved at once for each append bill, before their
			// totalsuretymoney values are mapped by id; a repeated id would make toMap throw
			// IllegalStateException.
			SaveServiceHelper.save(debtBillEntities.toArray(new DynamicObject[0]));
			Map<Long, BigDecimal> debitBillMap = debtBillEntities.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getBigDecimal("totalsuretymoney")));
			// 调整对公信用证的担保金额
			DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entryCol){
				// Only letter-of-credit entries whose debt bill was written back are recomputed.
				if(DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(entry.getString("debttype")) 
						&& debitBillMap.containsKey(entry.getLong("debtbillid"))){
					DynamicObject debtCurrency = entry.getDynamicObject("debtcurrency");
					BigDecimal suretyAmount = debitBillMap.get(entry.getLong("debtbillid"));
					if(!EmptyUtil.isEmpty(debtCurrency) && !EmptyUtil.isEmpty(suretyAmount)){
						// Converts from the surety currency to the debt currency: a total of 500
						// at a rate of 7.1 gives 3550, and equal currencies or a missing rate use
						// 1.
						BigDecimal exchangeRate = getRate(currency.getLong("id"), debtCurrency.getLong("id"), org.getLong("id"));
						entry.set("suretyamount", suretyAmount.multiply(exchangeRate));
					}
				}
			}
			// 释放解占用的授信额度
			releaseCreditLimit(appendBill);
			suretyList.add(suretyBill);
		}
		// One save covers all surety bills, after every append bill has been processed.
		SaveServiceHelper.save(suretyList.toArray(new DynamicObject[suretyList.size()]));
	}
	
	/**
	 * 获得两个币别之间的最新汇率
	 * @param fromCurrencyId 第一个币别的币别id
	 * @param tarCurrencyId  第二个币别的币别id
	 */
	private BigDecimal getRate(Long fromCurrencyId, Long tarCurrencyId, Long orgId) {
		if (fromCurrencyId.equals(tarCurrencyId)){// 相等时,汇率为1
			return BigDecimal.ONE;
		}
		// Uses the organisation's rate for the current date.
		BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId, tarCurrencyId, orgId, DateUtils.getCurrentDate());
		if (rate == null) {
			return BigDecimal.ONE;
		}
		return rate;
	}
	
	private void releaseCreditLimit(DynamicObject appendBill){
		// Only entries still in GUARANTING status that have a releasecreditamt are grouped by
		// debttype, because each debt type maps to its own entity.
		Map<String,List<DynamicObject>> appendDebitBillMaps = appendBill.getDynamicObjectCollection("entry").stream()
		.filter(o -> SuretyStatusEnum.GUARANTING.getValue().equals(o.getString("suretystatus")) && 
				EmptyUtil.isNoEmpty(o.getBigDecimal("releasecreditamt")))
		.collect(Collectors.groupingBy(o -> o.getString("debttype"), Collectors.toList()));
		for(Map.Entry<String, List<DynamicObject>> entrySet : appendDebitBillMaps.entrySet()){
			String debtType = entrySet.getKey();
			List<DynamicObject> appDebitEntry = entrySet.getValue();
			// Keyed by debtbillid; two entries of the same type that name one debt bill would make
			// toMap throw IllegalStateException.
			Map<Long,DynamicObject> appDebitMap = appDebitEntry.stream().collect(Collectors.toMap(k -> k.getLong("debtbillid"), v -> v));
			// The entity to load is resolved from the debt type through ProductTypeEnum, and only
			// id and billno are read.
			DynamicObject[] debtBills = TmcDataServiceHelper.load(ProductTypeEnum.getEnumByFormId(debtType).getEntity(), String.join(COMMA_CHAR, "id", "billno"), new QFilter("id", "in", appDebitMap.keySet()).toArray());
			for(DynamicObject debitBill : debtBills){
				DynamicObject appDebit = appDebitMap.get(debitBill.getLong("id"));
				// Skips loaded debt bills that have no matching entry, and entries that lack a
				// credit or an amount.
				if(EmptyUtil.isEmpty(appDebit)){
					continue;
				}
				DynamicObject credit = appDebit.getDynamicObject("credit");
				BigDecimal releaseAmt = appDebit.getBigDecimal("releasecreditamt");
				if(EmptyUtil.isEmpty(credit)|| EmptyUtil.isEmpty(releaseAmt)){
					continue;
				}
				// 释放追加提交单据所占的额度
				CreditLimitServiceHelper.returnCreditLimit(appendBill, debitBill, false, releaseAmt, appendBill.getLong("id"), false, new Date());
			}
		}
	}

	
	@Override
	public void beforeCommit(DynamicObject[] appendEntities) throws KDException {
		super.beforeCommit(appendEntities);
		for(DynamicObject dataEntity : appendEntities){
			Long suretyBillId = dataEntity.getDynamicObject("suretybill").getLong("id");
			// Runs for every append bill without any flag check, so a surety bill appended more
			// than once in a batch is recalculated once per append bill.
			RevenuePlanCalHelper.calRevenuePlan(suretyBillId, "fbd_suretybill",operationVariable);
		}
	}
}
