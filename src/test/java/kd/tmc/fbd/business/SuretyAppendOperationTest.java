/*
 * Tests the submit, audit and unaudit operations of surety append bills. Each test starts from an
 * open letter of credit, an audited surety bill of 1000 with 300 held for that letter, and a
 * credit use of 200 on it. It also has an unsaved append of 200 whose single debt row appends 200
 * and returns 50 of credit. Audit is checked against the surety bill, letter of credit and credit
 * use it writes to, and unaudit against what happened to the surety bill after the append.
 */
package kd.tmc.fbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SuretyAppendOperationTest extends OperationTestBase {

	private DynamicObject letterOfCredit;
	private DynamicObject suretyBill;
	private DynamicObject creditUse;
	private DynamicObject append;

	@BeforeEach
	void storeBills() {
		letterOfCredit = letterOfCredit("open");
		suretyBill = save(suretyBill(letterOfCredit));
		DynamicObject creditLimit = save(bill("cfm_creditlimit"));
		creditUse = save(bill("cfm_credituse", "billstatus", "C", "creditlimit", creditLimit, "sourcebillno", "LC-1", "realamt", 200));
		append = bill("fbd_suretyappend", "billno", "SA-1", "billstatus", "A", "suretybill", suretyBill, "org", org,
				"currency", currency, "intdate", date("2026-01-01"), "expiredate", date("2026-12-31"),
				"appendintdate", date("2026-03-01"), "appendamount", 200, "appendflag", false);
		row(append, "entry", "debttype", "lc_lettercredit", "debtbillid", letterOfCredit.getPkValue(), "debtbillno", "LC-1",
				"debtamt", 500, "appendamt", 200, "releasecreditamt", 50, "credit", creditLimit, "suretystatus", "guaranting",
				"debtcurrency", currency);
	}

	/**
	 * Each call saves the append again with the row edits, which stay in place for the calls after
	 * it.
	 */
	private String submit(Object... values) {
		set(append.getDynamicObjectCollection("entry").get(0), values);
		return run("submit", save(append)).getMessage();
	}

	@Test
	void submitPassesAnAppendWithinTheSuretyBill() {
		assertTrue(run("submit", save(append)).isSuccess());
		assertEquals("B", load(append).getString("billstatus"));
	}

	@Test
	void submitNamesTheSuretyBillThatIsNotAudited() {
		// Status B means submitted but not audited.
		save(set(suretyBill, "billstatus", "B"));
		assertEquals("保证金存入单据SB-1状态不为已审核。", submit());
	}

	@Test
	void submitKeepsTheAppendDateWithinTheSuretyBillPeriod() {
		// The append date is moved before the interest date, then past expiry, then back inside.
		// Finally the surety bill's last interest date is set equal to it, and that date must be
		// strictly earlier.
		append.set("appendintdate", date("2025-12-31"));
		assertEquals("单据：SA-1 追加起息日必须大于等于保证金存入单的起息日。", submit());
		append.set("appendintdate", date("2027-01-01"));
		assertEquals("单据：SA-1 追加日期必须小于等于保证金存入单的到期日。", submit());
		append.set("appendintdate", date("2026-03-01"));
		save(set(suretyBill, "endinstdate", date("2026-03-01")));
		assertEquals("单据：SA-1 追加计息日必须大于存入单的上次计息日。", submit());
	}

	@Test
	void submitChecksRowAmountsAgainstTheAppendAndTheCreditUse() {
		assertEquals("债务信息分录第1行“追加金额”不能为空。", submit("appendamt", null));
		// 300 on the row exceeds the append's 200.
		assertEquals("债务信息分录追加金额合计必须小于等于该单据的追加金额。", submit("appendamt", 300));
		// With appendflag set, the same 300 row passes the sum check.
		append.set("appendflag", true);
		assertTrue(run("submit", save(append)).isSuccess());
		append.set("appendflag", false);
		// Releasing 250 exceeds the credit use's realamt of 200; releasecreditamt is put back to
		// 50 in the next call.
		assertEquals("单据：LC-1 释放授信金额必须小于等于该单据的授信占用金额。", submit("appendamt", 200, "releasecreditamt", 250));
		assertEquals("单据：LC-1 信息不存在。", submit("releasecreditamt", 50, "debtamt", 600));
	}

	@Test
	void auditAddsTheAppendToTheSuretyBillAndItsDebt() {
		// Audit runs on the saved append by id, without a submit first.
		assertTrue(run("audit", save(append)).isSuccess());
		DynamicObject stored = load(suretyBill);
		// Amount and surplus are 1000 + 200, the debt row and the letter of credit are 300 + 200,
		// and 200 − 50 stays in use on the credit.
		assertAmount("1200", stored.getBigDecimal("amount"));
		assertAmount("200", stored.getBigDecimal("appendedamt"));
		assertAmount("1200", stored.getBigDecimal("surplusamount"));
		assertAmount("500", stored.getDynamicObjectCollection("entry").get(0).getBigDecimal("suretyamount"));
		assertAmount("500", load(letterOfCredit).getBigDecimal("totalsuretymoney"));
		assertAmount("150", load(creditUse).getBigDecimal("realamt"));
		// 1200 x 3.6% over 364 days of 360
		assertAmount("43.68", stored.getBigDecimal("prefutureamt"));
		// calcInt yields a single detail, so the plan holds one row, priced from the bill's
		// interest date rather than the append date.
		assertEquals(1, stored.getDynamicObjectCollection("revenue_entry").size());
	}

	@Test
	void auditConvertsTheDebtAmountAndReturnsCreditOfGuarantingRowsOnly() {
		DynamicObject usd = save(bill("bd_currency", "amtprecision", 2));
		// One unit of the bill currency converts to 0.14 of the second currency from the bill's
		// interest date on.
		save(bill("bd_exrate", "fromcurrency", currency, "tocurrency", usd, "rate", new BigDecimal("0.14"),
				"effectdate", date("2026-01-01")));
		suretyBill.getDynamicObjectCollection("entry").get(0).set("debtcurrency", usd);
		save(suretyBill);
		append.getDynamicObjectCollection("entry").get(0).set("suretystatus", "released");
		assertTrue(run("audit", save(append)).isSuccess());
		// 70 equals (300 + 200) × 0.14.
		assertAmount("70", load(suretyBill).getDynamicObjectCollection("entry").get(0).getBigDecimal("suretyamount"));
		// The released row returns no credit, so realamt stays 200.
		assertAmount("200", load(creditUse).getBigDecimal("realamt"));
	}

	@Test
	void unauditPassesAnAppendWithNothingAfterIt() {
		save(set(append, "billstatus", "C"));
		// The append was saved with status C, so unaudit runs on it by id.
		assertTrue(run("unaudit", append).isSuccess());
		assertEquals("A", load(append).getString("billstatus"));
	}

	@Test
	void unauditRejectsAnAppendThatWasUsedReleasedOrEarnedOn() {
		save(set(append, "billstatus", "C"));
		// A link from the append to a release bill counts as a downstream bill.
		save(bill("botp_link", "sourceentity", "fbd_suretyappend", "sourceid", append.getPkValue(),
				"targetentity", "fbd_suretyreleasebill", "targetid", 1L));
		// bizstatus end and a last interest date on the surety bill give the other two messages;
		// all three are joined by newlines.
		save(set(suretyBill, "bizstatus", "end", "endinstdate", date("2026-03-01")));
		assertEquals("存在下游单据不能反审核。\n保证金存入单据SB-1已存出不能反审核。\n保证金存入单据SB-1追加后已获取收益不能反审核。",
				run("unaudit", append).getMessage());
	}

	@Test
	void unauditOfAPartlyReleasedSuretyBillNeedsTheAppendLeft() {
		save(set(append, "billstatus", "C"));
		// A partly released surety bill can give back the append only when its surplus still
		// covers the 200 appended: 199 does not, 200 does.
		save(set(suretyBill, "bizstatus", "part", "surplusamount", 199));
		assertEquals("保证金存入单据SB-1已存出不能反审核。", run("unaudit", append).getMessage());
		save(set(suretyBill, "surplusamount", 200));
		assertTrue(run("unaudit", append).isSuccess());
	}
}
