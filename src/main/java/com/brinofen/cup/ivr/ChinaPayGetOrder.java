/*
 * Looks up a merchant order through a remote SOAP operation and copies its status fields into the
 * current message. execute takes the order number, merchant ID and key from the ATL arguments and
 * encrypts the merchant ID with DES-CBC. It then invokes the operation through Axis with empty
 * placeholders for every field the service fills in. On return code N00000 it writes the returned
 * merchant, amount, time, product, trace number, order state and settlement date into the ETF
 * body; any other code marks the step as failed.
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

public class ChinaPayGetOrder {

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
		String merOrderNum = HiArgUtils.getStringNotNull(args, "merOrderNum");
		String methodName = HiArgUtils.getStringNotNull(args, "methodName");
		String key = HiArgUtils.getStringNotNull(args, "key");
		// keyNode is optional and read with a plain get; when it is blank it falls back to
		// KEY_NODE, and it is then written to the trace log.
		String keyNode = args.get("keyNode");
		
		
		//接收返回参数
		String tranAmt = "";
		String tranDateTime = "";
		String productInfo = "";
		String sysTraceNum = "";
		String merOrderState = "";
		String settlementDate = "";
		// addition is sent as a one-element array built from this list.
		ArrayList<String> addition = new ArrayList<String>();
		addition.add("test");
		ArrayList<String> backAddition = new ArrayList<String>();
		
		if (StringUtils.isBlank(keyNode)) { //默认key节点
			keyNode = "KEY_NODE";
		} 
		if(log.isInfoEnabled()){
			log.info("location = "+location+" nameSpace = "+nameSpace+
					" merId = "+merId+" methodName = "+methodName+" keyNode = " +keyNode+
					" merOrderNum = "+merOrderNum); 
		}
		
		
		try {
			// Here the merchant ID, not the order number, is the encrypted value; merOrderNum is
			// sent as given.
			String tmpMerEnc = DESCBCUtils.CBCEncrypt(merId, key);
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setOperationName(new QName(nameSpace, methodName));
			call.setTargetEndpointAddress(new URL(location));
			// Every parameter except addition is INOUT, which lets the service return all order
			// fields through getOutputParams, including a merchantID that may differ from the
			// encrypted one sent.
			call.addParameter(new QName(nameSpace, "merOrderNum"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "merchantID"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "addition"),
					org.apache.axis.encoding.XMLType.SOAP_ARRAY,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "tranAmt"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "tranDateTime"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "productInfo"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "sysTraceNum"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "merOrderState"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "SettlementDate"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					javax.xml.rpc.ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "backAddition"),
					org.apache.axis.encoding.XMLType.SOAP_ARRAY,
					javax.xml.rpc.ParameterMode.INOUT);
			call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
			call.setUseSOAPAction(true);
			call.setSOAPActionURI(endPoint);
			// There are ten values, matching the ten addParameter calls in order: order number,
			// encrypted merchant, addition array, six empty placeholders, then the backAddition
			// array.
			Object[] inParams = new Object[] { merOrderNum, tmpMerEnc,addition.toArray(),tranAmt,tranDateTime,
					productInfo,sysTraceNum,merOrderState,settlementDate,backAddition.toArray()};
			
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
			root.setChildValue("RES_MER_ID", (String)output.get(new QName(nameSpace, "merchantID")));
			root.setChildValue("RES_TRAN_AMT", (String)output.get(new QName(nameSpace, "tranAmt")));
			root.setChildValue("RES_TRAN_TIME", (String)output.get(new QName(nameSpace, "tranDateTime")));
			root.setChildValue("RES_PRO_ID", (String)output.get(new QName(nameSpace, "productInfo")));
			root.setChildValue("RES_SYS_TRANJNL", (String)output.get(new QName(nameSpace, "sysTraceNum")));
			root.setChildValue("RES_ORD_STS", (String)output.get(new QName(nameSpace, "merOrderState")));
			root.setChildValue("RES_SETTLEMENT_DATE", (String)output.get(new QName(nameSpace, "SettlementDate")));
			
			root.setChildValue("RES_CD", resCode);
			log.info("invoke_service_succ_stop!");
		} catch (ServiceException e) {
			log.error("CUP_WEBSERVICE_INVOKE_FILURE!!");
			return Constants.COMP_FAIL_FLG;
		} 
		return Constants.COMP_SUCC_FLG;
	}
	
	public static void main(String args[]) throws Exception {
		

	}
	
}
