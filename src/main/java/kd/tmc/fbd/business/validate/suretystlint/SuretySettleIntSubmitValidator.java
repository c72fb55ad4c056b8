/*
 * Checks settlement-interest revenue bills on submit and adds errors, plus one warning, per
 * entity. Release-revenue bills are rejected outright. Any other bill fails if its expiry date is
 * not after its start date, if another bill in the same batch shares its source surety bill, or if
 * that surety bill already has a submitted settle-interest revenue bill. It also fails if its
 * start date differs from the begin interest date derived from the surety bill. Other saved
 * revenue records under the same surety bill only produce a warning.
 */
package kd.tmc.fbd.business.validate.suretystlint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretySettleIntSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the fields validate reads from each entity, so they are loaded before validation.
        List<String> selector = super.getSelector();
        selector.add("expiredate");
        selector.add("prestartdate");
        selector.add("sourcebillid");
        selector.add("org");
        selector.add("endinstdate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The duplicate ids are computed once for the whole batch before the loop. Every entity
        // whose source bill id appears in the result is flagged, the first occurrence included.
        List<Long> repeatList = this.validRepeatSubmit(dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            String revenueType = revenue.getString("revenuetype");
            // Release-revenue bills get only this error, because the else branch holds all the
            // other checks.
            if (RevenueTypeEnum.RELEASE_REV.getValue().equals(revenueType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存出收益类型的收益单据此处不允许提交。", "SuretySettleIntSubmitValidator_5", "tmc-fbd-business", new Object[0]));
            } else {
                Date expireDate = revenue.getDate("expiredate");
                Date revenueStartDate = revenue.getDate("prestartdate");
                // Both dates must be present for the check to run. Equal dates fail too, e.g. a
                // start and an expiry on the same day give compareTo 0 and an error.
                if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(revenueStartDate) && expireDate.compareTo(revenueStartDate) <= 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("到期日期必须大于起息日。", "SuretySettleIntSaveValidator_0", "tmc-fbd-business", new Object[0]));
                }

                Long sourceBillId = revenue.getLong("sourcebillid");
                if (repeatList.contains(sourceBillId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一保证金存入单下的收益单不允许批量提交。", "SuretySettleIntSubmitValidator_1", "tmc-fbd-business", new Object[0]));
                }

                // When no surety bill matches the id, the submitted-bill, saved-bill and
                // start-date checks are all skipped.
                QFilter idFilter = new QFilter("id", "=", sourceBillId);
                DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill", "id,billno,endinstdate,org,intdate", idFilter.toArray());
                if (!EmptyUtil.isEmpty(suretyBill)) {
                    // Revenue bills are tied to the surety bill through its bill number stored in
                    // loanbillno, limited to the settle-interest data source.
                    QFilter qFilter = new QFilter("loanbillno", "=", suretyBill.getString("billno"));
                    qFilter.and(new QFilter("datasource", "=", IntDataSource.SETTLEINT.getValue()));
                    QFilter submitFilter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
                    // Any one already-submitted revenue bill blocks this submit, and its bill
                    // number is placed into the message.
                    DynamicObject submitRev = TmcDataServiceHelper.loadSingle("fbd_surety_settleint", "billno", new QFilter[] {qFilter, submitFilter});
                    if (EmptyUtil.isNoEmpty(submitRev)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("保证金存入单存在已提交的收益单%s，请先审核或撤销。", "SuretySettleIntSubmitValidator_2", "tmc-fbd-business", new Object[]{submitRev.getString("billno")}));
                    }

                    // Excludes the bill being submitted by primary key, so it does not count
                    // itself as another saved record.
                    QFilter saveFilter = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()).and("id", "!=", revenue.getPkValue());
                    boolean existsSave = TmcDataServiceHelper.exists("fbd_surety_settleint", qFilter.and(saveFilter).toArray());
                    if (existsSave) {
                        // Added at warning level rather than as an error, so the message asks the
                        // user whether to continue instead of rejecting the bill.
                        this.addMessage(dataEntity, ResManager.loadKDString("当前收益单存在其它暂存状态的收益记录，是否继续提交当前收益单？", "SuretySettleIntSubmitValidator_3", "tmc-fbd-business", new Object[0]), ErrorLevel.Warning);
                    }

                    Date startInstDate = revenue.getDate("prestartdate");
                    if (EmptyUtil.isNoEmpty(startInstDate)) {
                        // The same begin-date comparison as on audit: any difference between the
                        // stored start date and the recalculated one rejects the submit.
                        Date beginDate = SuretyIntCalcHelper.getBeginIntDate(suretyBill);
                        if (startInstDate.compareTo(beginDate) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("收益单起息日发生了变化，请在单据页面确认后提交。", "SuretySettleIntSubmitValidator_4", "tmc-fbd-business", new Object[0]));
                        }
                    }
                }
            }
        }

    }

    // Collects source bill ids that occur more than once in the batch.
    private List<Long> validRepeatSubmit(ExtendedDataEntity[] dataEntities) {
        int length = dataEntities.length;
        List<Long> repeatList = new ArrayList<>(length);
        // An empty batch gives an empty list, so no entity is flagged as repeated.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return repeatList;
        } else {
            List<Long> existsList = new ArrayList<>(length);

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject revenue = dataEntity.getDataEntity();
                Long sourceBillId = revenue.getLong("sourcebillid");
                // existsList holds every id seen so far. Each later occurrence adds the id again,
                // so ids [5, 7, 5, 5] give repeatList [5, 5].
                if (existsList.contains(sourceBillId)) {
                    repeatList.add(sourceBillId);
                }

                existsList.add(sourceBillId);
            }

            return repeatList;
        }
    }
}
