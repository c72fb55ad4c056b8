/* Stand-in for the treasury platform's interest result: the amount and its detail rows. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class IntBillInfo {

	private BigDecimal amount;
	private final List<IntBillDetailInfo> details = new ArrayList<>();

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public List<IntBillDetailInfo> getDetails() {
		return details;
	}
}
