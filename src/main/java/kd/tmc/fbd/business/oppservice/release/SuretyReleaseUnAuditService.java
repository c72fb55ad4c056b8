/*
 * Reverses an audited surety release bill when it is unaudited. process first handles each release
 * bill alone: it deletes the generated settlement-interest revenue bill when isrevenue is set,
 * writes back the linked debit bills, and collects each debit bill's totalsuretymoney under the
 * surety bill id. It then loads every referenced fbd_suretybill in one query, rolls the release
 * amounts and revenue back out of them, recomputes the letter-of-credit guarantee amounts at the
 * latest exchange rate, and saves them together. beforeCommit runs after process and recalculates
 * the revenue plan for flagged release bills.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 反审核解除保函单操作服务插件
 *
 */
public class SuretyReleaseUnAuditService extends AbstractTmcBizOppService {

	/**
	 * Extends the inherited field list so process and beforeCommit can read the linked surety
	 * bill, the amounts, the revenue flag and the debt entries.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("suretybill"); 
		selector.add("amount"); 
		selector.add("realrevenue");
		selector.add("apply");
		selector.add("sourcebillid");
		selector.add("isrevenue");
		selector.add("org");
		selector.add("currency");
		selector.add("entry");
		selector.add("entry.debtcurrency");
		selector.add("entry.debttype");
		selector.add("entry.debtbillid");
		return selector;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		Map<Long, Map<Long, BigDecimal>> suretyIdDebitMap = new HashMap<>(dataEntities.length);
		for(DynamicObject dataEntity : dataEntities){
			// Runs before this bill's write-back, so a failed delete throws out of process before
			// this bill's debit bills are updated.
			deleteSuretySettleInt(dataEntity);
			
			List<DynamicObject> debitBills = SuretyBillHelper.getWriteBackDebit("release", dataEntity, false);
			SaveServiceHelper.update(debitBills.toArray(new DynamicObject[0]));
			// Keys each written-back debit bill id to its totalsuretymoney; two bills with the
			// same id would make toMap throw IllegalStateException.
			Map<Long, BigDecimal> debitBillMap = debitBills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getBigDecimal("totalsuretymoney")));
			// Several release bills may share one surety bill, so their maps are merged under its
			// id, and a debit bill id seen again keeps the later value.
			suretyIdDebitMap.computeIfAbsent(dataEntity.getDynamicObject("suretybill").getLong("id"), k -> new HashMap<>()).putAll(debitBillMap);
		}
		// 更新保函单（fbd_suretybill）的解保信息及对公信用证担保金额
		Map<Long, List<DynamicObject>> releaseBillMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(r -> r.getDynamicObject("suretybill").getLong("id")));
		List<Object> releaseBillIds = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList());
		// Only reached with an empty dataEntities array.
		if(EmptyUtil.isEmpty(releaseBillMap)){
			return;
		}
		
		// One load fetches every surety bill referenced by the batch, with its amounts and debt
		// entries.
		DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill","billno,lastreleasedate,bizstatus,releaseamount,"
				+"amount,org,currency,surplusamount,totalamount,entry,entry.debttype,entry.debtbillid,entry.debtcurrency,entry.suretyamount", new QFilter("id", "in", releaseBillMap.keySet()).toArray());
		for(DynamicObject suretyBill : suretyBills){
			List<DynamicObject> releaseBills = releaseBillMap.get(suretyBill.getLong("id"));
			if(EmptyUtil.isEmpty(releaseBills)){
				continue;
			}
			DynamicObject org = suretyBill.getDynamicObject("org");
			DynamicObject currency = suretyBill.getDynamicObject("currency");
			// Each release bill of this surety bill is applied in turn, so the amounts accumulate:
			// two release bills of 100 and 50 lower releaseamount by 150.
			releaseBills.forEach(releaseBill -> setSrcSuretyBillValues(suretyBill, releaseBill, releaseBillIds));
			// Never null here, because the first loop gave every surety bill id a map.
			Map<Long, BigDecimal> debitBillMap = suretyIdDebitMap.get(suretyBill.getLong("id"));
			DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
			// Only letter-of-credit entries whose debt bill was written back get a new guarantee
			// amount; other entries keep their value.
			List<DynamicObject> debitBills = entryCol.stream().filter(f -> 
				DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(f.getString("debttype")) && debitBillMap.containsKey(f.getLong("debtbillid")))
				.collect(Collectors.toList());
			
			for(DynamicObject debitBill : debitBills){
				DynamicObject debtCurrency = debitBill.getDynamicObject("debtcurrency");
				BigDecimal suretyAmount = debitBillMap.get(debitBill.getLong("debtbillid"));
				if(!EmptyUtil.isEmpty(debtCurrency) && !EmptyUtil.isEmpty(suretyAmount)){
					BigDecimal exchangeRate = getRate(currency.getLong("id"), debtCurrency.getLong("id"), org.getLong("id"));
					// suretyamount is the debit bill total converted from the surety currency to
					// the debt currency: 500 at a rate of 0.14 becomes 70.
					debitBill.set("suretyamount", suretyAmount.multiply(exchangeRate));
				}
			}
		}
		SaveServiceHelper.save(suretyBills);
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
		// Uses the organisation's rate for the current date; a missing rate falls back to 1, so
		// the amount is carried over unconverted.
		BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId, tarCurrencyId, orgId, DateUtils.getCurrentDate());
		if (rate == null) {
			return BigDecimal.ONE;
		}
		return rate;
	}
	
	private void setSrcSuretyBillValues(DynamicObject suretyBill, DynamicObject releaseBill, List<Object> releaseBillIds){
		// The date comes only from release bills outside this batch, so every release bill of the
		// same surety bill gets the same result, and the query repeats once per release bill.
		Date maxReleaseDate = getMaxReleaseDate(suretyBill.getLong("id"), releaseBillIds);
		suretyBill.set("lastreleasedate", maxReleaseDate);
		// The status is set to SURETY_PART first and is replaced by SURETY_DONE when the remaining
		// release amount is zero.
		suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_PART.getValue());
		
		BigDecimal curRedAmount = releaseBill.getBigDecimal("amount");
    	// Example: releaseamount 300 and a release bill amount of 100 give 200, and surplusamount
    	// 700 becomes 800; starting from releaseamount 100 the result is 0 and the status becomes
    	// SURETY_DONE.
    	BigDecimal releaseAmount = suretyBill.getBigDecimal("releaseamount").subtract(curRedAmount);
		suretyBill.set("releaseamount", releaseAmount);
		BigDecimal surAmount = suretyBill.getBigDecimal("surplusamount");
		BigDecimal calSurAmount = surAmount.add(curRedAmount);
		suretyBill.set("surplusamount", calSurAmount);
		if(releaseAmount.compareTo(BigDecimal.ZERO) == 0){
			suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_DONE.getValue());
		}
		// 减掉解保实际收益的金额
		BigDecimal totalRevenue = suretyBill.getBigDecimal("totalamount").subtract(releaseBill.getBigDecimal("realrevenue"));
		suretyBill.set("totalamount", totalRevenue);
	}
	
	/**
	 * 查询保函下除本次反审核的解保单外已审核解保单的最大解保日期
	 */
	public static Date getMaxReleaseDate(Long suretyBillId, List<Object> releaseBillIds){
		QFilter qFilter = new QFilter("suretybill", "=", suretyBillId);
		qFilter.and("billstatus","=",BillStatusEnum.AUDIT.getValue());
		qFilter.and("id","not in", releaseBillIds);
		// Takes the first row of a query sorted by releasedate descending and limited to one row;
		// when no other audited release bill exists, null is returned, which clears
		// lastreleasedate.
		DynamicObjectCollection releaseCol = QueryServiceHelper.query("fbd_suretyreleasebill", "releasedate", qFilter.toArray(), "releasedate desc", 1);
		return EmptyUtil.isNoEmpty(releaseCol)?releaseCol.get(0).getDate("releasedate"):null;
	}
	
	private void deleteSuretySettleInt(DynamicObject dataEntity) {
		boolean isRevenue = dataEntity.getBoolean("isrevenue");
		// Only release bills with isrevenue set have a generated revenue bill to remove, so the
		// others return at once.
		if(!isRevenue){
			return;
		}
		Long pkID = dataEntity.getLong("id");
		// The revenue bill is matched by a sourcebillid equal to this release bill's id and a
		// SETTLEINT data source; if none is found, there is nothing to delete.
		QFilter qFilter = new QFilter("sourcebillid", "=", pkID);
		qFilter.and(new QFilter("datasource", "=", IntDataSource.SETTLEINT.getValue()));
		DynamicObject revenueBill = QueryServiceHelper.queryOne("fbd_surety_settleint", "id", qFilter.toArray());
		if(EmptyUtil.isEmpty(revenueBill)){
			return;
		}
		OperationResult result = TmcOperateServiceHelper.execOperate("directdelete", "fbd_surety_settleint", new Object[] {revenueBill.get("id")}, OperateOption.create());
		// A failed delete becomes a KDBizException carrying the operation's message, and that
		// exception propagates out of process.
		if (!result.isSuccess()) {
			throw new KDBizException(ResManager.loadKDString("反审核失败。删除收益单失败，失败信息:%s。","SuretyReleaseUnAuditService_1", "tmc-fbd-business", result.getMessage()));
		}
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		for(DynamicObject dataEntity : dataEntities){
			// 重新计算保函收益计划
			boolean isRevenue = dataEntity.getBoolean("isrevenue");
			if(isRevenue){
				// Runs once per flagged release bill, so a surety bill referenced by several of
				// them is recalculated more than once.
				RevenuePlanCalHelper.calRevenuePlan(dataEntity.getDynamicObject("suretybill").getLong("id"),"fbd_surety_settleint",operationVariable);
			}
		}
	}
}
