/*
 * Drives the settle-interest revenue bill through save, submit, audit and unaudit using the
 * helpers of OperationTestBase, then checks what load returns: bill status, interest days and
 * amounts, and the messages, which the result joins with newlines. Each test starts from a surety
 * bill saved before it. revenue() builds an unsaved revenue bill on that surety bill, and each
 * test adjusts it with name and value pairs.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SuretySettleIntOperationTest extends OperationTestBase {

	private DynamicObject suretyBill;

	@BeforeEach
	void storeSuretyBill() {
		suretyBill = save(suretyBill(letterOfCredit("open")));
	}

	/** A revenue bill of the surety bill from 2026-01-01 to 2026-04-01: 90 days. */
	private DynamicObject revenue(Object... values) {
		// The values are name and value pairs handed to set after these defaults, so a test can
		// replace any of them, even with null.
		return set(bill("fbd_surety_settleint", "billno", "SI-1", "revenuetype", "revenue", "sourcebillid", suretyBill.getPkValue(),
				"loanbillno", "SB-1", "datasource", "settleint", "prestartdate", date("2026-01-01"), "bizdate", date("2026-04-01"),
				"expiredate", date("2026-12-31")), values);
	}

	@Test
	void saveCalculatesTheInterestOfTheSurplus() {
		DynamicObject revenue = revenue();
		assertTrue(run("save", revenue).isSuccess());
		DynamicObject stored = load(revenue);
		assertEquals("A", stored.getString("billstatus"));
		// 1000 surplus x 3.6% x 90/360 = 9.00, using the surplus that the release test reads back
		// and the rate that its comment names.
		assertAmount("9.00", stored.getBigDecimal("predictpreinstamt"));
		DynamicObject detail = stored.getDynamicObjectCollection("entrys").get(0);
		assertEquals(90L, detail.getLong("instdays"));
		assertAmount("9.00", detail.getBigDecimal("instamt"));
	}

	@Test
	void savePushedFromAReleaseTakesItsRevenueAndIsSubmitted() {
		DynamicObject release = save(bill("fbd_suretyreleasebill", "suretybill", suretyBill, "amount", 400,
				"releasedate", date("2026-06-30")));
		DynamicObject revenue = revenue("revenuetype", "releaserev", "sourcebillid", release.getPkValue(), "bizdate", date("2026-06-30"));
		assertTrue(run("save", revenue).isSuccess());
		DynamicObject stored = load(revenue);
		// Unlike a plain save, this one ends submitted, and the period stops the day before the
		// release date: 2026-01-01 to 2026-06-29 is 180 days.
		assertEquals("B", stored.getString("billstatus"));
		assertEquals(date("2026-01-01"), stored.getDate("prestartdate"));
		assertEquals(date("2026-06-29"), stored.getDate("prestenddate"));
		// The surplus stays at 1000; the interest is charged on the released 400 only.
		assertAmount("1000", stored.getBigDecimal("surplusamount"));
		// 400 x 3.6% over 180 days of 360
		assertAmount("7.20", stored.getBigDecimal("predictpreinstamt"));
	}

	@Test
	void submitRecalculatesTheInterest() {
		// With the surplus at 500: 500 x 3.6% x 90/360 = 4.50.
		save(set(suretyBill, "surplusamount", 500));
		DynamicObject revenue = revenue();
		OperationResult result = run("submit", revenue);
		assertTrue(result.isSuccess());
		assertEquals("", result.getMessage());
		assertEquals("B", load(revenue).getString("billstatus"));
		assertAmount("4.50", load(revenue).getBigDecimal("predictpreinstamt"));
	}

	@Test
	void submitRejectsReleaseRevenueBills() {
		// Only this one text comes back, so the null expiry date adds no message of its own.
		assertEquals("存出收益类型的收益单据此处不允许提交。", run("submit", revenue("revenuetype", "releaserev", "expiredate", null)).getMessage());
	}

	@Test
	void submitChecksTheBatchDatesAndSubmittedBills() {
		// Two revenue bills of one surety bill in one call fail with one message per bill, and the
		// null start date on the second adds nothing more.
		OperationResult batch = run("submit", revenue(), revenue("prestartdate", null));
		assertEquals("同一保证金存入单下的收益单不允许批量提交。\n同一保证金存入单下的收益单不允许批量提交。", batch.getMessage());

		save(revenue("billno", "SI-0", "billstatus", "B"));
		save(set(suretyBill, "endinstdate", date("2026-02-01")));
		// Three errors come back in this order: expiry not after the 2026-01-01 start, the stored
		// SI-0 still submitted, and the start-date check that follows moving the surety bill's
		// endinstdate to 2026-02-01.
		assertEquals("到期日期必须大于起息日。\n保证金存入单存在已提交的收益单SI-0，请先审核或撤销。\n收益单起息日发生了变化，请在单据页面确认后提交。",
				run("submit", revenue("expiredate", date("2026-01-01"))).getMessage());
	}

	@Test
	void submitWarnsOfSavedRevenueBillsWithoutStopping() {
		DynamicObject revenue = save(revenue("billstatus", "A"));
		OperationResult result = run("submit", revenue);
		assertTrue(result.isSuccess());
		assertEquals("", result.getMessage());
		// On its own at A the bill gave no text; a second saved bill, SI-0, now yields a warning,
		// and submit still succeeds.
		save(set(revenue, "billstatus", "A"));
		save(revenue("billno", "SI-0", "billstatus", "A"));
		result = run("submit", revenue);
		assertTrue(result.isSuccess());
		assertEquals("当前收益单存在其它暂存状态的收益记录，是否继续提交当前收益单？", result.getMessage());
		assertEquals("B", load(revenue).getString("billstatus"));
	}

	@Test
	void auditPassesASubmittedRevenueBill() {
		DynamicObject revenue = save(revenue("billstatus", "B"));
		assertTrue(run("audit", revenue).isSuccess());
		assertEquals("C", load(revenue).getString("billstatus"));
	}

	@Test
	void auditRejectsReleaseRevenueAndAChangedStartDate() {
		save(set(suretyBill, "endinstdate", date("2026-02-01")));
		DynamicObject revenue = save(revenue("billstatus", "B", "revenuetype", "releaserev"));
		OperationResult result = run("audit", revenue);
		assertFalse(result.isSuccess());
		assertEquals("存出收益类型的收益单据此处不允许审核。\n收益单起息日发生了变化，请在单据页面确认后提交。", result.getMessage());
	}

	@Test
	void batchUnauditDeletesTheLinkedRevenueBillsAndClearsTheEntry() {
		DynamicObject audited = save(revenue("billstatus", "C"));
		DynamicObject submitted = save(revenue("billstatus", "B"));
		DynamicObject saved = save(revenue("billstatus", "A"));
		DynamicObject batch = bill("fbd_surety_batchint", "billstatus", "C");
		for (DynamicObject revenue : new DynamicObject[] {audited, submitted, saved}) {
			row(batch, "entry", "intbillid", revenue.getPkValue(), "intdetailnum", "1", "status", "done", "intcomment", "ok");
		}
		save(batch);
		save(bill("botp_link", "sourceid", batch.getPkValue(), "targetentity", "fbd_surety_settleint", "targetid", saved.getPkValue()));
		save(bill("botp_link", "sourceid", 1L, "targetentity", "fbd_surety_settleint", "targetid", 2L));

		assertTrue(run("unaudit", batch).isSuccess());
		// All three bills are deleted whatever their status, even though only the saved one has a
		// link row.
		assertNull(load(audited));
		assertNull(load(submitted));
		assertNull(load(saved));
		DynamicObject row = load(batch).getDynamicObjectCollection("entry").get(0);
		// DynamicObject.getLong also gives 0 for a missing value, so an id cleared to null passes
		// as well.
		assertEquals(0L, row.getLong("intbillid"));
		assertEquals("", row.getString("status"));
		assertEquals("A", load(batch).getString("billstatus"));
		// Only link rows from the batch are removed; the one from source 1 stays.
		assertFalse(QueryServiceHelper.exists("botp_link", new QFilter("sourceid", "=", batch.getPkValue()).toArray()));
		assertTrue(QueryServiceHelper.exists("botp_link", new QFilter("sourceid", "=", 1L).toArray()));
	}
}
