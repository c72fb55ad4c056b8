/*
 * Recomputes accrued interest on surety revenue accrual bills at submit time. Only bills whose
 * revenuetype is the revenue value are recomputed, using the source surety bill id and the range
 * from prestartdate to bizdate. Bills of other types keep the figures set when they were saved.
 * The result is written to predictpreinstamt, and any detail lines are passed to the helper for
 * entrys.
 */
package kd.tmc.fbd.business.oppservice.suretystlint;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金收益预提 - 提交操作服务
 * 
 */
public class SuretySettleIntSubmitService extends AbstractTmcBizOppService {

	/**
	 * Also loads entrys and its interest columns so the detail lines added during submit land on
	 * loaded rows.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("sourcebillid");
		selector.add("revenuetype");
		selector.add("prestartdate");
		selector.add("prestenddate");
		selector.add("expiredate");
		selector.add("bizdate");
        selector.add("predictpreinstamt");
        selector.add("actpreinstamt");
        selector.add("entrys");
        selector.add("entrys.seq");
        selector.add("entrys.inststartdate");
        selector.add("entrys.instenddate");
        selector.add("entrys.instdays");
        selector.add("entrys.instprincipalamt");
        selector.add("entrys.rate");
        selector.add("entrys.ratetrandays");
        selector.add("entrys.instamt");
		return selector;
	}

	@Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            String revenueType = dataEntity.getString("revenuetype");
            // Bills of any other revenue type, including pushed ones, are skipped here.
            if (RevenueTypeEnum.REVENUE.getValue().equals(revenueType)) {
                createByNormalSubmit(dataEntity);
            }

        }
    }


    /**
     * 正常流程结息
     * @param dataEntity
     */
 	private void createByNormalSubmit(DynamicObject dataEntity) {
        // 源单保证金id
        Long sourceId = dataEntity.getLong("sourcebillid");
        // A missing source id leaves the bill exactly as it was saved.
        if (EmptyUtil.isNoEmpty(sourceId)) {
            // 起息日期
            Date beginDate = dataEntity.getDate("prestartdate");
            Date endDate = dataEntity.getDate("bizdate");
            // 预提利息
            IntBillInfo intBill = SuretyIntCalcHelper.callInt(sourceId, beginDate, endDate, true);
            // A null result keeps the amount already stored on the bill.
            if (intBill != null) {
                dataEntity.set("predictpreinstamt", intBill.getAmount());
                DynamicObjectCollection entrys =  dataEntity.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                    SuretyIntCalcHelper.addDetail(entrys, intBill.getDetails());
                }
            }
        }
	}

}
