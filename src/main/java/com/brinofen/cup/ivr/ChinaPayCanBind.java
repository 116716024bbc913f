/*
 * Sends one SOAP request carrying a pay number and mobile number, both encrypted, together with
 * merchant ID, trace number and transaction time, and records the outcome in the current message.
 * execute declares seven parameters, invokes them in the same order, and treats only N00000 as
 * success. On success the returned transaction time and trace number are written as RES_TRAN_TIME
 * and RES_SYS_TRANJNL beside RES_CD. Unlike the other classes in this package, it reads the
 * merchant and mobile arguments under merId and mblNo rather than merchantID and Mobile.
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

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.httpclient.HttpException;

public class ChinaPayCanBind {

    private static Logger log = HiLog.getLogger("CUP_IVR.trc");

    /**
     * URL and remote invoke failures propagate as IOException instead of returning COMP_FAIL_FLG;
     * on that path RES_CD is not written.
     */
    public int execute(HiATLParam args, HiMessageContext ctx)
        throws HiException, HttpException, IOException {
        log.info("invoke_service_start!");

        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = msg.getETFBody();
        String location = HiArgUtils.getStringNotNull(args, "location");
        String nameSpace = HiArgUtils.getStringNotNull(args, "nameSpace");
        String methodName = HiArgUtils.getStringNotNull(args, "methodName");
        String endPoint = HiArgUtils.getStringNotNull(args, "endPoint");
        // The argument names here are payNo, mblNo and merId, so arguments named for the other
        // classes in this package do not feed this one.
        String payNo = HiArgUtils.getStringNotNull(args, "payNo");
        String mblNo = HiArgUtils.getStringNotNull(args, "mblNo");
        String merId = HiArgUtils.getStringNotNull(args, "merId");
        String sysTraceNum = HiArgUtils.getStringNotNull(args, "sysTraceNum");
        String tranDateTime = HiArgUtils.getStringNotNull(args, "tranDateTime");
        String key = HiArgUtils.getStringNotNull(args, "key");
        ArrayList<String> addition = new ArrayList<String>();        
        addition.add("test");
        ArrayList<String> backAddition = new ArrayList<String>();
        // Only endpoint settings and the merchant ID are logged; pay number, mobile, trace number
        // and time are not.
        if (log.isInfoEnabled()) {
            log.info("location = " + location + " nameSpace = " + nameSpace
                + " merId = " + merId + " methodName = " + methodName);
        }

        try {
            // Pay number and mobile are encrypted under the configured key; merchant ID, trace
            // number and time are sent as given.
            String tmpMblEnc = DESCBCUtils.CBCEncrypt(mblNo, key);
            String tmpPnoEnc = DESCBCUtils.CBCEncrypt(payNo, key);
            Service service = new Service();
            Call call = (Call)service.createCall();

            call.setOperationName(new QName(nameSpace, methodName));
            call.setTargetEndpointAddress(new java.net.URL(location));
            // These seven declarations are matched by position to inParams. sysTraceNum,
            // tranDateTime and backAddition are INOUT, so the response can return new values for
            // them.
            call.addParameter(new QName(nameSpace, "PayNO"), XMLType.SOAP_STRING,
                ParameterMode.IN);
            call.addParameter(new QName(nameSpace, "Mobile"),
                XMLType.SOAP_STRING, ParameterMode.IN);
            call.addParameter(new QName(nameSpace, "merchantID"),
                XMLType.SOAP_STRING, ParameterMode.IN);
            call.addParameter(new QName(nameSpace, "sysTraceNum"),
                XMLType.SOAP_STRING, ParameterMode.INOUT);
            call.addParameter(new QName(nameSpace, "tranDateTime"),
                XMLType.SOAP_STRING, ParameterMode.INOUT);
            call.addParameter(new QName(nameSpace, "addition"),
                XMLType.SOAP_ARRAY, ParameterMode.IN);
            call.addParameter(new QName(nameSpace, "backAddition"),
                XMLType.SOAP_ARRAY, ParameterMode.INOUT);
            
            call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI(endPoint);
            // Index 0 is the encrypted pay number for PayNO and index 1 the encrypted mobile for
            // Mobile. Both are strings, so swapping them would still compile but send each value
            // under the wrong element.
            Object[] inParams = new Object[] {tmpPnoEnc, tmpMblEnc, merId,
                sysTraceNum, tranDateTime, addition.toArray(),
                backAddition.toArray() };
            String resCode = (String)call.invoke(inParams);

            log.info("RETURN_CODE = " + resCode);
            // Only the exact code N00000 counts as success; null or any other code is failure.
            if (resCode != null && "N00000".equals(resCode)) {
                // get out put params from call
                Map<?,?> output = call.getOutputParams();
                log.info(output);
                // Only time and trace number are read back; the backAddition output is not read.
                root.setChildValue("RES_TRAN_TIME", (String)output.get(new QName(
                    nameSpace, "tranDateTime")));
                root.setChildValue("RES_SYS_TRANJNL", (String)output.get(new QName(
                    nameSpace, "sysTraceNum"))); 
                root.setChildValue("RES_CD", resCode);
                log.info("invoke_service_succ_stop!");
                return Constants.COMP_SUCC_FLG;
            } else {
                // On failure only RES_CD is written.
                root.setChildValue("RES_CD", resCode);
                log.info("invoke_service_fail_stop!");
                return Constants.COMP_FAIL_FLG;
            }
        } catch (javax.xml.rpc.ServiceException e) {
            log.error("CUP_WEBSERVICE_INVOKE_FILURE!!");
            return Constants.COMP_FAIL_FLG;
        }
    }

    public static void main(String args[]) throws Exception {
    }

}
