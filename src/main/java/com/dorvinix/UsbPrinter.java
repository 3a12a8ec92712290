package com.dorvinix;

import dorvinix.devices.DevGpio;

public class UsbPrinter 
{
	SerialPort MyPrinter;
	String DEVICE_NAME_PRINTER;
	/**
	 * Static, so one error code is shared by every UsbPrinter, and each call below overwrites it
	 * for all instances.
	 */
	static int BASE_ERR_CODE;

	
	/**
	 * 创建UsbPrinter对象的实例。<br>
	 */
	public UsbPrinter()
	{
		MyPrinter = new SerialPort();
		DEVICE_NAME_PRINTER = "/dev/usb/lp0"; 
	}
	
	/**
	 * 打开与打印机的连接
	 * 
	 * @return	返回值为 true 成功；否则失败。<br>
	 */
	public boolean Open() 
	{ 
		// Preset so that a missing device or a throwing Open leaves ER_PR_OPEN as the last error.
		// It is cleared once MyPrinter.Open returns, even if that returns false.
		BASE_ERR_CODE = JmError.ER_PR_OPEN;
		if(IsPrinterExists() == false)
		{
			return false;
		}
		
		boolean Result;
		try
		{
			Result = MyPrinter.Open(DEVICE_NAME_PRINTER);
		}
		catch(Exception Ex)
		{
			return false;
		}
		BASE_ERR_CODE = 0;
		return Result;
	}
	
	/**
	 * 关闭与打印机的连接
	 * 
	 * @return	返回值为 true 成功；否则失败 。<br>
	 */public boolean Close(){
		 return MyPrinter.Close(); }
	/**
	 * 从打印机读取字符串
	 * 
	 * @param StrMaxLen 缓冲区在内存中分配的字节数。<br>
	 * @return	失败返回 null。	<br>
	 */
	public String ReadString(int StrMaxLen)
	{
		if(this.IsPrinterReady()==false) return null;
		return MyPrinter.ReadString(StrMaxLen);
	}
	
	/**
	 * 从打印机读取指定长度的数据
	 * 
	 * @param size	读入数组buffer 缓冲区的数据长度。	<br>
	 * @return	失败返回 null。<br>
	 */
	public byte[] ReadBuf(int size)
	{
		if(this.IsPrinterReady()==false) return null;
		return MyPrinter.ReadBuf(size);
	}
	
	/**
	 * 向打印机写入字符串
	 * 
	 * @param strBuf  要写入的字符串。<br>
	 * @return	返回值 true 成功；否则失败 。<br>
	 */
	public boolean WriteString(String strBuf)
	{
		if(this.IsPrinterReady()==false) return false;
		return MyPrinter.WriteString(strBuf);
	}
	
	/**
	 * 向打印机写入指定长度的数据
	 * 
	 * @param buffer	缓冲区的数据对应的数组。<br>
	 * @param size	缓冲区的数据长度。<br>
	 * @return	返回值 true 成功；否则失败。<br>
	 *  
	 */
	public boolean WriteBuf(byte[] buffer, int size)
	{
		if(this.IsPrinterReady()==false) return false;
		return MyPrinter.WriteBuf(buffer, size);
	}
	
	/**
	 * 判断该打印机是否可用
	 * 
	 * @return	返回值 true 可用；否则不可用。<br>
	 */
	public boolean IsPrinterReady()
	{
		// Both bits of mask 0x18 must be set. One bit alone counts as not ready and records 0x26.
		if(((MyPrinter.GetUsbState() & 0x18) == 0x18))
			return true;
		BASE_ERR_CODE = 0x26;
		return false;
	}
	
	/**
	 * 判断该打印机是否存在
	 * 
	 * @return	返回值 true 存在；否则不存在。<br>
	 */
	public boolean IsPrinterExists()
	{
		return MyPrinter.IsUsbDevExists(DEVICE_NAME_PRINTER);
	}
	
	/**
	 * 打开电锁
	 * 
	 * @return	返回值 true 成功；否则失败。<br>
	 */
	public boolean UnLock()
	{
		DevGpio MyGpio = new DevGpio();
		// A new DevGpio is made on each call, and any non-negative result counts as success.
		if(MyGpio.ELock_Unlock() >= 0) return true;
		return false;
	}
	
	/**
	 * 打开钱箱
	 * 
	 * @return	返回值 true 成功； 否则失败。<br>
	 */
	public boolean UnLockOfCashBox()
	{
		DevGpio MyGpio = new DevGpio();
		if(MyGpio.CashBox_Unlock() >= 0) return true;
		return false;
	}
	
    /** 
     * 获得上一次打印错误信息。
     * 
     * @return	返回值为 错误详细信息。	<br>
     */
	public String GetLastPrintErr()
	{
		return JmError.GetLastPrintErr(BASE_ERR_CODE); 
	}
  
    /** 
     * 获得上一次打印错误信息代码。
     * 
     * @return	返回值为 错误信息代码。<br>
     */
	public int GetLastPrintErrCode()
	{
		return BASE_ERR_CODE; 
	}
}
