/*
 * Computes simple interest on surety deposits and writes it into entry rows. calcInt is the core,
 * shared by callInt, RevenuePlanCalHelper and SuretyHelper: it counts whole days between two dates
 * and picks the rate from the surety bill. It then returns one total with a single detail, or null
 * when there is nothing to count. getBeginIntDate supplies the usual start date, and addDetail
 * copies details into a row collection.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金计息：利息 = 本金 × 利率 / 100 × 天数 / 计息基准，保留两位小数；天数算头不算尾。
 */
public class SuretyIntCalcHelper {

	/**
	 * 起息日：已计息的保证金从上次计息日起，否则从存入单起息日起
	 */
	public static Date getBeginIntDate(DynamicObject suretyBill) {
		Date endInstDate = suretyBill.getDate("endinstdate");
		return endInstDate != null ? endInstDate : suretyBill.getDate("intdate");
	}

	/**
	 * 保证金存入单剩余金额在期间内的利息，单据不存在或期间不足一天时为空
	 */
	public static IntBillInfo callInt(Long suretyBillId, Date beginDate, Date endDate, boolean isPreInt) {
		DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId, "fbd_suretybill");
		// Uses the stored surplus as principal and returns null both for an unknown id and
		// whenever calcInt does.
		return suretyBill == null ? null : calcInt(suretyBill, suretyBill.getBigDecimal("surplusamount"), beginDate, endDate);
	}

	/**
	 * 以利息明细替换分录行
	 */
	public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailInfo> details) {
		// Existing rows are dropped first, so a second call does not duplicate them.
		entrys.clear();
		for (IntBillDetailInfo detail : details) {
			DynamicObject entry = entrys.addNew();
			// Read after addNew, so seq runs 1, 2, 3 from the first row.
			entry.set("seq", entrys.size());
			entry.set("inststartdate", detail.getBeginDate());
			entry.set("instenddate", detail.getEndDate());
			entry.set("instdays", detail.getDays());
			entry.set("instprincipalamt", detail.getPrincipal());
			entry.set("rate", detail.getRate());
			entry.set("ratetrandays", detail.getBasis());
			entry.set("instamt", detail.getInterest());
		}
	}

	/**
	 * 本金在期间内按保证金存入单利率计算的利息，期间不足一天时为空
	 */
	static IntBillInfo calcInt(DynamicObject suretyBill, BigDecimal principal, Date beginDate, Date endDate) {
		if (beginDate == null || endDate == null) {
			return null;
		}
		ZoneId zone = ZoneId.systemDefault();
		// Both dates become local days in the system zone, so the start day counts and the end day
		// does not; a start equal to the end gives 0.
		long days = ChronoUnit.DAYS.between(beginDate.toInstant().atZone(zone).toLocalDate(), endDate.toInstant().atZone(zone).toLocalDate());
		// Zero or negative spans, such as an end before the start, give no interest record at all.
		if (days <= 0) {
			return null;
		}
		BigDecimal rate;
		// A bill without an expiry date earns the demand rate, whatever its interest type.
		if (suretyBill.getDate("expiredate") == null) {
			rate = suretyBill.getBigDecimal("demandrate");
		} else if (InterestTypeEnum.FLOAT.getValue().equals(suretyBill.getString("interesttype"))) {
			rate = suretyBill.getBigDecimal("referencerate.rate");
		} else {
			rate = suretyBill.getBigDecimal("interestrate");
		}
		// A missing rate yields zero interest but still one detail row.
		rate = rate == null ? BigDecimal.ZERO : rate;
		String basisText = suretyBill.getString("basis");
		// A blank basis defaults to 360; a non-numeric one throws NumberFormatException.
		int basis = EmptyUtil.isEmpty(basisText) ? 360 : Integer.parseInt(basisText);
		// Dividing once at the end keeps full precision until the two-place rounding: 1200 at 3.6
		// over 364 days on a 360 basis gives 1200 × 3.6 × 364 / 36000 = 43.68.
		BigDecimal interest = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
				.divide(BigDecimal.valueOf(100L * basis), 2, RoundingMode.HALF_UP);
		IntBillInfo intBill = new IntBillInfo();
		intBill.setAmount(interest);
		intBill.getDetails().add(new IntBillDetailInfo(beginDate, endDate, days, principal, rate, basis, interest));
		return intBill;
	}
}
