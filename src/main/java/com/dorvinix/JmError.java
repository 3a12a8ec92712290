/*
 * Defines integer status codes for printer operations, and GetLastPrintErr turns a code into a
 * fixed Chinese message. Codes without a case, such as ER_UNKOWN, and any unlisted number get the
 * default unknown-error text.
 */
package com.dorvinix;

public final class JmError {
	
	/**
	 * PRINTER_OK (0) and ER_PR_OK (32) are separate values that map to different success messages.
	 */
	public static final int PRINTER_OK			= 0;
	public static final int ER_UNKOWN			= 15;
	public static final int ER_PR_OPEN			= 16;
	public static final int ER_PR_SEND			= 17;
    public static final int ER_PR_READ          = 18;
    public static final int ER_PR_DATA_NULL 	= 21;
    public static final int ER_PR_RecvBuf		= 30;
    public static final int ER_PR_PARM			= 31;
    public static final int ER_PR_OK			= 32;
    public static final int ER_PR_ERROR			= 33;
	public static final int ER_PR_TOOHOT		= 34;
	public static final int ER_PR_BLACKCHK		= 35;
	public static final int ER_PR_CONTINUE      = 36;  //请求续打
    public static final int ER_PR_RECEIVE       = 37;  //数据有错
    public static final int ER_PR_NOTPAPER      = 38;  //缺纸
    public static final int ER_PR_RESET_FAIL	= 39;	//复位失败

	public static final int ER_GS_OTHER		    = 255;    

	/**
	 * Matches exact values; the switch has a case for each constant above except ER_UNKOWN.
	 */
	public static String GetLastPrintErr(int code){
		switch(code){
			case ER_PR_OK:
				return "打印机正常 ";
			case ER_PR_ERROR:
				return "打印机有出错的信息 ";
			case ER_PR_NOTPAPER:
				return "打印机缺纸 ";
			case ER_PR_TOOHOT:
				return "打印头过热 ";
			case ER_PR_CONTINUE:
				return "上电续打请求 ";
			case ER_PR_BLACKCHK:
				return "黑标检测错误 ";
			case ER_PR_RecvBuf:
				return "接收缓存不足!  ";
			case ER_PR_PARM:
				return "参数错误，超出范围! ";
			case ER_PR_DATA_NULL:
				return "打印数据指针为空! ";
			case ER_GS_OTHER:
				return "其它错误 ";
			case ER_PR_OPEN:
				return "打开打印机失败! ";
			case ER_PR_READ:
				return "等待打印机返回数据超时! ";
			case ER_PR_SEND:
				return "发送数据到打印机失败! ";
			case ER_PR_RECEIVE:
				return "接收数据有错误 ";
			case ER_PR_RESET_FAIL:
				return "打印机复位异常 ";
			case PRINTER_OK:
				return "打印机操作成功";
			default:
				return "未知错误! ";		
		}
	}

}
