/*
 * Requests a key from a SOAP operation and stores it, decrypted, in the current message. execute
 * sends the merchant ID, encrypted under the configured key, together with an empty INOUT Key
 * slot. When the service answers N00000, it takes the returned Key output, decrypts it with the
 * same key, and writes the plain value under the node named by keyNode, along with RES_CD. main
 * repeats the same call outside the framework with fixed endpoint values and prints the return
 * code and decrypted key to stderr.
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
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.lang.StringUtils;

public class ChinaPayAttendance {
    private static Logger log = HiLog.getLogger("CUP_IVR.trc");

    /**
     * Returns COMP_SUCC_FLG only for N00000. URL and remote invoke failures propagate as
     * IOException instead of producing COMP_FAIL_FLG.
     */
    public int execute(HiATLParam args, HiMessageContext ctx)
            throws HiException, HttpException, IOException {
        log.info("invoke_service_start!");

        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = msg.getETFBody();
        String location = HiArgUtils.getStringNotNull(args, "location");
        String nameSpace = HiArgUtils.getStringNotNull(args, "nameSpace");
        String endPoint = HiArgUtils.getStringNotNull(args, "endPoint");
        String merId = HiArgUtils.getStringNotNull(args, "merchantID");
        String methodName = HiArgUtils.getStringNotNull(args, "methodName");
        String key = HiArgUtils.getStringNotNull(args, "key");
        // Unlike the other arguments, keyNode is optional. A null, empty or whitespace-only value
        // falls back to KEY_NODE, so the decrypted key lands under a fixed node unless the caller
        // names one.
        String keyNode = args.get("keyNode");
        if (StringUtils.isBlank(keyNode)) {
            keyNode = "KEY_NODE";
        }
        // Only endpoint settings, merchant ID and the target node are logged; the key is not.
        if (log.isInfoEnabled()) {
            log.info("location = " + location + " nameSpace = " + nameSpace
                    + " merchantID = " + merId + " methodName = " + methodName
                    + " keyNode = " + keyNode);
        }

        try {
            // The merchant ID is the only encrypted outbound value. The same key later decrypts
            // the response, so both directions depend on one configured key.
            String tmpMerEnc = DESCBCUtils.CBCEncrypt(merId, key);
            Service service = new Service();
            Call call = (Call) service.createCall();

            call.setOperationName(new QName(nameSpace, methodName));
            call.setTargetEndpointAddress(new java.net.URL(location));
            call.addParameter(new QName(nameSpace, "merchantID"),
                    XMLType.SOAP_STRING, ParameterMode.IN);
            // Key is INOUT and goes out as an empty string; the service's returned value for it is
            // what gets decrypted on success.
            call.addParameter(new QName(nameSpace, "Key"), XMLType.SOAP_STRING,
                    ParameterMode.INOUT);

            call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI(endPoint);
            // The argument order follows the two declarations: encrypted merchant ID first, then
            // the empty Key.
            String resCode = (String) call.invoke(new Object[] { tmpMerEnc, "" });

            log.info("RETURN_CODE = " + resCode);
            if (resCode != null && "N00000".equals(resCode)) {
                // get out put params from call
                Map<?, ?> output = call.getOutputParams();
                // Looked up by the namespace-qualified name, so a response in another namespace
                // yields no entry here.
                String resKey = (String) output.get(new QName(nameSpace, "Key"));
                String attendKey = DESCBCUtils.CBCDecrypt(resKey, key);
                // The decrypted key is stored in clear under keyNode.
                root.setChildValue(keyNode, attendKey);
                root.setChildValue("RES_CD", resCode);
                log.info("invoke_service_succ_stop!");
                return Constants.COMP_SUCC_FLG;
            } else {
                // On failure only RES_CD is written; nothing is set under keyNode.
                root.setChildValue("RES_CD", resCode);
                log.info("invoke_service_fail_stop!");
                return Constants.COMP_FAIL_FLG;
            }
        } catch (javax.xml.rpc.ServiceException e) {
            log.error("CUP_WEBSERVICE_INVOKE_FILURE!!");
            return Constants.COMP_FAIL_FLG;
        }
    }

    /**
     * Standalone run of the same request with literal endpoint, merchant and key values. Unlike
     * execute, it reads the Key output without first checking the return code, and prints both the
     * code and the decrypted key to stderr.
     */
    public static void main(String args[]) throws Exception {
        String location = "http://203.0.113.10:9682/Pay.asmx";
        String endPoint = "http://203.0.113.20:9682/Pay.asmx/Attendance";
        String nameSpace = "http://203.0.113.20:9682/Pay.asmx";
        String merId = "MERCHANT_ID_PLACEHOLDER";
        String methodName = "Attendance";
        String testKey = "TEST_KEY_PLACEHOLDER";
        String testMerId = DESCBCUtils.CBCEncrypt(merId, testKey);
        Service service = new Service();
        Call call = (Call) service.createCall();

        call.setOperationName(new QName(nameSpace, methodName));
        call.setTargetEndpointAddress(new java.net.URL(location));
        call.addParameter(new QName(nameSpace, "merchantID"),
                XMLType.SOAP_STRING, ParameterMode.IN);
        call.addParameter(new QName(nameSpace, "Key"), XMLType.SOAP_STRING,
                ParameterMode.INOUT);

        call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_STRING);
        call.setUseSOAPAction(true);
        call.setSOAPActionURI(endPoint);
        String resCode = (String) call.invoke(new Object[] { testMerId, "" });
        System.err.println(resCode);

        // get out put params from call
        Map<?, ?> output = call.getOutputParams();
        String resKey = (String) output.get(new QName(nameSpace, "Key"));
        System.err.println("resKey = " + DESCBCUtils.CBCDecrypt(resKey, testKey));
    }

}
