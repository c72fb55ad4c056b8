/*
 * Applies an approved margin release to the margin bills it releases from. During processing it
 * sets each release entry's debt status, writes released margin back onto the debt bills, and
 * updates each source margin bill's released, remaining, status and revenue figures before saving
 * them together. Letter-of-credit rows on the source bill then take the new margin total reported
 * for their debt bill. Before commit, submitted settle-interest revenue bills linked to
 * revenue-bearing releases are audited.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/*
 *  保证金释放单审核服务
 *
 */
public class SuretyReleaseAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Lists every release field that the processing and the pre-commit step read, including
        // entry fields used for debt status.
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("amount");
        selector.add("entry");
        selector.add("repaydebt");
        selector.add("entry.debtcurrency");
        selector.add("entry.debttype");
        selector.add("entry.debtbillid");
        selector.add("suretystatus");
        selector.add("realrevenue");
        selector.add("releasedate");
        selector.add("apply");
        selector.add("sourcebillid");
        selector.add("isrevenue");
        selector.add("org");
        selector.add("currency");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Outer key is the source margin bill id; inner map is debt bill id to its new total
        // margin amount.
        Map<Long, Map<Long, BigDecimal>> suretyIdDebitMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 写入：单据分录债务状态
            writeEntryDebtStatus(dataEntity.getDynamicObjectCollection("entry"));
            // 被释放保证金通知单，回写债务反写被保证金额
            List<DynamicObject> debitBills = SuretyBillHelper.getWriteBackDebit("release", dataEntity, true);
            SaveServiceHelper.update(debitBills.toArray(new DynamicObject[0]));
            Map<Long, BigDecimal> debitBillMap = debitBills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getBigDecimal("totalsuretymoney")));
            // Two releases of the same margin bill in one batch share this key, so the later
            // release's map replaces the earlier one.
            suretyIdDebitMap.put(dataEntity.getDynamicObject("suretybill").getLong("id"), debitBillMap);
        }

        // 写入：被保证金通知单
        Map<Long, DynamicObject> suretyIdReleaseMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(r -> (Long) r.getDynamicObject("suretybill").getPkValue(), r -> r));
        QFilter qFilter = new QFilter("id", "in", suretyIdReleaseMap.keySet());
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "lastreleasedate,releaseamount,amount,"
                + "surplusamount,bizstatus,totalamount,prefutureamt,revenue_entry,entry,entry.debttype,entry.debtbillid,entry.suretyamount", qFilter.toArray());

        for (DynamicObject suretyBill : suretyBills) {
            DynamicObject releaseBill = suretyIdReleaseMap.get(suretyBill.getLong("id"));
            // 写入：源保证金台账
            setSrcSuretyBillValues(suretyBill, releaseBill);
            // Both maps are keyed by the same margin bill ids, so each loaded bill finds its debt
            // map here.
            Map<Long, BigDecimal> debitBillMap = suretyIdDebitMap.get(suretyBill.getLong("id"));
            // 写入：源单条目中的信用证保证金额
            DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
            // Only letter-of-credit rows whose debt bill was written back above are updated; other
            // debt types keep their stored amount.
            List<DynamicObject> debitBills = entryCol.stream()
                    .filter(f -> DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(f.getString("debttype")) && debitBillMap.containsKey(f.getLong("debtbillid")))
                    .collect(Collectors.toList());
            for (DynamicObject debitBill : debitBills) {
                BigDecimal suretyAmount = debitBillMap.get(debitBill.getLong("debtbillid"));
                // An empty amount leaves the row's existing value untouched.
                if(EmptyUtil.isEmpty(suretyAmount)){
                    continue;
                }
                debitBill.set("suretyamount", suretyAmount);
            }
        }
        SaveServiceHelper.save(suretyBills);
    }

    /**
     * 描述：写入单据分录债务状态
     * @param entrys  单据分录
     */
    private void writeEntryDebtStatus(DynamicObjectCollection entrys) {
        for (DynamicObject entry : entrys) {
            // Entries not marked for repaying debt keep their current status.
            if(!entry.getBoolean("repaydebt")){
                continue;
            }
            String bizType = entry.getString("debttype");
            String column = null;
            // 业务类型 是否信用证开证 单据类型，则查询信用证状态，单据状态
            if (DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(bizType)) {
                column = "creditstatus";
            } else if (DebtBillTypeEnum.CDM_PAYABLEBILL.getValue().equals(bizType)) {
                column = "draftbillstatus";
            } else if (DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue().equals(bizType)) {
                column = "bizstatus";
            }
            // Debt types other than letter of credit, payable draft or guarantee query nothing and
            // pass a null bill to the helper.
            DynamicObject bizBill = null;
            if (column != null) {
                // The debt type value doubles as the entity name to query, reading only the status
                // column chosen above.
                bizBill = QueryServiceHelper.queryOne(bizType, column, new QFilter[]{ new QFilter("id", "=", entry.getLong("debtbillid")) });
            }
            String debtStatus = SuretyBillHelper.getActDebtBizStatus(bizBill, bizType);
            entry.set("suretystatus", debtStatus);
        }
    }

    /**
     * 描述：写入被保证金通知单
     * @param suretyBill 被保证金通知单
     * @param releaseBill  保证金通知单
     */
    private void setSrcSuretyBillValues(DynamicObject suretyBill, DynamicObject releaseBill) {
        suretyBill.set("lastreleasedate", releaseBill.getDate("releasedate"));
        // 累计释放保证金额：被保证金通知单.累计释放保证金额 + 保证金通知单.释放金额
        BigDecimal releaseAmount = suretyBill.getBigDecimal("releaseamount").add(releaseBill.getBigDecimal("amount"));
        suretyBill.set("releaseamount", releaseAmount);
        // 被保证金通知单.剩余保证金金额 = 被保证金通知单.保证金金额 - 被保证金通知单.累计释放保证金额
        BigDecimal finAmount = suretyBill.getBigDecimal("amount");
        BigDecimal surplusAmount = finAmount.subtract(releaseAmount);
        suretyBill.set("surplusamount", surplusAmount);
        // 如果 剩余金额 为0写入被保证金通知单.业务状态为：已结束，被保证金通知单.预计收益清空，被保证金通知单.收入分录清空
        if(BigDecimal.ZERO.compareTo(surplusAmount) == 0){
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_END.getValue());
            suretyBill.set("prefutureamt", BigDecimal.ZERO);
            suretyBill.getDynamicObjectCollection("revenue_entry").clear();
        }else{
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_PART.getValue());
        }
        // 被保证金通知单.累计收入：被保证金通知单.累计收入 + 保证金通知单.实际收益
        BigDecimal totalRevenue = suretyBill.getBigDecimal("totalamount").add(releaseBill.getBigDecimal("realrevenue"));
        suretyBill.set("totalamount", totalRevenue);
    }

    /**
     * Only releases flagged as bearing revenue are matched, and only submitted settle-interest
     * bills are audited, with the "releaseAudit" option set to "true" for that operation.
     */
    private void auditSuretySettleInt(DynamicObject[] dataEntities) {
        Set<Object> releaseIds = Arrays.stream(dataEntities)
                .filter(rel -> rel.getBoolean("isrevenue"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourcebillid", "in", releaseIds);
        qFilter.and(new QFilter("datasource", "=", IntDataSource.SETTLEINT.getValue()));
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
        List<Object> revenueBills = QueryServiceHelper.queryPrimaryKeys("fbd_surety_settleint", qFilter.toArray(), null, -1);
        if (EmptyUtil.isNoEmpty(revenueBills)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("releaseAudit", "true");
            TmcOperateServiceHelper.execOperate("audit", "fbd_surety_settleint", revenueBills.toArray(), option);
        }
    }

    /**
     * Audits the linked revenue bills in the same transaction just before the release changes
     * commit.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        auditSuretySettleInt(dataEntities);
    }
}
