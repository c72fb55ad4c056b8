/*
 * Stops revenue bills from passing audit here unless the option variables carry a "releaseAudit"
 * key. For each bill it rejects the release-revenue type. When the bill has a start date, it loads
 * the source surety bill and compares that date with the begin interest date that
 * SuretyIntCalcHelper derives from the source bill. Any mismatch raises an error.
 */
package kd.tmc.fbd.business.validate.suretystlint;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretySettleIntAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the three fields that validate reads, so they are loaded onto each data entity.
        List<String> selector = super.getSelector();
        selector.add("revenuetype");
        selector.add("prestartdate");
        selector.add("sourcebillid");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            Map<String, String> variables = this.getOption().getVariables();
            // When the option variables contain releaseAudit, every check below is skipped for
            // every entity.
            if (!variables.containsKey("releaseAudit")) {
                String revenueType = revenue.getString("revenuetype");
                if (RevenueTypeEnum.RELEASE_REV.getValue().equals(revenueType)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存出收益类型的收益单据此处不允许审核。", "SuretySettleIntAuditValidator_1", "tmc-fbd-business", new Object[0]));
                }

                Date startInstDate = revenue.getDate("prestartdate");
                // Without a start date there is nothing to compare, so the source-bill lookup is
                // not made.
                if (EmptyUtil.isNoEmpty(startInstDate)) {
                    QFilter idFilter = new QFilter("id", "=", revenue.getLong("sourcebillid"));
                    DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill", "id,endinstdate,org,intdate", idFilter.toArray());
                    // If no surety bill matches sourcebillid, the date check is skipped without an
                    // error.
                    if (EmptyUtil.isNoEmpty(suretyBill)) {
                        Date beginDate = SuretyIntCalcHelper.getBeginIntDate(suretyBill);
                        // Any difference in milliseconds flags the bill, time of day included, so
                        // a begin date recalculated after the bill was saved forces the user to
                        // confirm it on the bill page.
                        if (startInstDate.compareTo(beginDate) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("收益单起息日发生了变化，请在单据页面确认后提交。", "SuretySettleIntSubmitValidator_4", "tmc-fbd-business", new Object[0]));
                        }
                    }
                }
            }
        }

    }
}
