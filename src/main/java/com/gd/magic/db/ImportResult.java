/*
 * Records the outcome of one import run: the row total, how many rows succeeded, and the first
 * error with its row, since the run stops at that error. It can turn a failure into a
 * MagicException naming the failing row.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;
import com.gd.magic.util.ExceptionUtil;

/**
 * 代表最终的导入结果，如果有出错情况，则停止解析。
 * 
 *
 */
public class ImportResult implements ViewObject{
	int success;
	int total;
	String[] line; //出错的数据行
	Throwable error;
	
	public int getSuccess() {
		return success;
	}
	public void setSuccess(int success) {
		this.success = success;
	}
	
	/**
	 * Returns null when no error was recorded.
	 */
	public String getErrorMsg()
	{
		if(error==null)
		{
			return null;
		}
		return ExceptionUtil.getErrorMsgForView(error);
	}
	
	public void setErrorMsg(String msg)
	{
		
	}
	public String[] getLine() {
		return line;
	}
	public void setLine(String[] line) {
		this.line = line;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public Throwable getError() {
		return error;
	}
	public void setError(Throwable error) {
		this.error = error;
	}
	
	/**
	 * 生成异常
	 * @return
	 */
	public MagicException toException()
	{
		// success+1 is the 1-based number of the failing row; with success=3, the message names
		// the 4th row.
		if(error==null)
		{
			return null;
		}
		//TODO 根据具体的异常类型来给出更具体的错误信息。
		return new MagicException("第"+(success+1)+"条数据处理出错,数据[ "+this.joinColumns(line)+" ],错误为[ "+error.getMessage()+" ]",error);
	}
	
	/**
	 * A null row gives an empty string; values are joined with commas.
	 */
	private String joinColumns(String[] cols)
	{
		if(cols==null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(String c:cols)
		{
			if(sb.length()>0)
			{
				sb.append(',');
			}
			sb.append(c);
		}
		return sb.toString();
	}

}
