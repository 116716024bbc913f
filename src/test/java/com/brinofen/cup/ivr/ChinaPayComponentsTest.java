/*
 * Drives each ChinaPay component's execute against one PayServer, which is opened on a free local
 * port for the whole class, and reads the results from the body of the context passed in. signIn
 * runs Attendance before every test, keeps the KEY_NODE value as the key for later calls, then
 * swaps in a fresh context. Standard error goes to log during each test. Tests expect execute to
 * return 0 on a success answer and 1 on a refused one.
 */
package com.brinofen.cup.ivr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.PayServer;

/**
 * Each component's job through execute against the stand-in payment service. The tests share the
 * service, so each uses cards, mobiles and times of its own.
 */
public class ChinaPayComponentsTest {
	private static final String NAME_SPACE = "http://example.org/Pay.asmx";
	private static PayServer server;
	private static String location;

	private HiMessageContext ctx;
	private String key;
	/** What the components log, which the stand-in logger writes to standard error. */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream err;

	@BeforeClass
	public static void startServer() throws Exception {
		// This merchant and master key must match what signIn sends, or every test fails in
		// signIn.
		server = new PayServer("MERCHANT01", "12345678");
		// Port 0 asks for any free port, and the port actually bound goes into the location that
		// every call uses.
		location = "http://127.0.0.1:" + server.start(0) + "/Pay.asmx";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void signIn() throws Exception {
		err = System.err;
		System.setErr(new PrintStream(log, true));
		ctx = new HiMessageContext(new HiMessage());
		// PayServer answers N00001 to every other operation until a sign-in sets its working key,
		// and each sign-in replaces that key.
		assertEquals(0, new ChinaPayAttendance().execute(
				args("Attendance", "merchantID", "MERCHANT01", "key", "12345678"), ctx));
		// attendanceWritesTheWorkingKey expects 8 characters here, the length of the key PayServer
		// draws.
		key = body().get("KEY_NODE");
		// Dropping the sign-in's output keeps it out of the test's assertions; without this, the
		// refused sign-in test would find the earlier KEY_NODE.
		ctx = new HiMessageContext(new HiMessage());
	}

	@After
	public void restoreStandardError() {
		System.setErr(err);
	}

	/**
	 * The pairs are name, value; an odd count throws ArrayIndexOutOfBoundsException at pairs[i +
	 * 1].
	 */
	private static HiATLParam args(String methodName, String... pairs) {
		HiATLParam args = new HiATLParam();
		args.put("location", location);
		args.put("nameSpace", NAME_SPACE);
		args.put("endPoint", NAME_SPACE + "/" + methodName);
		args.put("methodName", methodName);
		for (int i = 0; i < pairs.length; i += 2) {
			args.put(pairs[i], pairs[i + 1]);
		}
		return args;
	}

	private Map<String, String> body() {
		return ctx.getCurrentMsg().getETFBody().getChildValues();
	}

	/**
	 * The amount 100 and product phone are fixed, which getOrderFindsTheOrderByItsNumber checks,
	 * and distinct times and traces single out each order on the shared server.
	 */
	private int directPay(String card, String tranDateTime, String sysTraceNum) throws Exception {
		return new ChinaPayDirectPay().execute(args("DirectPay", "cardNo", card,
				"mblNo", "13900000001", "proInfo", "phone", "tranAmt", "100",
				"tranDateTime", tranDateTime, "currencyType", "156", "merId", "MERCHANT01",
				"sysTraceNum", sysTraceNum, "orderType", "1", "idNo", "110101199001011234",
				"key", key), ctx);
	}

	/**
	 * Time and trace are fixed, so each caller must pass a card and mobile that are bound nowhere
	 * else, because PayServer refuses a card bound to another mobile.
	 */
	private int andBind(String card, String mobile) throws Exception {
		return new ChinaPayAndBind().execute(args("AndBind", "Pan", card, "Mobile", mobile,
				"productInfo", "phone", "tranAmt", "100", "tranDateTime", "20261215120000",
				"currencyType", "156", "merchantID", "MERCHANT01", "sysTraceNum", "000020",
				"orderType", "1", "IDCard", "110101199001011234", "key", key), ctx);
	}

	@Test
	public void attendanceWritesTheWorkingKey() {
		assertEquals(8, key.length());
	}

	@Test
	public void attendanceWithAnotherMasterKeyIsRefused() throws Exception {
		assertEquals(1, new ChinaPayAttendance().execute(
				args("Attendance", "merchantID", "MERCHANT01", "key", "87654321"), ctx));
		assertEquals("N00001", body().get("RES_CD"));
		assertFalse(body().containsKey("KEY_NODE"));
	}

	@Test
	public void verifyCardStoresTheVerdictAndSucceedsEitherWay() throws Exception {
		assertEquals(0, new ChinaPayVerifyCard().execute(
				args("VerifyCard", "pan", "4111111111111111"), ctx));
		assertEquals("N00000", body().get("RES_VFY_CRD"));
		// 4111111111111112 fails the Luhn check, so the answer is N00002, yet execute is still
		// expected to return 0 with the verdict stored.
		assertEquals(0, new ChinaPayVerifyCard().execute(
				args("VerifyCard", "pan", "4111111111111112"), ctx));
		assertEquals("N00002", body().get("RES_VFY_CRD"));
	}

	@Test
	public void canBindAnswersTheTraceAndTime() throws Exception {
		assertEquals(0, new ChinaPayCanBind().execute(args("CanBind", "payNo", "4012888888881881",
				"mblNo", "13900000002", "merId", "MERCHANT01", "sysTraceNum", "000010",
				"tranDateTime", "20261215110000", "key", key), ctx));
		assertEquals("N00000", body().get("RES_CD"));
		assertEquals("000010", body().get("RES_SYS_TRANJNL"));
		assertEquals("20261215110000", body().get("RES_TRAN_TIME"));
	}

	@Test
	public void canBindNoCallRefusesABoundCard() throws Exception {
		HiATLParam args = args("CanBindNoCall", "payNo", "5500000000000004",
				"merId", "MERCHANT01", "sysTraceNum", "000011", "tranDateTime", "20261215110100",
				"key", key);
		assertEquals(0, new ChinaPayCanBindNoCall().execute(args, ctx));
		assertEquals("000011", body().get("RES_SYS_TRANJNL"));
		assertEquals(0, andBind("5500000000000004", "13900000003"));
		// andBind has now bound the card to 13900000003, and these arguments carry no mobile;
		// canBind finds a binding whose mobile differs from none and refuses, giving N00002 and a
		// return of 1.
		assertEquals(1, new ChinaPayCanBindNoCall().execute(args, ctx));
		assertEquals("N00002", body().get("RES_CD"));
	}

	@Test
	public void directPayRecordsTheOrder() throws Exception {
		assertEquals(0, directPay("4111111111111111", "20261215130000", "000030"));
		assertFalse(body().get("RES_MER_ORDNO").isEmpty());
		assertEquals("000030", body().get("RES_SYS_TRANJNL"));
		// PayServer takes the settlement date as the first 8 characters of tranDateTime, so
		// 20261215130000 gives 20261215.
		assertEquals("20261215", body().get("RES_SETTLEMENT_DATE"));
		assertEquals("N00000", body().get("RES_CD"));
	}

	@Test
	public void directPayWithAnInvalidCardIsRefused() throws Exception {
		assertEquals(1, directPay("4111111111111112", "20261215130100", "000031"));
		assertEquals("N00002", body().get("RES_CD"));
		assertFalse(body().containsKey("RES_MER_ORDNO"));
	}

	@Test
	public void andBindPaysAndBinds() throws Exception {
		assertEquals(0, andBind("6011111111111117", "13900000004"));
		assertEquals("N00000", body().get("RES_CD"));
		assertEquals("20261215120000", body().get("RES_TRAN_TIME"));
		// The plain card, mobile and ID number must not appear in log, which collects every logger
		// line written during this test.
		assertFalse(log.toString().contains("6011111111111117"));
		assertFalse(log.toString().contains("13900000004"));
		assertFalse(log.toString().contains("110101199001011234"));
	}

	@Test
	public void bindPayPaysWithTheBoundCard() throws Exception {
		HiATLParam args = args("BindPay", "Mobile", "13900000005", "productInfo", "phone",
				"tranAmt", "300", "tranDateTime", "20261215140000", "currencyType", "156",
				"merchantID", "MERCHANT01", "sysTraceNum", "000040", "orderType", "1", "key", key);
		// Before any binding the mobile has no card, so PayServer answers N00003 and execute
		// returns 1.
		assertEquals(1, new ChinaPayBindPay().execute(args, ctx));
		assertEquals("N00003", body().get("RES_CD"));
		assertEquals(0, andBind("378282246310005", "13900000005"));
		assertEquals(0, new ChinaPayBindPay().execute(args, ctx));
		assertEquals("000040", body().get("RES_SYS_TRANJNL"));
		assertEquals("N00000", body().get("RES_CD"));
		assertFalse(log.toString().contains("13900000005"));
	}

	@Test
	public void getOrderFindsTheOrderByItsNumber() throws Exception {
		assertEquals(0, directPay("4222222222222", "20261215150000", "000050"));
		String merOrderNum = body().get("RES_MER_ORDNO");
		assertEquals(0, new ChinaPayGetOrder().execute(args("GetOrder", "merId", "MERCHANT01",
				"merOrderNum", merOrderNum, "key", key), ctx));
		assertEquals("MERCHANT01", body().get("RES_MER_ID"));
		// 100 and phone come from directPay's fixed values, and PayServer gives every order it
		// records state 1.
		assertEquals("100", body().get("RES_TRAN_AMT"));
		assertEquals("phone", body().get("RES_PRO_ID"));
		assertEquals("000050", body().get("RES_SYS_TRANJNL"));
		assertEquals("1", body().get("RES_ORD_STS"));
	}

	@Test
	public void getOrderByTimeGivesTheTotalsAndThePage() throws Exception {
		assertEquals(0, directPay("4111111111111111", "20300101000001", "000060"));
		assertEquals(0, directPay("4111111111111111", "20300101000002", "000061"));
		String merOrderNum = body().get("RES_MER_ORDNO");
		// The third order falls on 20300102, outside the window, and other tests use 2026 times,
		// so only the orders of 000060 and 000061 match.
		assertEquals(0, directPay("4111111111111111", "20300102000000", "000062"));
		// Page 2 of size 1 is the second match: from = (2 - 1) * 1 = 1, totalPage = (2 + 1 - 1) /
		// 1 = 2, and DataSource holds only that page's order number.
		assertEquals(0, new ChinaPayGetOrderByTime().execute(args("GetOrderByTime",
				"merId", "MERCHANT01", "tranDateTime", "20300101000000",
				"endTime", "20300101235959", "curPage", "2", "pageSize", "1", "key", key), ctx));
		assertEquals("000061", body().get("RES_SYS_TRANJNL"));
		assertEquals("20300101000002", body().get("RES_TRAN_TIME"));
		assertEquals("2", body().get("RES_TOTAL_RECORD"));
		assertEquals("2", body().get("RES_TOTAL_PAGE"));
		assertEquals(merOrderNum, body().get("RES_DATA_SOURCE"));
		assertEquals("N00000", body().get("RES_CD"));
	}

	@Test
	public void getOrderByTraNumFindsTheOrder() throws Exception {
		assertEquals(0, directPay("4111111111111111", "20261215160000", "000070"));
		String merOrderNum = body().get("RES_MER_ORDNO");
		assertEquals(0, new ChinaPayGetOrderByTraNum().execute(args("GetOrderByTraNum",
				"merchantID", "MERCHANT01", "tranDateTime", "20261215160000",
				"sysTraceNum", "000070", "key", key), ctx));
		assertEquals(merOrderNum, body().get("RES_MER_ORDNO"));
		assertEquals("100", body().get("RES_TRAN_AMT"));
	}

	/**
	 * PayServer's operation table lacks this name, so it answers HTTP 500 with a soapenv:Client
	 * fault, and execute is expected to let the resulting AxisFault out.
	 */
	@Test(expected = AxisFault.class)
	public void anOperationTheServiceDoesNotKnowPropagatesTheFault() throws Exception {
		new ChinaPayGetOrder().execute(args("NoSuchOperation", "merId", "MERCHANT01",
				"merOrderNum", "1", "key", key), ctx);
	}
}
