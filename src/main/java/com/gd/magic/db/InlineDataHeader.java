/*
 * Holds what parseHeader reads from an inline data-file header: the script text and the expected
 * number of columns per row.
 */
package com.gd.magic.db;

/**
 * 代表上传的文件中的标题行
 *
 */
public class InlineDataHeader {
	private String script;
	/**
	 * Zero means no columns attribute was given, and importRows then sets no fixed token count.
	 */
	private int tokenCount=0; //数据行的数据量
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public int getTokenCount() {
		return tokenCount;
	}
	public void setTokenCount(int tokenCount) {
		this.tokenCount = tokenCount;
	}
}
