/*
 * Sends a card number to a single-parameter SOAP operation and stores the returned string under
 * RES_VFY_CRD in the message body. It always returns COMP_SUCC_FLG when the call completes, so
 * callers must read RES_VFY_CRD for the outcome. Errors from createCall, the URL or invoke are not
 * caught and propagate.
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

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.httpclient.HttpException;

public class ChinaPayVerifyCard {
	private static Logger log = HiLog.getLogger("CUP_IVR.trc");
	
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException, 
			HttpException, IOException, ServiceException {
		log.info("ChinaPayVerifyCard Begin!");
		
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		
		String location = HiArgUtils.getStringNotNull(args, "location");
		String nameSpace = HiArgUtils.getStringNotNull(args, "nameSpace");
		String methodName = HiArgUtils.getStringNotNull(args, "methodName");
		String endPoint = HiArgUtils.getStringNotNull(args, "endPoint");
		String cardNo = HiArgUtils.getStringNotNull(args, "pan");
		if (log.isInfoEnabled()) {
			// The card number is masked so it is never written to the log.
			log.info("location=" + location + ";nameSpace=" + nameSpace + 
					",methodName=" + methodName +",endPoint=" + endPoint+",pan=******");
		}
		
		Service service = new Service();
		Call call = (Call) service.createCall();

		call.setOperationName(new QName(nameSpace,methodName));
		call.setTargetEndpointAddress(new java.net.URL(location));
		// There is a single IN parameter, matching the one-element obj array passed to invoke.
		call.addParameter(new QName(nameSpace,"CardNo"), XMLType.SOAP_STRING, ParameterMode.IN);
		call.setReturnType(XMLType.SOAP_STRING);
		call.setUseSOAPAction(true);
		call.setSOAPActionURI(endPoint);
		
		Object obj[] = {cardNo};
		String resCode = (String) call.invoke(obj);
		log.info("RETURN_CODE = " + resCode);
		// The raw result is stored whatever it is, including null; it is not compared with
		// SUCC_FLG.
		root.setChildValue(Constants.RES_VFY_CRD, resCode);
		return Constants.COMP_SUCC_FLG;
	}
	
}
