/*
 * Checks a surety append bill before it is submitted, reporting each failure through
 * addErrorMessage against the bill being checked. validate runs the date checks first and the
 * amount checks second. Only when both pass does it compare each debt row with the linked surety
 * deposit bill and with approved credit usage. The fields added in getSelector must be loaded for
 * the later reads of the bill and its debt rows to find their values.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金追加单提交操作校验器
 *
 */
public class SuretyAppendSubmitValidator extends AbstractTmcBizOppValidator {

	/**
	 * Joins an entry name and a field name into a path such as "entry.appendamt", the form used
	 * both in the selector and in the query on the deposit bill.
	 */
	private static final String PERIOD_CHAR = ".";
	private static final String COMMA_CHAR = ",";
	/**
	 * Resource project name passed to ResManager.loadKDString, so each message key is looked up in
	 * this project's texts.
	 */
	private static final String SYSTEM_TYPE = "tmc-fbd-business";
	
	/**
	 * Extends the base selector so that the dates, amounts, deposit bill reference and debt row
	 * fields read in validate are loaded on each bill.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("intdate");
		selector.add("billno");
		selector.add("expiredate");
		selector.add("appendintdate");
		selector.add("suretybill");
		selector.add("entry");
		selector.add(String.join(PERIOD_CHAR, "entry", "appendamt"));
		selector.add("releasecreditamt"); // 释放金额
		selector.add("appendamount");
		selector.add("appendflag");
		selector.add("debtbillno");		// 债务信息分录-债务单据编号
		selector.add("debtamt");		// 债务信息分录-债务金额
		selector.add("creditamount");
		selector.add("currency");
		selector.add("credit");
		return selector;
	}
	
	/**
	 * Query fields for the deposit bill's debt rows; joined with commas they give
	 * "entry.debtbillno,entry.debtamt", and the loop further down treats each returned row as one
	 * debt entry.
	 */
	private static final String[] entry_prop = {
			String.join(PERIOD_CHAR, "entry", "debtbillno"),
			String.join(PERIOD_CHAR, "entry", "debtamt")
	};
	
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity append : dataEntity) {
			// The && short-circuits: a bill whose dates fail is not checked for amounts, and the
			// release check runs only when validateAppendAmt returns true.
			if( validateAppendDate(append) && validateAppendAmt(append)) {
				this.validateReleaseAmt(append);
			}
		}
	}

	/**
	 * 追加金额校验
	 * @param append　保证金追加单数据
	 * @return 校验是否通过
	 */
	private boolean validateAppendAmt(ExtendedDataEntity append) {
		DynamicObject appendEntity = append.getDataEntity();
		// When appendflag is set, the method returns false with no message, so the bill gets no
		// amount errors and the release check is skipped for it.
		if (appendEntity.getBoolean("appendflag")) {
			return false;
		}
		DynamicObjectCollection appendEntryCol = appendEntity.getDynamicObjectCollection("entry");
		// Every row with an empty append amount gets its own message, numbered from 1, yet these
		// rows alone do not make the method return false.
		for (int rowIdx = 0; rowIdx < appendEntryCol.size(); rowIdx++) {
			DynamicObject appendEntry = appendEntryCol.get(rowIdx);
			BigDecimal appendAmt = appendEntry.getBigDecimal("appendamt");
			if (appendAmt == null) {
				String showMsg = ResManager.loadKDString("债务信息分录第%s行“追加金额”不能为空。", "SuretyAppendSubmitValidator_6", SYSTEM_TYPE, new Object[] {rowIdx + 1});
				this.addErrorMessage(append, showMsg);
			}
		}
		// Empty amounts are left out of the sum; for rows of 30, 50 and empty, the total is 80.
		BigDecimal totalAppendAmt = appendEntryCol.stream()
				.filter(f -> EmptyUtil.isNoEmpty(f.getBigDecimal("appendamt")))
				.map(e -> e.getBigDecimal("appendamt"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		// With a header append amount of 70, the total of 80 is larger, so the bill fails; a total
		// equal to the header amount passes.
		if( totalAppendAmt.compareTo(appendEntity.getBigDecimal("appendamount")) > 0) {
			String showMsg = ResManager.loadKDString("债务信息分录追加金额合计必须小于等于该单据的追加金额。", "SuretyAppendSubmitValidator_0", SYSTEM_TYPE, new Object[0]);
			this.addErrorMessage(append, showMsg);
			return false;
		}
		return true;
	}

	/**
	 * 释放授信金额校验
	 * @param append　保证金追加单数据
	 */
	private void validateReleaseAmt(ExtendedDataEntity append) {
		DynamicObject appendEntity = append.getDataEntity();
		DynamicObjectCollection debitEntries = appendEntity.getDynamicObjectCollection("entry");	// 债务信息分录集合
		// No debt rows means there is nothing to release, so the deposit bill is not queried.
		if( EmptyUtil.isEmpty(debitEntries) ) {
			return;
		}
		// The deposit bill reference is present here because validateAppendDate has already
		// rejected bills without one.
		DynamicObjectCollection suretyBill = QueryServiceHelper.query(
				"fbd_suretybill",
				String.join(COMMA_CHAR, entry_prop),
				new QFilter[] {
						new QFilter("id", "=", appendEntity.getDynamicObject("suretybill").getPkValue())
				});
		// If the deposit bill query returns no rows, the whole release check is skipped.
		if( EmptyUtil.isEmpty(suretyBill)) {
			return;
		}
		for (DynamicObject debitEntry : debitEntries) {
			// 授信项目为空则跳过
			if (EmptyUtil.isEmpty(debitEntry.getDynamicObject("credit"))){
				continue;
			}
			String debitBillNo = debitEntry.getString("debtbillno");
			// Looks for an audited credit use record of the row's credit item whose source bill
			// number is the row's debt bill number; a row with no such record is skipped.
			QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT .getValue());
			qFilter.and(new QFilter("creditlimit", "=", debitEntry.getDynamicObject("credit").getPkValue()))
					.and(new QFilter("sourcebillno", "=", debitBillNo));
			DynamicObject creditUse = QueryServiceHelper.queryOne("cfm_credituse", "realamt", qFilter.toArray());

			if(EmptyUtil.isEmpty(creditUse)) {
				continue;
			}
			BigDecimal creditAmt = creditUse.getBigDecimal("realamt");
			BigDecimal releaseAmt = debitEntry.getBigDecimal("releasecreditamt");
			// The amounts are compared only when both are present; against a realamt of 100, a
			// release of 100 passes and 100.01 fails. The first failure ends the check for the
			// whole bill, so later rows are not examined.
			if( EmptyUtil.isNoEmpty(creditAmt) &&
					EmptyUtil.isNoEmpty(releaseAmt) &&
					releaseAmt.compareTo(creditAmt) > 0) {
				String showMsg = ResManager.loadKDString("单据：%s 释放授信金额必须小于等于该单据的授信占用金额。", "SuretyAppendSubmitValidator_4", SYSTEM_TYPE, new Object[] {debitBillNo});
				this.addErrorMessage(append, showMsg);
				return;
			}
			// Each deposit row with the same debt bill number must carry the same debt amount,
			// compared with compareTo so that 100 and 100.00 count as equal; a mismatch reports
			// the bill number as not found and ends the check.
			for (DynamicObject surety : suretyBill) {
				if( !debitBillNo.equals(surety.getString(String.join(PERIOD_CHAR, "entry", "debtbillno"))) ) {
					continue;
				}
				if( debitEntry.getBigDecimal("debtamt").compareTo(surety.getBigDecimal(String.join(PERIOD_CHAR, "entry", "debtamt"))) != 0) {
					String showMsg = ResManager.loadKDString("单据：%s 信息不存在。", "SuretyAppendSubmitValidator_5", SYSTEM_TYPE, new Object[] {debitBillNo});
					this.addErrorMessage(append, showMsg);
					return;
				}
			}
		}
	}

	/**
	 * Returns true only when the bill has a deposit bill in audited status and the append interest
	 * date is no earlier than intdate, no later than expiredate when that is set, and strictly
	 * after the deposit bill's endinstdate when that is set; the first failed rule adds one
	 * message and returns false.
	 */
	private boolean validateAppendDate(ExtendedDataEntity extendData) {
		DynamicObject appendEntity = extendData.getDataEntity();
		String billNO = appendEntity.getString("billno");
		Date appendIntDate = appendEntity.getDate("appendintdate");
		DynamicObject suretyBill = appendEntity.getDynamicObject("suretybill");
		if (EmptyUtil.isEmpty(suretyBill)) {
			String showMsg = ResManager.loadKDString("单据：%s 请先选择“保证金存入单据”。", "SuretyAppendSubmitValidator_1", SYSTEM_TYPE, new Object[] {billNO});
			this.addErrorMessage(extendData, showMsg);
			return false;
		}
		// 已审核状态的才可以被追加
		if(!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus")) ) {
			String showMsg = ResManager.loadKDString("保证金存入单据%s状态不为已审核。", "SuretyAppendSubmitValidator_7", SYSTEM_TYPE, new Object[] {suretyBill.getString("billno")});
			this.addErrorMessage(extendData, showMsg);
			return false;
		}

		// intdate and expiredate are read from the append bill itself; because before is strict, a
		// date equal to intdate passes.
		if( appendIntDate.before(extendData.getDataEntity().getDate("intdate"))) {
			String showMsg = ResManager.loadKDString("单据：%s 追加起息日必须大于等于保证金存入单的起息日。", "SuretyAppendSubmitValidator_2", SYSTEM_TYPE, new Object[] {billNO});
			this.addErrorMessage(extendData, showMsg);
			return false;
		}
		if(	EmptyUtil.isNoEmpty(extendData.getDataEntity().getDate("expiredate")) &&
				appendIntDate.after(extendData.getDataEntity().getDate("expiredate"))) {
			String showMsg = ResManager.loadKDString("单据：%s 追加日期必须小于等于保证金存入单的到期日。", "SuretyAppendSubmitValidator_3", SYSTEM_TYPE, new Object[] {billNO});
			this.addErrorMessage(extendData, showMsg);
			return false;
		}

		Date endInstDate = suretyBill.getDate("endinstdate");
		// compareTo <= 0 also rejects a date equal to the last interest date: with endinstdate on
		// the 10th, an append date of the 10th fails and the 11th passes.
		if( EmptyUtil.isNoEmpty(endInstDate) && appendIntDate.compareTo(endInstDate) <= 0) {
			String showMsg = ResManager.loadKDString("单据：%s 追加计息日必须大于存入单的上次计息日。",
					"SuretyAppendAuditValidator_0", SYSTEM_TYPE, new Object[] {billNO});
			this.addErrorMessage(extendData, showMsg);
			return false;
		}

		return true;
	}

}
