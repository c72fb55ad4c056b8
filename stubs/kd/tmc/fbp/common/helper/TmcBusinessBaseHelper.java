/* Stand-in for the treasury platform's business helper: app of a form and exchange rates ("bd_exrate"). */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

	public static String getAppSource(String formId) {
		return formId.split("_")[0];
	}

	/** The newest rate effective on or before the date, null where there is none. */
	public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
		QFilter filter = new QFilter("fromcurrency", "=", fromCurrencyId).and("tocurrency", "=", toCurrencyId);
		for (DynamicObject rate : QueryServiceHelper.query("bd_exrate", "rate,effectdate", filter.toArray(), "effectdate desc", -1)) {
			if (!rate.getDate("effectdate").after(date)) {
				return rate.getBigDecimal("rate");
			}
		}
		return null;
	}
}
