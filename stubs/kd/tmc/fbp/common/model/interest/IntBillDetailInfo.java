/* Stand-in for the treasury platform's interest detail row. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillDetailInfo {

	private final Date beginDate;
	private final Date endDate;
	private final long days;
	private final BigDecimal principal;
	private final BigDecimal rate;
	private final int basis;
	private final BigDecimal interest;

	public IntBillDetailInfo(Date beginDate, Date endDate, long days, BigDecimal principal, BigDecimal rate, int basis,
			BigDecimal interest) {
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.days = days;
		this.principal = principal;
		this.rate = rate;
		this.basis = basis;
		this.interest = interest;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public long getDays() {
		return days;
	}

	public BigDecimal getPrincipal() {
		return principal;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public int getBasis() {
		return basis;
	}

	public BigDecimal getInterest() {
		return interest;
	}
}
