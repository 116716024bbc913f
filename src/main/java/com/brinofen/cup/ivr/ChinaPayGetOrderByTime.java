/*
 * Queries a remote SOAP operation for merchant orders within a time range, one page at a time, and
 * copies the result fields and paging totals into the current message. execute reads the range,
 * page number, page size, merchant ID and key from the ATL arguments, then encrypts the merchant
 * ID with DES-CBC. It invokes the operation through Axis with five inputs, two array parameters
 * and three OUT-only totals. On return code N00000 it reads the output map into RES_ fields;
 * otherwise it fails. main is a standalone call that prints a returned value after decrypting it.
 */
package com.brinofen.cup.ivr;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.lang.StringUtils;

public class ChinaPayGetOrderByTime {

	private static Logger log = HiLog.getLogger("CUP_IVR.trc");
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException, HttpException, IOException {

		log.info("invoke_service_start!");
		// 获得请求xml的根节点
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		// 获取参数列表
		String location = HiArgUtils.getStringNotNull(args, "location");
		String nameSpace = HiArgUtils.getStringNotNull(args, "nameSpace");
		String endPoint = HiArgUtils.getStringNotNull(args, "endPoint");
		String merId = HiArgUtils.getStringNotNull(args, "merId");
		String methodName = HiArgUtils.getStringNotNull(args, "methodName");
		String tranDateTime = HiArgUtils.getStringNotNull(args, "tranDateTime");
		String endTime = HiArgUtils.getStringNotNull(args, "endTime");
		String curPage = HiArgUtils.getStringNotNull(args, "curPage");
		String pageSize = HiArgUtils.getStringNotNull(args, "pageSize");
		String key = HiArgUtils.getStringNotNull(args, "key");
		// keyNode and resValueTyp are optional. Blank values become KEY_NODE and 0 respectively,
		// and both are then written to the trace log.
		String keyNode = args.get("keyNode");
		String resValueTyp = args.get("resValueTyp");
		
		ArrayList<String> addition = new ArrayList<String>();
		addition.add("test");
		ArrayList<String> backAddition = new ArrayList<String>();
		
		if (StringUtils.isBlank(keyNode)) { //默认key节点
			keyNode = "KEY_NODE";
		} 
		if (StringUtils.isBlank(resValueTyp)) { //默认0返回返回值类型
			resValueTyp = "0";
		} 
		if(log.isInfoEnabled()){
			log.info("location = "+location+" nameSpace = "+nameSpace+
					" merId = "+merId+" methodName = "+methodName+" keyNode = " +keyNode+
					" tranDateTime = "+tranDateTime+" endTime = "+endTime+" curPage = "+curPage+
					" pageSize = "+pageSize+" resValueTyp = "+resValueTyp); 
		}
		
		
		try {
			// As in the single-order lookup, only the merchant ID is encrypted; times and paging
			// values are sent as given.
			String tmpMerEnc = DESCBCUtils.CBCEncrypt(merId, key);
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setOperationName(new QName(nameSpace, methodName));
			call.setTargetEndpointAddress(new URL(location));
			// tranDateTime here is the start of the range and pairs with EndTime below; both are
			// IN only, so their values are never read back.
			call.addParameter(new QName(nameSpace, "tranDateTime"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "EndTime"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "merchantID"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "curPage"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "pageSize"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.IN);
			
			call.addParameter(new QName(nameSpace, "addition"),
					org.apache.axis.encoding.XMLType.SOAP_ARRAY,
					javax.xml.rpc.ParameterMode.IN);
			// totalRecord, totalPage and DataSource are OUT only, so they take no slot in the
			// inParams array and are filled only from the response.
			call.addParameter(new QName(nameSpace, "totalRecord"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.OUT);
			call.addParameter(new QName(nameSpace, "totalPage"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.OUT);
			call.addParameter(new QName(nameSpace, "DataSource"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.OUT);
			call.addParameter(new QName(nameSpace, "backAddition"),
					org.apache.axis.encoding.XMLType.SOAP_ARRAY,
					javax.xml.rpc.ParameterMode.INOUT);
			call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
			call.setUseSOAPAction(true);
			call.setSOAPActionURI(endPoint);
			// Seven values for the seven IN and INOUT parameters, in declaration order; the three
			// OUT parameters are skipped, so adding an IN parameter after them still requires
			// inserting its value at the matching position.
			Object[] inParams = new Object[] { tranDateTime,endTime, tmpMerEnc,curPage,pageSize,
					addition.toArray(),backAddition.toArray()};
			
			String resCode = (String) call.invoke(inParams);

			log.info("RETURN_CODE = " + resCode);
			
			//判断请求是否成功
			if (resCode == null || !"N00000".equals(resCode)) {
				root.setChildValue("RES_CD", resCode);
				log.info("invoke_service_fail_stop!");
				return Constants.COMP_FAIL_FLG;
			}
			
			// 解析返回参数
			Map<?, ?> output = call.getOutputParams();
			log.info(output);
			
			// 声明响应节点
			root.setChildValue("RES_TRAN_AMT", (String)output.get(new QName(nameSpace, "TranAmt")));
			root.setChildValue("RES_TRAN_TIME", (String)output.get(new QName(nameSpace, "TranDateTime")));
			root.setChildValue("RES_PRO_ID", (String)output.get(new QName(nameSpace, "ProductInfo")));
			root.setChildValue("RES_SYS_TRANJNL", (String)output.get(new QName(nameSpace, "SysTraceNum")));
			root.setChildValue("RES_ORD_STS", (String)output.get(new QName(nameSpace, "MerOrderState")));
			root.setChildValue("RES_SETTLEMENT_DATE", (String)output.get(new QName(nameSpace, "SettlementDate")));
			// The paging totals come from the OUT-only parameters declared above.
			root.setChildValue("RES_TOTAL_RECORD", (String)output.get(new QName(nameSpace, "totalRecord")));
			root.setChildValue("RES_TOTAL_PAGE", (String)output.get(new QName(nameSpace, "totalPage")));
			root.setChildValue("RES_DATA_SOURCE", (String)output.get(new QName(nameSpace, "DataSource")));
			
			root.setChildValue("RES_CD", resCode);
			log.info("invoke_service_succ_stop!");
		} catch (ServiceException e) {
			log.error("CUP_WEBSERVICE_INVOKE_FILURE!!");
			return Constants.COMP_FAIL_FLG;
		} 
		return Constants.COMP_SUCC_FLG;
	}
	
	/**
	 * Standalone run that builds its own Call with hard-coded settings rather than using execute.
	 * It encrypts a test merchant ID, sends it with an empty Key slot, prints the return code,
	 * then prints the Key value returned by the service.
	 */
	public static void main(String args[]) throws Exception {
		String location = "http://203.0.113.10:9682/Service.asmx";    
		String endPoint ="http://203.0.113.20:9682/Service.asmx/GetOrder";
		String nameSpace ="http://203.0.113.20:9682/Service.asmx";
		String merId = "MERCHANT_ID";
		String methodName = "GetOrder";
		String testKey = "TEST_KEY";
		String testMerId = DESCBCUtils.CBCEncrypt(merId, testKey);
		Service service = new Service();
		Call call = (Call) service.createCall();
		call.setOperationName(new QName(nameSpace, methodName));
		call.setTargetEndpointAddress(new URL(location));
		call.addParameter(new QName(nameSpace, "merchantID"),
				org.apache.axis.encoding.XMLType.SOAP_STRING,
				javax.xml.rpc.ParameterMode.IN);
		// Key is INOUT, so the service's value for it can be read from getOutputParams after
		// invoke.
		call.addParameter(new QName(nameSpace, "Key"),
				org.apache.axis.encoding.XMLType.SOAP_STRING,
				javax.xml.rpc.ParameterMode.INOUT);
		call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
		call.setUseSOAPAction(true);
		call.setSOAPActionURI(endPoint);
		// The order matches the two parameters: encrypted merchant ID, then an empty Key
		// placeholder.
		Object[] inParams = new Object[] { testMerId, "" };
		
		String resCode = (String) call.invoke(inParams);
		System.err.println(resCode);
		Map<?, ?> output = call.getOutputParams();
		String resKey = (String)output.get(new QName(nameSpace, "Key"));
		
		// The returned Key is decrypted with the same test key used to encrypt the merchant ID,
		// then printed to standard error.
		System.err.println("resKey = " + DESCBCUtils.CBCDecrypt(resKey, testKey));
	}
	
}
