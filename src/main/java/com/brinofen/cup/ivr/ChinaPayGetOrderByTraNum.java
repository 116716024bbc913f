/*
 * Looks up an order on a remote SOAP service by transaction date-time and system trace number,
 * then copies the returned order fields into the current message's ETF body. Settings come from
 * the HiATLParam arguments, and an Apache Axis Call is built with ten named parameters whose order
 * must match the positional value array passed to invoke. Only the exact success code leads to the
 * order fields being written and COMP_SUCC_FLG being returned. Any other code, or a
 * ServiceException, yields COMP_FAIL_FLG.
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
import java.util.ArrayList;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.lang.StringUtils;

public class ChinaPayGetOrderByTraNum {

	/**
	 * Shared across calls; it uses the same trace name as the card-verification class, so both
	 * write to one log.
	 */
	private static Logger log = HiLog.getLogger("CUP_IVR.trc");
	/**
	 * Returns an int status rather than throwing for service-level failure. MalformedURLException
	 * from a bad location and RemoteException from invoke are both IOException subclasses, so they
	 * propagate to the caller instead of becoming COMP_FAIL_FLG.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException, 
			HttpException, IOException {
		log.info("invoke_service_start!");

		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();

		String location = HiArgUtils.getStringNotNull(args, "location");
		String nameSpace = HiArgUtils.getStringNotNull(args, "nameSpace");
		String endPoint = HiArgUtils.getStringNotNull(args, "endPoint");
		String merId = HiArgUtils.getStringNotNull(args, "merchantID");
		String methodName = HiArgUtils.getStringNotNull(args, "methodName");
		String tranDateTime = HiArgUtils.getStringNotNull(args, "tranDateTime");
		String sysTraceNum = HiArgUtils.getStringNotNull(args, "sysTraceNum");
		String key = HiArgUtils.getStringNotNull(args, "key");
		// Optional, unlike the arguments above; a null or blank value becomes "KEY_NODE".
		String keyNode = args.get("keyNode");

		// Both extra arrays go out empty: addition as a zero-length String array, backAddition
		// converted to a zero-length Object array.
		String addition[] = new String[] {};
		ArrayList backAddition = new ArrayList();
		if (StringUtils.isBlank(keyNode)) {
			keyNode = "KEY_NODE";
		}

		// The key is masked so the secret never reaches the trace log.
		if (log.isInfoEnabled()) {
			log.info("location = " + location + " nameSpace = " + nameSpace
					+ " merchantID = " + merId + " methodName = " + methodName
					+ " key = ******" + " keyNode = " + keyNode
					+ " tranDateTime = " + tranDateTime + " sysTraceNum = "
					+ sysTraceNum);
		}
		try {
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setOperationName(new QName(nameSpace, methodName));
			call.setTargetEndpointAddress(new java.net.URL(location));
			// The order of these addParameter calls fixes the order of values in obj below. INOUT
			// parameters come back through getOutputParams; merchantID and addition are IN only,
			// so they are never read back.
			call.addParameter(new QName(nameSpace, "merOrderNum"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "tranAmt"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "tranDateTime"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "productInfo"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "sysTraceNum"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "merchantID"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "merOrderState"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "SettlementDate"),
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.INOUT);
			call.addParameter(new QName(nameSpace, "addition"),
					org.apache.axis.encoding.XMLType.SOAP_ARRAY, ParameterMode.IN);
			call.addParameter(new QName(nameSpace, "backAddition"),
					org.apache.axis.encoding.XMLType.SOAP_ARRAY,
					ParameterMode.INOUT);
			// The single string return value is the result code checked against SUCC_FLG.
			call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
			call.setUseSOAPAction(true);
			// endPoint is sent as the SOAPAction header, separate from the location URL.
			call.setSOAPActionURI(endPoint);

			// The values line up with the ten parameters: merOrderNum "", tranAmt "",
			// tranDateTime, productInfo "", sysTraceNum, merchantID, merOrderState "",
			// SettlementDate "", addition, backAddition.
			Object[] obj = { "", "", tranDateTime, "", sysTraceNum, merId, "",
					"", addition, backAddition.toArray() };
			String resCode = (String) call.invoke(obj);
			log.info("RETURN_CODE = " + resCode);
			// Only the exact string "N00000" counts as success; null or any other code falls
			// through to the failure path.
			if (null != resCode && Constants.SUCC_FLG.equals(resCode)) {
				Map<?, ?> outParams = call.getOutputParams();
				log.info(outParams);
				// Output values are keyed by the same namespace-qualified QName used in
				// addParameter; a name missing from the map yields null from Map.get.
				root.setChildValue(Constants.RES_MER_ORDNO,(String) outParams.get(new QName(nameSpace,"merOrderNum")));
				root.setChildValue(Constants.RES_TRAN_AMT,(String) outParams.get(new QName(nameSpace, "tranAmt")));
				root.setChildValue(Constants.RES_TRAN_TIME,(String) outParams.get(new QName(nameSpace, "tranDateTime")));
				root.setChildValue(Constants.RES_PRO_ID,(String) outParams.get(new QName(nameSpace, "productInfo")));
				root.setChildValue(Constants.RES_SYS_TRANJNL,(String) outParams.get(new QName(nameSpace, "sysTraceNum")));
				root.setChildValue(Constants.RES_ORD_STS,(String) outParams.get(new QName(nameSpace, "merOrderState")));
				root.setChildValue(Constants.RES_SETTLEMENT_DATE,(String) outParams.get(new QName(nameSpace,"SettlementDate")));
				root.setChildValue(Constants.RES_CD, resCode);
				log.info("invoke_service_succ_stop!");
				return Constants.COMP_SUCC_FLG;
			}
			// On failure only the raw result code, which may be null, is recorded; the order
			// fields are left untouched.
			root.setChildValue(Constants.RES_CD,resCode);
			log.info("invoke_service_fail_stop!");
			return Constants.COMP_FAIL_FLG;
		} catch (ServiceException e) {
			log.error("CUP_WEBSERVICE_INVOKE_FILURE!!");
			return Constants.COMP_FAIL_FLG;
		}
	}
}
