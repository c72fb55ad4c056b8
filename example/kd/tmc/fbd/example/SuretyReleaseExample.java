/*
 * Runs the whole surety flow once against the host's store. A currency and an organisation are
 * saved directly, then the surety bill goes through the save and submit operations. A release bill
 * on it is saved, then submitted and audited, and the stored surety bill is read back and printed.
 * Each operation's outcome is printed rather than checked, so later steps still run after a
 * failure.
 */
package kd.tmc.fbd.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part: puts a currency, an organisation and a surety bill into the store, saves and
 * submits the surety bill, then submits and audits a release bill on it, as operations.
 */
public class SuretyReleaseExample {

	public static void main(String[] args) {
		DynamicObject currency = newBill("bd_currency");
		currency.set("number", "CNY");
		currency.set("amtprecision", 2);
		DynamicObject org = newBill("bos_org");
		org.set("number", "ORG-01");
		// The currency and organisation are saved first so that the surety bill below refers to
		// stored records.
		SaveServiceHelper.save(new DynamicObject[] {currency, org});

		DynamicObject suretyBill = newBill("fbd_suretybill");
		suretyBill.set("billno", "SB-001");
		suretyBill.set("org", org);
		suretyBill.set("currency", currency);
		suretyBill.set("bizdate", date("2026-01-05"));
		suretyBill.set("intdate", date("2026-01-05"));
		suretyBill.set("expiredate", date("2026-12-31"));
		suretyBill.set("interesttype", "fixed");
		suretyBill.set("interestrate", new BigDecimal("1.5"));
		// With norevenue, RevenuePlanCalHelper skips the interest calculation and leaves an empty
		// revenue plan with zero expected revenue.
		suretyBill.set("revenueway", "norevenue");
		suretyBill.set("bizstatus", "done");
		suretyBill.set("amount", new BigDecimal("1000"));
		// Surplus starts equal to the amount and releaseamount starts at zero, so the printed
		// figures show what the release audit moved between them.
		suretyBill.set("surplusamount", new BigDecimal("1000"));
		suretyBill.set("releaseamount", BigDecimal.ZERO);
		suretyBill.set("totalamount", BigDecimal.ZERO);
		run("fbd_suretybill save", OperationServiceHelper.executeOperate("save", "fbd_suretybill", new DynamicObject[] {suretyBill}, OperateOption.create()));
		// Submit goes by primary key, so it relies on the save operation above having given the
		// bill one.
		run("fbd_suretybill submit", OperationServiceHelper.executeOperate("submit", "fbd_suretybill", new Object[] {suretyBill.getPkValue()}, OperateOption.create()));

		DynamicObject releaseBill = newBill("fbd_suretyreleasebill");
		releaseBill.set("billno", "SR-001");
		releaseBill.set("suretybill", suretyBill);
		releaseBill.set("amount", new BigDecimal("400"));
		// Amount equals totalamount because no revenue is taken with this release.
		releaseBill.set("totalamount", new BigDecimal("400"));
		// Surplus copies the surety bill's 1000 remaining at release time.
		releaseBill.set("surplusamount", new BigDecimal("1000"));
		releaseBill.set("realrevenue", BigDecimal.ZERO);
		releaseBill.set("releasedate", date("2026-06-30"));
		releaseBill.set("releasesource", "surety");
		releaseBill.set("billstatus", "A");
		// The release bill is stored without a save operation and starts in status A, so submit
		// and audit below act on the stored record by id.
		SaveServiceHelper.save(new DynamicObject[] {releaseBill});
		Object[] releaseIds = {releaseBill.getPkValue()};
		run("fbd_suretyreleasebill submit", OperationServiceHelper.executeOperate("submit", "fbd_suretyreleasebill", releaseIds, OperateOption.create()));
		run("fbd_suretyreleasebill audit", OperationServiceHelper.executeOperate("audit", "fbd_suretyreleasebill", releaseIds, OperateOption.create()));

		// The bill is loaded again from the store so that the printed figures are those the
		// operations wrote.
		DynamicObject stored = DataStore.load("fbd_suretybill", suretyBill.getPkValue());
		System.out.println("surety bill " + stored.getString("billno") + ": released " + stored.getBigDecimal("releaseamount")
				+ ", remaining " + stored.getBigDecimal("surplusamount") + ", business status " + stored.getString("bizstatus"));
	}

	/**
	 * Prints the outcome instead of throwing, so a failed step does not stop the steps after it.
	 */
	private static void run(String operation, OperationResult result) {
		System.out.println(operation + ": " + (result.isSuccess() ? "success" : "failed") + " " + result.getMessage());
	}

	private static DynamicObject newBill(String entity) {
		return new DynamicObject(new DynamicObjectType(entity));
	}

	/**
	 * Gives midnight in the system zone, the same zone SuretyIntCalcHelper uses to count days.
	 */
	private static Date date(String text) {
		return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
