/*
 * Checks the save operation of fee batch input bills against stored fee bills, fee shares and
 * product types. Each test starts from a fee bill already generated for batch B-0 with a row for
 * source LN-1, a draft fee share for LN-1 and a bank-loan product type. It also has an unsaved
 * input for batch B-1 whose single row points at that fee bill with 80 to pay.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbd.business.OperationTestBase;

class FeeBatchInputOperationTest extends OperationTestBase {

	private DynamicObject bankLoanType;
	private DynamicObject feeShare;
	private DynamicObject input;

	@BeforeEach
	void storeBills() {
		bankLoanType = save(bill("bd_producttype", "id", 10L));
		DynamicObject feeBill = bill("cfm_feebill", "batchno", "B-0", "enpayamt", 100, "sharetype", "line");
		row(feeBill, "entry", "srcbillno", "LN-1");
		save(feeBill);
		feeShare = save(bill("cfm_loanfeeshare", "billno", "LN-1", "billstatus", "A"));
		input = bill("cfm_feebatchinput", "batchno", "B-1");
		row(input, "entry", "feebillid", feeBill.getPkValue(), "feenumber", "F-1", "excrate", 1, "srcbillno", "LN-1",
				"producttype", bankLoanType, "payamt", 80, "sharetype", "line");
	}

	/**
	 * Edits the first row and saves the input again, so values set by earlier calls stay on the
	 * row.
	 */
	private String saveInput(Object... values) {
		set(input.getDynamicObjectCollection("entry").get(0), values);
		return run("save", input).getMessage();
	}

	@Test
	void savePassesANewBatchOfFees() {
		// The added rows name no fee bill: one is under a new source number and one is not shared.
		row(input, "entry", "excrate", 1, "srcbillno", "LN-5", "producttype", bankLoanType, "payamt", 10, "sharetype", "line");
		row(input, "entry", "excrate", 1, "srcbillno", "LN-1", "producttype", bankLoanType, "payamt", 5, "sharetype", "notshare");
		assertTrue(run("save", input).isSuccess());
		assertEquals("A", load(input).getString("billstatus"));
	}

	@Test
	void saveRejectsAGeneratedBatchAndIncompleteRows() {
		input.set("batchno", "B-0");
		assertEquals("该批数据已经生成费用明细单据,不能重复生成。\n费用明细的第【1】行折债务币种汇率不能为空。\n费用明细的第【1】行来源单据号不能为空。\n"
				+ "录入的费用金额超过关联的费用明细[F-1]的剩余费用金额。", saveInput("excrate", 0, "srcbillno", "", "sharetype", "notshare", "payamt", -120));
		DynamicObject payableType = save(bill("bd_producttype", "id", 40L));
		input.set("batchno", "B-1");
		// srcbillno is still blank from the previous call, which is why that message remains.
		assertEquals("费用明细的第【1】行来源单据号不能为空。", saveInput("excrate", 1, "payamt", 80, "sharetype", "line", "producttype", null));
		// A payamt of 100 matches the fee bill's enpayamt of 100, and the save gives no message.
		assertEquals("", saveInput("producttype", payableType, "payamt", 100));
	}

	@Test
	void saveChecksSharedFeesAgainstTheirSourceBills() {
		// Marking the fee share C takes it out of draft, and the row's rate share type differs
		// from the line type already used under LN-1.
		save(set(feeShare, "billstatus", "C"));
		assertEquals("银行提款处理LN-1下游的银行提款费用摊销单非暂存状态，不能再新增摊销的费用。\n"
				+ "当前费用的摊销方式与来源单据号LN-1已有费用的摊销方式不一致，请修改。", saveInput("sharetype", "rate"));
		// A non-draft cost share for LN-1 is what product type 20 is checked against.
		save(bill("bdim_costshare", "billno", "LN-1", "billstatus", "C"));
		assertEquals("债券发行LN-1下游的成本摊销单非暂存状态，不能再新增摊销的费用。",
				saveInput("sharetype", "line", "producttype", save(bill("bd_producttype", "id", 20L))));
		// Product type 11 is not the bank-loan type 10 that line sharing requires, and it meets
		// the non-draft fee share again.
		assertEquals("摊销方式为实际利率法或直线法时，产品类型只能选择银行借款借据。\n银行提款处理LN-1下游的银行提款费用摊销单非暂存状态，不能再新增摊销的费用。",
				saveInput("producttype", save(bill("bd_producttype", "id", 11L))));
	}
}
