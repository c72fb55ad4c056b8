/*
 * Undoes a batch interest settlement. For each batch bill it first collects the interest bill ids
 * recorded on the entry rows. It then rolls those interest bills back according to their status,
 * deletes them along with their link records, and finally clears the interest fields on every row.
 * The deletion has to happen before the rows are cleared, because the ids are read from those same
 * rows.
 */
package kd.tmc.fbd.business.oppservice.suretystlint;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量结息反审核 服务
 * 
 */
public class SuretySettleIntBatchUnAuditService extends AbstractTmcBizOppService {
	
	/**
	 * Adds the entry row fields so the batch bills arrive with the interest bill id, detail
	 * number, status and comment loaded. Without them, process could not read intbillid or reset
	 * the other fields.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("entry");
		selector.add("entry.intbillid");
		selector.add("entry.intdetailnum");
		selector.add("entry.status");
		selector.add("entry.intcomment");
		return selector;
	}
	
	@Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject batchIntBill : dataEntities) {
        	// Must run before the loop below, because it reads intbillid from the same rows that
        	// the loop then sets to 0.
        	deleteSettleIntBills(batchIntBill);

			DynamicObjectCollection entrys = batchIntBill.getDynamicObjectCollection("entry");
			// Every row is reset, including rows that never had an interest bill. A zero id and
			// empty strings are the cleared values.
			entrys.forEach(row -> {
				row.set("intbillid", 0);
				row.set("intdetailnum", "");
				row.set("status", "");
				row.set("intcomment", "");
			});
        }
    }


    /**
     * 删除结息单及其关联关系
     * 
     * @param batchIntBill 批量结息单
     */
    private void deleteSettleIntBills(DynamicObject batchIntBill) {
        DynamicObjectCollection entrys = batchIntBill.getDynamicObjectCollection("entry");
        // Zero or empty ids are dropped, so unlinked rows contribute nothing. For example, ids
        // 101, 0 and 102 give [101, 102].
        List<Long> settleIntIds = entrys.stream()
            .map(v -> v.getLong("intbillid"))
            .filter(EmptyUtil::isNoEmpty)
            .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(settleIntIds)) {
            String entityName = "fbd_surety_settleint";
            DynamicObjectCollection settleIntBills =
                QueryServiceHelper.query(entityName, "id,billstatus", new QFilter[] {new QFilter("id", "in", settleIntIds)});
            // Returns when none of the recorded ids still exist. The rows are still cleared
            // afterwards by process.
            if (EmptyUtil.isEmpty(settleIntBills)) {
                return;
            }
            // 按单据状态分组的单据id
            Map<String, Set<Object>> statusPkMap = settleIntBills.stream()
                .collect(Collectors.groupingBy(v -> v.getString("billstatus"),
                    Collectors.mapping(v -> v.getLong("id"), Collectors.toSet())));
            // 已审核单据反审核
            Set<Object> auditBillIds = statusPkMap.get(BillStatusEnum.AUDIT.getValue());
            // 已提交单据反提交
            Set<Object> submitBillIds = statusPkMap.get(BillStatusEnum.SUBMIT.getValue());
            // Audited bills are unaudited and submitted bills are unsubmitted before the delete
            // below runs.
            if (EmptyUtil.isNoEmpty(auditBillIds)) {
                TmcOperateServiceHelper.execOperate("unaudit", entityName, auditBillIds.toArray(),
                    OperateOption.create());
            }
            if (EmptyUtil.isNoEmpty(submitBillIds)) {
                TmcOperateServiceHelper.execOperate("unsubmit", entityName, submitBillIds.toArray(),
                    OperateOption.create());
            }
            // 删除单据
            Object[] settleIntBillIds = settleIntBills.stream().map(v -> v.getLong("id")).toArray();
            TmcOperateServiceHelper.execOperate("delete", entityName, settleIntBillIds, OperateOption.create());
            TmcBotpHelper.deleteRationBySourceBillId(entityName, batchIntBill.getLong("id"));
        }
    }

}
