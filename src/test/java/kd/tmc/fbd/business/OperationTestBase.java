/*
 * Gives the operation tests a shared way to build, store, reload and operate on bills in the
 * host's store. Before each test the store is emptied, and a currency with two-place precision and
 * an organisation are stored for bills to refer to. Bills are built from name–value pairs, and run
 * sends them to an operation either as new objects or by the ids of stored ones. suretyBill and
 * letterOfCredit build the usual surety setup the subclasses start from.
 */
package kd.tmc.fbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Puts bills into the host's store and runs operations on them as the host does.
 */
public abstract class OperationTestBase {

	protected DynamicObject currency;
	protected DynamicObject org;

	@BeforeEach
	protected void emptyStore() {
		// Clearing first keeps bills saved by one test from reaching the next.
		DataStore.clear();
		currency = save(bill("bd_currency", "amtprecision", 2));
		org = save(bill("bos_org"));
	}

	protected static DynamicObject bill(String entity, Object... values) {
		return set(new DynamicObject(new DynamicObjectType(entity)), values);
	}

	/**
	 * Works on the object passed in and returns it, so calls chain.
	 */
	protected static DynamicObject set(DynamicObject bill, Object... values) {
		// Values alternate field name and value; an odd count throws
		// ArrayIndexOutOfBoundsException, and a name that is not a String throws
		// ClassCastException.
		for (int i = 0; i < values.length; i += 2) {
			bill.set((String) values[i], values[i + 1]);
		}
		return bill;
	}

	/**
	 * Adds a row to the bill's named entry collection and fills it like set; the bill itself is
	 * not saved.
	 */
	protected static DynamicObject row(DynamicObject bill, String entry, Object... values) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), values);
	}

	/**
	 * Stores the object directly with whatever status it carries, without running the save
	 * operation.
	 */
	protected static DynamicObject save(DynamicObject bill) {
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill;
	}

	protected static DynamicObject load(DynamicObject bill) {
		// Reads the stored record by entity name and key, so assertions see what the operations
		// wrote.
		return DataStore.load(bill.getDataEntityType().getName(), bill.getPkValue());
	}

	/** Runs the operation on stored bills by id, or on new bills as they are. */
	protected static OperationResult run(String operation, DynamicObject... bills) {
		return run(operation, OperateOption.create(), bills);
	}

	protected static OperationResult run(String operation, OperateOption option, DynamicObject... bills) {
		// Entity and mode come from the first bill only: all bills must be of one entity and
		// either all new or all stored, and an empty call throws.
		String entity = bills[0].getDataEntityType().getName();
		if (bills[0].getPkValue() == null) {
			return OperationServiceHelper.executeOperate(operation, entity, bills, option);
		}
		return OperationServiceHelper.executeOperate(operation, entity, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), option);
	}

	protected static Date date(String text) {
		return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	protected static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so 36.4 matches a stored 36.40.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
	}

	/**
	 * An audited surety bill: 1000 at a fixed 3.6% on a 360-day basis, which earns 0.10 a day, from
	 * 2026-01-01 to 2026-12-31, with one letter-of-credit debt row.
	 */
	protected DynamicObject suretyBill(DynamicObject letterOfCredit, Object... values) {
		// Built but not saved; values passed after the letter of credit override these defaults,
		// such as billstatus null for a new bill.
		DynamicObject suretyBill = bill("fbd_suretybill", "billno", "SB-1", "billstatus", "C", "bizstatus", "done", "org", org,
				"currency", currency, "amount", 1000, "appendedamt", 0, "surplusamount", 1000, "releaseamount", 0,
				"totalamount", 0, "prefutureamt", 0, "bizdate", date("2026-01-01"), "intdate", date("2026-01-01"),
				"expiredate", date("2026-12-31"), "interesttype", "fixed", "interestrate", new BigDecimal("3.6"), "basis", "360",
				"revenueway", "stage", "revenueplan", "month");
		// The debt row's 300 of surety matches the 300 that letterOfCredit stores as
		// totalsuretymoney.
		row(suretyBill, "entry", "debttype", "lc_lettercredit", "debtbillid", letterOfCredit.getPkValue(), "debtbillno", "LC-1",
				"debtamt", 500, "debtcurrency", currency, "suretyamount", 300);
		return set(suretyBill, values);
	}

	protected static DynamicObject letterOfCredit(String creditStatus) {
		// Saved at once so that its key is ready for the surety row's debtbillid.
		return save(bill("lc_lettercredit", "billno", "LC-1", "creditstatus", creditStatus, "totalsuretymoney", 300));
	}
}
