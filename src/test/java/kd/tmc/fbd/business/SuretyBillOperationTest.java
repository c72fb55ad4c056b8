/*
 * Tests the save and submit operations of surety bills. Bills come from the shared surety setup
 * with their status cleared, so each starts as new and save assigns status A. The tests cover the
 * debt-amount limit with currency conversion, the fields each interest type and revenue way
 * require, and duplicate debt links across surety bills. They also cover the rules for limit-type
 * deposits, credit lines and accounts.
 */
package kd.tmc.fbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class SuretyBillOperationTest extends OperationTestBase {

	private DynamicObject letterOfCredit;

	@BeforeEach
	void storeLetterOfCredit() {
		letterOfCredit = letterOfCredit("open");
	}

	private DynamicObject newSuretyBill(Object... values) {
		// Clearing billstatus leaves the status for the save operation to set, and the unsaved
		// bill goes to run as an object.
		return set(suretyBill(letterOfCredit, "billstatus", null), values);
	}

	@Test
	void saveStoresTheBillAsSaved() {
		DynamicObject suretyBill = newSuretyBill();
		assertTrue(run("save", suretyBill).isSuccess());
		assertEquals("A", load(suretyBill).getString("billstatus"));
	}

	@Test
	void saveConvertsAndRoundsEachDebtBeforeComparingWithTheSurplus() {
		DynamicObject usd = save(bill("bd_currency", "amtprecision", 2));
		// Two rates exist for the second currency; the bill uses 7, since 8 would push even the
		// first case past the surplus.
		save(bill("bd_exrate", "fromcurrency", usd, "tocurrency", currency, "rate", 7, "effectdate", date("2025-12-01")));
		save(bill("bd_exrate", "fromcurrency", usd, "tocurrency", currency, "rate", 8, "effectdate", date("2026-02-01")));
		DynamicObject suretyBill = newSuretyBill();
		// Each debt is converted and rounded to two places before summing: 300.004 becomes 300.00
		// and 100 × 7 = 700, so the total of 1000.00 stays within the 1000 surplus.
		suretyBill.getDynamicObjectCollection("entry").get(0).set("suretyamount", new BigDecimal("300.004"));
		row(suretyBill, "entry", "debtcurrency", usd, "suretyamount", 100);
		assertTrue(run("save", suretyBill).isSuccess());

		suretyBill = newSuretyBill();
		// 300.005 rounds up to 300.01, so the sum of 1000.01 exceeds 1000.
		suretyBill.getDynamicObjectCollection("entry").get(0).set("suretyamount", new BigDecimal("300.005"));
		row(suretyBill, "entry", "debtcurrency", usd, "suretyamount", 100);
		OperationResult result = run("save", suretyBill);
		assertFalse(result.isSuccess());
		assertEquals("债务占用保证金金额合计必须小于等于剩余金额。", result.getMessage());
	}

	@Test
	void saveRequiresTheFieldsOfTheInterestTypeAndRevenueWay() {
		// A stage revenue way needs interest type, revenue plan and basis, and all three missing
		// fields are reported at once.
		OperationResult stage = run("save", newSuretyBill("interesttype", "", "revenueplan", null, "basis", null));
		assertEquals("当收益方式为固定频率收益时,利率类型不能为空。\n当收益方式为固定频率收益时,收益方案不能为空。\n"
				+ "当收益方式为固定频率收益时,计息基准不能为空。", stage.getMessage());
		// A fixed rate of zero counts as missing.
		assertEquals("定期利率（%）不能为空。", run("save", newSuretyBill("interestrate", 0)).getMessage());
		assertEquals("参考利率不能为空。", run("save", newSuretyBill("interesttype", "float")).getMessage());
		// Without an expiry date the demand rate is required, the same rate calcInt uses for such
		// bills.
		assertEquals("活期利率不能为空。", run("save", newSuretyBill("expiredate", null)).getMessage());
		// With no revenue, neither rate is needed.
		assertTrue(run("save", newSuretyBill("expiredate", null, "revenueway", "norevenue")).isSuccess());
	}

	@Test
	void submitMarksTheSavedBillSubmitted() {
		DynamicObject suretyBill = save(newSuretyBill("billstatus", "A"));
		assertTrue(run("submit", suretyBill).isSuccess());
		assertEquals("B", load(suretyBill).getString("billstatus"));
	}

	@Test
	void submitRejectsADebtThatAnotherSuretyBillHolds() {
		// An audited bill already holds the letter of credit in its debt row.
		DynamicObject other = save(newSuretyBill("billstatus", "C"));
		DynamicObject suretyBill = save(newSuretyBill("billstatus", "A"));
		OperationResult result = run("submit", suretyBill);
		assertFalse(result.isSuccess());
		assertEquals("债务单据LC-1已关联保证金，不允许重复关联，请修改。", result.getMessage());

		// Changing only the other row's debt type ends the clash, so the duplicate check matches
		// on type as well as id.
		other.getDynamicObjectCollection("entry").get(0).set("debttype", "cdm_payablebill");
		save(other);
		assertTrue(run("submit", suretyBill).isSuccess());
	}

	@Test
	void submitChecksLimitTypeCreditLinesAndAccounts() {
		DynamicObject nonLimit = save(bill("fbd_investvarieties", "islimitsurety", false));
		DynamicObject limit = save(bill("fbd_investvarieties", "islimitsurety", true));
		DynamicObject openCredit = save(bill("cfm_creditlimit", "isclose", false));
		DynamicObject closedCredit = save(bill("cfm_creditlimit", "isclose", true));
		DynamicObject account = save(bill("bd_accountbanks"));

		// A non-limit variety with credit rows and the same account for settlement and surety fail
		// together.
		DynamicObject suretyBill = newSuretyBill("investvarieties", nonLimit, "settleaccount", account, "finaccount", account);
		row(suretyBill, "entry_credit", "creditbillid", openCredit);
		row(suretyBill, "entry_credit", "creditbillid", closedCredit);
		assertEquals("非额度保证金不能关联授信。\n活期账户和保证金账户不能相同。", run("submit", save(suretyBill)).getMessage());

		// A second row for the same open credit line is added; with the limit variety the debt row
		// now fails, and only one open credit line is allowed.
		row(suretyBill, "entry_credit", "creditbillid", openCredit);
		suretyBill.set("investvarieties", limit);
		suretyBill.set("finaccount", null);
		assertEquals("额度保证金不能关联债务。\n一笔保证金存入单只能关联一笔未关闭的授信额度单。", run("submit", save(suretyBill)).getMessage());
	}
}
