/*
 * Blocks saving a batch fee entry when its rows break fee-detail rules, adding error messages to
 * the entity being saved instead of throwing. For each entity it first rejects a batch number
 * already used by a fee detail bill. It then checks each row's exchange rate, source bill number,
 * amount against the linked fee bill's remaining amount, and product type for amortized rows.
 * Last, it checks downstream amortization bills and existing share types for the collected source
 * bill numbers.
 */
package kd.tmc.cfm.business.validate.feedetail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

/**
 * 批次费用录入保存校验器
 */
public class FeeBatchInputSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds the batch number and the entry rows so that validate can read them from the loaded
		// entity.
		List<String> selector = super.getSelector();
		selector.add("entry");
		selector.add("batchno");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject info = dataEntity.getDataEntity();

			String batchNo = info.getString("batchno");
			if (TmcDataServiceHelper.exists("cfm_feebill", new QFilter("batchno", "=", batchNo).toArray())) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("该批数据已经生成费用明细单据,不能重复生成。", "FeeBatchInputSaveValidator_01", "tmc-fbd-business", new Object[0]));
			}

			DynamicObjectCollection feeDetailEntrys = info.getDynamicObjectCollection("entry");
			Set<Long> feeBillIds = feeDetailEntrys.stream()
					.map(s -> s.getLong("feebillid")).collect(Collectors.toSet());
			DynamicObjectCollection feeBills = QueryServiceHelper.query("cfm_feebill",
					"id,enpayamt", new QFilter[] { new QFilter("id", "in", feeBillIds) });
			// Fee bill ids that the query does not find get no key, so rows pointing at them skip
			// the amount check below.
			Map<Long, BigDecimal> enpayamtMap = feeBills.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getBigDecimal("enpayamt")));

			Set<String> srcBillNos = new HashSet<>();
			// Starts as the loan fee share entity and switches to the bond cost share entity once
			// any shared row has the bond product type; it never switches back, so one bond row
			// changes the entity used for the whole batch.
			String feeShareEntity = "cfm_loanfeeshare";
			for (int i = 0; i < feeDetailEntrys.size(); i++) {

				DynamicObject feeEntry = feeDetailEntrys.get(i);
				BigDecimal excrate = feeEntry.getBigDecimal("excrate");
				if (EmptyUtil.isEmpty(excrate)) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("费用明细的第【%s】行折债务币种汇率不能为空。", "FeeBatchInputSaveValidator_07", "tmc-fbd-business", new Object[0]),i + 1));
				}
				// A row may leave the source bill number empty only when its product type maps to
				// an enum whose form belongs to the "cdm" app; a missing or unknown product type
				// is an error.
				if (EmptyUtil.isEmpty(feeEntry.get("srcbillno"))) {
					DynamicObject feeProductType = feeEntry.getDynamicObject("producttype");
					ProductTypeEnum typeEnum = EmptyUtil.isEmpty(feeProductType) ? null : ProductTypeEnum.getEnumById(String.valueOf(feeProductType.getPkValue()));
					if(typeEnum == null || !"cdm".equals(TmcBusinessBaseHelper.getAppSource(typeEnum.getFormId())) ){
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("费用明细的第【%s】行来源单据号不能为空。", "FeeBatchInputSaveValidator_02", "tmc-fbd-business", new Object[0]), i + 1));
					}
				}
				// 费用金额不能超过剩余未收付款的金额。
				long feeBillId = feeEntry.getLong("feebillid");
				if(EmptyUtil.isNoEmpty(enpayamtMap) && enpayamtMap.containsKey(feeBillId)){
					BigDecimal payamt = feeEntry.getBigDecimal("payamt");
					BigDecimal enpayamt = enpayamtMap.get(feeBillId);
					// Absolute values are compared, so negative amounts count too: payamt -150
					// against enpayamt 100 gives 150 > 100 and an error naming the row's fee
					// number.
					if(payamt.abs().compareTo(enpayamt.abs()) > 0){
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("录入的费用金额超过关联的费用明细[%s]的剩余费用金额。", "BatchFeeInputPlugin_07", "tmc-fbd-formplugin", new Object[0]), feeEntry.getString("feenumber")));
					}
				}

				String shareType = feeEntry.getString("sharetype");
				// Only shared rows feed the source bill set and the product type rules; rows
				// marked as not shared skip all of this.
				if(!ShareTypeEnum.NOTSHARE.getValue().equals(shareType)) {
					String srcBillNo = feeEntry.getString("srcbillno");
					if (EmptyUtil.isNoEmpty(srcBillNo)) {
						srcBillNos.add(srcBillNo);
					}
					// 账单分摊产品类型必须是资金借款-银行借款 债券发行可用
					DynamicObject productType = feeEntry.getDynamicObject("producttype");
					if(EmptyUtil.isNoEmpty(productType) && ProductTypeEnum.LOANBILL_BOND.getId().equals(productType.getString("id"))){
						feeShareEntity = "bdim_costshare";
					}
					ProductTypeEnum typeEnum = EmptyUtil.isEmpty(productType) ? null : ProductTypeEnum.getEnumById(String.valueOf(productType.getPkValue()));
					String appSource = typeEnum == null ? null : TmcBusinessBaseHelper.getAppSource(typeEnum.getFormId());
					// For shared rows, a product type from the CFM app must be the bank loan bill
					// type, and one from the "bdim" app must be the bond type; other app sources
					// pass.
					if (TmcAppEnum.CFM.getValue().equals(appSource) && !ProductTypeEnum.LOANBILL_B_L.getId().equals(productType.getString("id"))) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("摊销方式为实际利率法或直线法时，产品类型只能选择银行借款借据。", "FeeBatchInputSaveValidator_05", "tmc-fbd-business", new Object[0]));
					} else if ("bdim".equals(appSource) && !ProductTypeEnum.LOANBILL_BOND.getId().equals(productType.getString("id"))) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("摊销方式为实际利率法或直线法时，产品类型只能选择债券发行。", "FeeBatchInputSaveValidator_06", "tmc-fbd-business", new Object[0]));
					}
				}
			}

			// 账单关联校验: 保存状态校验, 分摊方式一致性校验
			if(srcBillNos.size() > 0){
				// Only downstream amortization bills past the saved status are returned, and any
				// hit means that source can no longer take new amortized fees.
				DynamicObjectCollection bondBills = QueryServiceHelper.query(feeShareEntity, "id,billno",
						new QFilter[]{new QFilter("billno", "in", srcBillNos),
								new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
				if(EmptyUtil.isNoEmpty(bondBills)) {
					String validataMsg = ResManager.loadKDString("银行提款处理%s下游的银行提款费用摊销单非暂存状态，不能再新增摊销的费用。", "FeeBatchInputSaveValidator_03",
							"tmc-fbd-business", new Object[]{});
					if("bdim_costshare".equals(feeShareEntity)) {
						validataMsg = ResManager.loadKDString("债券发行%s下游的成本摊销单非暂存状态，不能再新增摊销的费用。", "FeeBatchInputSaveValidator_04",
								"tmc-fbd-business", new Object[]{});
					}
					// Each downstream bill number appears once in the message, joined into one
					// string by the set helper.
					Set<String> billnos = bondBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
					this.addMessage(dataEntity, String.format(validataMsg, StringUtils.setToString(billnos)));
				}

				// 分摊方式一致性校验
				DynamicObjectCollection feeDetails = QueryServiceHelper.query("cfm_feebill", "sharetype,entry.srcbillno"
						, new QFilter[]{new QFilter("entry.srcbillno", "in", srcBillNos)
								, new QFilter("sharetype", "not in", new Object[]{ShareTypeEnum.NOTSHARE.getValue()})});
				if(EmptyUtil.isNoEmpty(feeDetails)) {
					// When several existing fee bills share a source bill number, the one read
					// last overwrites the earlier entries for that key.
					Map<String, String> shareTypeOfBill = new HashMap<>(16);
					feeDetails.forEach(s -> {
						shareTypeOfBill.put(s.getString("entry.srcbillno"), s.getString("sharetype"));
					});
					// A row is flagged only when it is shared, its source bill number already has
					// a shared fee bill, and the share types differ; only the first flagged number
					// is reported.
					List<String> errorBillno = feeDetailEntrys.stream().filter(r -> !ShareTypeEnum.NOTSHARE.getValue().equals(r.getString("sharetype")) && shareTypeOfBill.containsKey(r.getString("srcbillno")) && !r.getString("sharetype").equals(shareTypeOfBill.get(r.getString("srcbillno"))))
							.map(r -> r.getString("srcbillno")).collect(Collectors.toList());
					if(EmptyUtil.isNoEmpty(errorBillno)){
						this.addMessage(dataEntity, ResManager.loadKDString("当前费用的摊销方式与来源单据号%s已有费用的摊销方式不一致，请修改。"
								, "FeeDetailSubmitValidator_3", "tmc-fbd-business", new Object[]{errorBillno.get(0)}));
					}
				}
			}
		}
	}
}
