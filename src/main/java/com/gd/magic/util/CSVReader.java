/*
 * Parses comma-separated records one at a time: readNext reads a physical line and scans it while
 * tracking quote state. While a quoted field is still open, it pulls further lines and joins them
 * with a newline. A positive tokenCount pads or trims every row, and readAll loops readNext until
 * null.
 */
package com.gd.magic.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 逗号分隔的CSV读取器: 字段可用双引号括起, 引号内可含逗号、换行, 引号内的""代表一个"。
 * <p/>
 * 按行从给定的Reader读取, 不多读: 同一个BufferedReader上可以先读文件头再交给另一个CSVReader。
 */
public class CSVReader {

	private BufferedReader reader;

	/** 每行的值个数, 不大于0时按实际个数 */
	private int tokenCount = 0;

	public CSVReader(Reader reader) {
		if (reader instanceof BufferedReader) {
			this.reader = (BufferedReader) reader;
		} else {
			this.reader = new BufferedReader(reader);
		}
	}

	/**
	 * 设定每行的值个数: 不足的以""补足, 多余的舍去
	 */
	public void setTokenCount(int tokenCount) {
		this.tokenCount = tokenCount;
	}

	/**
	 * 读下一行数据
	 * 
	 * @return 该行的值, 已到末尾时为null
	 */
	public String[] readNext() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		List<String> tokens = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false; // 当前字段以引号开始
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (inQuotes) {
					if (c == '"') {
						// A doubled quote inside quotes stands for one quote: "a""b" yields a"b.
						if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
							sb.append('"');
							i++;
						} else {
							inQuotes = false;
						}
					} else {
						sb.append(c);
					}
				} else if (c == ',') {
					tokens.add(sb.toString());
					sb.setLength(0);
					quoted = false;
				} else if (c == '"' && sb.length() == 0 && !quoted) {
					inQuotes = true;
					quoted = true;
				} else {
					sb.append(c);
				}
			}
			if (!inQuotes) {
				break;
			}
			// 引号内换行: 字段延续到下一行
			line = reader.readLine();
			// Input that ends inside an open quote keeps what was read as the last field instead
			// of failing.
			if (line == null) {
				break;
			}
			sb.append('\n');
		}
		// The last field is added after the loop, so "a," gives a and an empty field, and an empty
		// line gives one empty field.
		tokens.add(sb.toString());

		if (tokenCount > 0) {
			while (tokens.size() < tokenCount) {
				tokens.add("");
			}
			while (tokens.size() > tokenCount) {
				tokens.remove(tokens.size() - 1);
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * 读出余下的所有行
	 */
	public List<String[]> readAll() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		String[] row;
		while ((row = readNext()) != null) {
			rows.add(row);
		}
		return rows;
	}
}
