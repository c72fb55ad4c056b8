/*
 * Checks at audit time that a surety release bill still fits its surety bill. For each bill it
 * reads the surety bill's released amount, total amount and end interest date from the database.
 * If the released amount plus this release exceeds the surety amount, it throws an exception. If
 * the release date falls on or before the end interest date, it records an error for that bill.
 */
package kd.tmc.fbd.business.validate.release;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 保证金存出单-审核-操作校验器
 * 
 */
public class SuretyReleaseAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * These are the three release bill fields that validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("amount");
        selector.add("releasedate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject releaseBill = extendData.getDataEntity();
            // Queries the surety bill by the id referenced on the release bill. The result is
            // dereferenced without a null check, so the record must exist.
            DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill", "endinstdate,intdate,releaseamount,amount",
                    new QFilter[] {new QFilter("id", "=", releaseBill.getDynamicObject("suretybill").getPkValue())});
            // For example, 600 already released plus a 500 release gives 1100, which exceeds a
            // surety amount of 1000 and throws. A total of exactly 1000 passes.
            BigDecimal releaseAmount = suretyBill.getBigDecimal("releaseamount").add(releaseBill.getBigDecimal("amount"));
            BigDecimal finAmount = suretyBill.getBigDecimal("amount");
            if (releaseAmount.compareTo(finAmount) > 0) {
                // Throwing, unlike addErrorMessage, stops validation for every remaining bill in
                // the array.
                throw new KDBizException(ResManager.loadKDString("存出金额超过了保证金金额，请检查。", "SuretyReleaseAuditValidator_0",
                        "tmc-fbd-business", new Object[0]));
            }
            
            Date releaseDate = releaseBill.getDate("releasedate");
            // Runs only when the surety bill has an end interest date. A release date equal to
            // that date is rejected, so only a strictly later date passes.
            Optional.ofNullable(suretyBill.getDate("endinstdate")).ifPresent(endInstDate -> {
                if (releaseDate.compareTo(endInstDate) <= 0) {
                    addErrorMessage(extendData, ResManager.loadKDString("存出日期需大于或等于上次收益日。",
                            "SuretyReleaseSubmitValidator_8", "tmc-fbd-business", new Object[0]));
                }
            });
        }
    }

}
