/*
 * Fills in the accrual figures on a surety revenue accrual bill when it is saved. process chooses
 * a path for each bill by its revenuetype. The revenue type computes interest from the source
 * surety bill between prestartdate and bizdate. Any other type is treated as pushed from a release
 * bill: the bill is marked submitted, the release bill and its surety bill are loaded, the start
 * date, end date and surplus fields are set, and interest is recomputed from the release bill.
 * Both paths write the amount to predictpreinstamt and pass any detail lines to the helper for
 * entrys.
 */
package kd.tmc.fbd.business.oppservice.suretystlint;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金收益预提 - 保存操作服务
 * 
 */
public class SuretySettleIntSaveService extends AbstractTmcBizOppService {

	/**
	 * Loads the header fields that either path reads or overwrites.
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
		selector.add("surplusamount");
		return selector;
	}

    /**
     * Each bill is handled on its own. Any revenuetype other than the revenue value, including
     * null, takes the pushed path.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            String revenueSort = dataEntity.getString("revenuetype");
            if (RevenueTypeEnum.REVENUE.getValue().equals(revenueSort)) {
                createByNormalSave(dataEntity);
            } else {
                createByBotpSave(dataEntity);
            }
        }
    }


	/**
	 * 正常产生结息单
	 * @param dataEntity
	 */
	private void createByNormalSave(DynamicObject dataEntity) {
		// 源单保证金id
        Long sourceBillId = dataEntity.getLong("sourcebillid");
        // Without a source bill id there is nothing to compute from, so the bill is left
        // unchanged.
        if (EmptyUtil.isNoEmpty(sourceBillId)) {
            // 起息日期
            Date beginDate = dataEntity.getDate("prestartdate");
            Date endDate = dataEntity.getDate("bizdate");
            // 预提利息
            IntBillInfo intBill = SuretyIntCalcHelper.callInt(sourceBillId, beginDate, endDate, true);
            if (intBill != null) {
                dataEntity.set("predictpreinstamt", intBill.getAmount());
                DynamicObjectCollection  entrys = dataEntity.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                    // Detail lines go to the helper only when the result has any.
                    SuretyIntCalcHelper.addDetail(entrys, intBill.getDetails());
                }
            }
        }
	}

	/**
	 * 保证金存出生成收益预提
	 * @param dataEntity
	 */
	private void createByBotpSave(DynamicObject dataEntity) {
		// 下推的情况下,为已提交态 
		dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
		// 获取源单存出单
		Long suretyReleaseId = dataEntity.getLong("sourcebillid");
		// On this path the source bill id is used as a release bill id rather than a surety bill
		// id. Both the release bill and its surety bill reference are dereferenced directly, so
		// they must exist.
		DynamicObject suretyReleaseBill = TmcDataServiceHelper.loadSingle(suretyReleaseId, "fbd_suretyreleasebill");
		// 保证金单
		Object suretyBillPk = suretyReleaseBill.getDynamicObject("suretybill").getPkValue();
        // Loads only the surety bill fields that the date helpers and the surplus assignment below
        // use.
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillPk, "fbd_suretybill",
            "surplusamount,endinstdate,intdate,productfactory");
		// 金融产品
		DynamicObject productFactory = suretyBill.getDynamicObject("productfactory");
		// 结息日期
		Date bizDate = dataEntity.getDate("bizdate");
        // 起息日期
        dataEntity.set("prestartdate", SuretyIntCalcHelper.getBeginIntDate(suretyBill));
        // 止息日期
        dataEntity.set("prestenddate", SuretyBillHelper.getEndIntDate(productFactory, bizDate));
		// 剩余金额
		dataEntity.set("surplusamount", suretyBill.getBigDecimal("surplusamount"));
		// 预提利息重新计算
		IntBillInfo intBill = SuretyHelper.calcReleaseIntNew(suretyReleaseBill);
		// Interest is computed from the release bill alone, so the dates just set on this bill are
		// not passed to the calculation. A null result keeps the previous amount.
		if (intBill != null) {
		    dataEntity.set("predictpreinstamt", intBill.getAmount());
		    DynamicObjectCollection  entrys = dataEntity.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                SuretyIntCalcHelper.addDetail(entrys, intBill.getDetails());
            }
	    }
	}
	
	
}
