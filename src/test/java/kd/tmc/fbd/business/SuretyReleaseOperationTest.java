/*
 * Tests the submit, audit and unaudit operations of surety release bills. Each test starts from a
 * closed letter of credit, an audited surety bill of 1000 holding 300 for it, and an unsaved
 * release of 400 whose single row repays that debt. Audit is checked for what it moves on the
 * surety bill, the letter of credit, the row status and the linked revenue bill. Unaudit is
 * checked for putting each of these back.
 */
package kd.tmc.fbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class SuretyReleaseOperationTest extends OperationTestBase {

	private DynamicObject letterOfCredit;
	private DynamicObject suretyBill;
	private DynamicObject release;

	@BeforeEach
	void storeBills() {
		letterOfCredit = letterOfCredit("closed");
		suretyBill = save(suretyBill(letterOfCredit));
		release = releaseBill("SR-1");
		row(release, "entry", "debttype", "lc_lettercredit", "debtbillid", letterOfCredit.getPkValue(),
				"debtcurrency", currency, "repaydebt", true, "suretyamount", 300);
	}

	private DynamicObject releaseBill(String billno, Object... values) {
		// Defaults release 400 with no revenue, so amount and totalamount match, against the
		// surety bill's surplus of 1000.
		return set(bill("fbd_suretyreleasebill", "billno", billno, "billstatus", "A", "suretybill", suretyBill, "org", org,
				"currency", currency, "amount", 400, "totalamount", 400, "realrevenue", 0, "isrevenue", false,
				"surplusamount", 1000, "releasedate", date("2026-06-30"), "releasesource", "surety"), values);
	}

	/** An audited release of 400 that takes 10 of revenue, with its submitted revenue bill. */
	private DynamicObject auditWithRevenue() {
		// The total of 410 is the 400 released plus 10 of real revenue.
		save(set(release, "billstatus", "B", "isrevenue", true, "realrevenue", 10, "totalamount", 410));
		// The revenue bill points back to the release through sourcebillid.
		DynamicObject revenue = save(bill("fbd_surety_settleint", "billno", "SI-1", "billstatus", "B",
				"sourcebillid", release.getPkValue(), "datasource", "settleint", "revenuetype", "releaserev"));
		assertTrue(run("audit", release).isSuccess());
		return revenue;
	}

	@Test
	void submitPassesAReleaseWithinTheSurplus() {
		assertTrue(run("submit", save(release)).isSuccess());
		assertEquals("B", load(release).getString("billstatus"));
	}

	@Test
	void submitWithoutASuretyBillStopsAtThatCheck() {
		// With no surety bill only that message comes back, and the other checks do not run.
		assertEquals("存款单号不能为空。", run("submit", save(set(release, "suretybill", null))).getMessage());
	}

	@Test
	void submitChecksTheRevenueTakenWithTheRelease() {
		set(release, "isrevenue", true);
		// Taking revenue with zero real revenue is rejected first.
		assertEquals("请填写“实际收益”。", run("submit", save(release)).getMessage());
		// 400 plus 5 of revenue does not reach the 400 total.
		assertEquals("获取收益时，存出金额与实际收益之和必须等于合计金额，请检查。",
				run("submit", save(set(release, "realrevenue", 5))).getMessage());
		// A submitted revenue bill on the surety bill blocks the release, and moving the release
		// date onto the interest date leaves no days of revenue to take.
		save(bill("fbd_surety_settleint", "billno", "SI-9", "billstatus", "B", "sourcebillid", suretyBill.getPkValue()));
		assertEquals("获取收益时，保证金存出单无剩余收益可以获取。\n当前保证金存在流程中的收益/预提记录[SI-9]，请先处理。",
				run("submit", save(set(release, "totalamount", 405, "releasedate", date("2026-01-01")))).getMessage());
		// Without revenue, the 400 released no longer equals the 405 total.
		assertEquals("存出金额必须等于合计金额，请检查。", run("submit", save(set(release, "isrevenue", false))).getMessage());
	}

	@Test
	void submitChecksPendingReleasesAmountAndDates() {
		// The last interest date is set equal to the release date, which gives the first message.
		save(set(suretyBill, "endinstdate", date("2026-06-30")));
		// A second draft release on the same surety bill is still pending.
		save(releaseBill("SR-0"));
		set(release, "amount", 1200, "totalamount", 1200, "lastreleasedate", date("2026-07-01"));
		assertEquals("存出日期需大于或等于上次收益日。\n保证金单下存在流程中的存出单记录未处理，不能提交。\n存出金额不允许超过可存出金额。\n"
				+ "存出日期需大于或等于上次存出时间。", run("submit", save(release)).getMessage());
	}

	@Test
	void submitRequiresTheReleaseDateAfterTheInterestDateBySource() {
		set(release, "releasesource", "repayall", "releasedate", date("2026-01-01"));
		assertEquals("存出日期需大于起息日。", run("submit", save(release)).getMessage());
		assertTrue(run("submit", save(set(release, "releasesource", "surety"))).isSuccess());
		set(release, "billstatus", "A", "releasedate", date("2025-12-31"));
		assertEquals("存出日期需大于等于起息日。", run("submit", save(release)).getMessage());
	}

	@Test
	void auditReleasesFromTheSuretyBillAndAuditsItsRevenueBill() {
		// Audit moves 400 from surplus to releaseamount, adds the 10 of revenue to totalamount and
		// takes the row's 300 off the letter of credit.
		DynamicObject revenue = auditWithRevenue();
		DynamicObject stored = load(suretyBill);
		assertAmount("400", stored.getBigDecimal("releaseamount"));
		assertAmount("600", stored.getBigDecimal("surplusamount"));
		assertAmount("10", stored.getBigDecimal("totalamount"));
		assertEquals("part", stored.getString("bizstatus"));
		assertEquals(date("2026-06-30"), stored.getDate("lastreleasedate"));
		assertAmount("0", load(letterOfCredit).getBigDecimal("totalsuretymoney"));
		// The letter of credit is closed, so the row becomes released.
		assertEquals("released", load(release).getDynamicObjectCollection("entry").get(0).getString("suretystatus"));
		assertEquals("C", load(revenue).getString("billstatus"));
	}

	@Test
	void auditRejectsAReleaseOverTheAmountOrOnTheLastInterestDate() {
		// 700 already released plus 400 exceeds the 1000.
		save(set(suretyBill, "releaseamount", 700));
		OperationResult result = run("audit", save(release));
		assertFalse(result.isSuccess());
		assertEquals("存出金额超过了保证金金额，请检查。", result.getMessage());
		// A failed audit writes nothing back.
		assertAmount("700", load(suretyBill).getBigDecimal("releaseamount"));

		// A last interest date equal to the release date also stops the audit.
		save(set(suretyBill, "releaseamount", 0, "endinstdate", date("2026-06-30")));
		assertEquals("存出日期需大于或等于上次收益日。", run("audit", release).getMessage());
	}

	@Test
	void auditOfTheWholeAmountEndsTheSuretyBill() {
		// A plan row and 36 of expected revenue are put on the bill so the test can show that
		// audit clears them.
		row(suretyBill, "revenue_entry", "instamt", 36);
		save(set(suretyBill, "prefutureamt", 36));
		// Releasing the whole 1000 leaves no surplus.
		assertTrue(run("audit", save(set(release, "amount", 1000))).isSuccess());
		DynamicObject stored = load(suretyBill);
		assertEquals("end", stored.getString("bizstatus"));
		assertAmount("0", stored.getBigDecimal("prefutureamt"));
		assertTrue(stored.getDynamicObjectCollection("revenue_entry").isEmpty());
	}

	@Test
	void unauditRestoresTheSuretyBillAndDeletesTheRevenueBill() {
		DynamicObject revenue = auditWithRevenue();
		// Unaudit gives back the 400 and the 10, returns 300 to the letter of credit, clears the
		// last release date and deletes the revenue bill.
		assertTrue(run("unaudit", release).isSuccess());
		DynamicObject stored = load(suretyBill);
		assertAmount("0", stored.getBigDecimal("releaseamount"));
		assertAmount("1000", stored.getBigDecimal("surplusamount"));
		assertAmount("0", stored.getBigDecimal("totalamount"));
		assertEquals("done", stored.getString("bizstatus"));
		assertNull(stored.getDate("lastreleasedate"));
		assertAmount("300", load(letterOfCredit).getBigDecimal("totalsuretymoney"));
		// load returns null once the record is gone.
		assertNull(load(revenue));
		// 1000 x 3.6% over 364 days of 360
		assertAmount("36.40", stored.getBigDecimal("prefutureamt"));
		assertEquals("A", load(release).getString("billstatus"));
	}

	@Test
	void unauditKeepsTheOtherAuditedRelease() {
		// An earlier audited release of 100 is already counted in the surety bill's figures below.
		save(releaseBill("SR-0", "billstatus", "C", "amount", 100, "releasedate", date("2026-05-01")));
		save(set(suretyBill, "releaseamount", 100, "surplusamount", 900, "bizstatus", "part"));
		save(set(letterOfCredit, "totalsuretymoney", 500));
		assertTrue(run("audit", save(release)).isSuccess());
		// The second release has no debt rows, so only the first one touches the letter of credit.
		DynamicObject second = save(releaseBill("SR-2", "amount", 200, "releasedate", date("2026-05-15")));
		assertTrue(run("audit", second).isSuccess());
		// both releases of the surety bill in one unaudit
		assertTrue(run("unaudit", release, second).isSuccess());
		DynamicObject stored = load(suretyBill);
		// Only the earlier release's 100 remains, and the last release date falls back to that
		// release's date.
		assertAmount("100", stored.getBigDecimal("releaseamount"));
		assertAmount("900", stored.getBigDecimal("surplusamount"));
		assertEquals("part", stored.getString("bizstatus"));
		assertEquals(date("2026-05-01"), stored.getDate("lastreleasedate"));
		// The row's expected 500 is the letter of credit's 500 of surety, not the 300 the row was
		// built with.
		assertAmount("500", stored.getDynamicObjectCollection("entry").get(0).getBigDecimal("suretyamount"));
	}
}
