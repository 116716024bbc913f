/*
 * Holds the codes shared by the IVR classes: the service success code, the int statuses returned
 * by execute, and the ETF node names that results are written under.
 */
package com.brinofen.cup.ivr;

public class Constants {
	/**
	 * This is compared with the SOAP result string to decide whether an order lookup succeeded.
	 */
	public static final String SUCC_FLG = "N00000";
	public static final int COMP_SUCC_FLG = 0;
	public static final int COMP_FAIL_FLG = 1;
	/**
	 * The RES_* values name child nodes of the message ETF body.
	 */
	public static final String RES_CD = "RES_CD";
	public static final String RES_TRAN_AMT = "RES_TRAN_AMT";
	public static final String RES_TRAN_TIME = "RES_TRAN_TIME";
	public static final String RES_PRO_ID = "RES_PRO_ID";
	public static final String RES_SYS_TRANJNL = "RES_SYS_TRANJNL";
	public static final String RES_MER_ID = "RES_MER_ID";
	public static final String RES_ORD_STS = "RES_ORD_STS";
	public static final String RES_SETTLEMENT_DATE = "RES_SETTLEMENT_DATE";
	public static final String RES_ADDITION = "RES_ADDITION";
	public static final String RES_MER_ORDNO = "RES_MER_ORDNO";
	public static final String RES_VFY_CRD = "RES_VFY_CRD";
}
