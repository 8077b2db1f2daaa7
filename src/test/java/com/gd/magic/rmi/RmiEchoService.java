/*
 * A service whose public methods take and return ints, strings, dates, a view object, lists and
 * maps, record a void call in a static field, or throw, so a JSON-RMI caller on the other side can
 * check that each kind of value and an error come through.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;
import com.gd.magic.Service;
import com.gd.magic.ViewObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 测试用的服务: 经JSON-RMI从另一端调用
 */
public class RmiEchoService implements Service {

	public static class Point implements ViewObject {
		private String name;
		private int x;
		private Date at;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getX() { return x; }
		public void setX(int x) { this.x = x; }
		public Date getAt() { return at; }
		public void setAt(Date at) { this.at = at; }
	}

	/**
	 * Set by touch on the serving thread and read elsewhere, hence volatile.
	 */
	static volatile String touched;

	public int add(int a, int b) {
		return a + b;
	}

	public String echo(String s) {
		return s;
	}

	public String repeat(String s, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) sb.append(s);
		return sb.toString();
	}

	public Date nextDay(Date d) {
		return new Date(d.getTime() + 24L * 3600 * 1000);
	}

	public Point move(Point p, int dx) {
		p.setX(p.getX() + dx);
		// Changes the passed point and returns it: name p, x 1, dx 2 gives p' at x 3.
		p.setName(p.getName() + "'");
		return p;
	}

	public List<String> reverse(List<String> list) {
		List<String> r = new ArrayList<String>(list);
		Collections.reverse(r);
		return r;
	}

	public Map<String, String> swap(Map<String, String> map) {
		Map<String, String> r = new HashMap<String, String>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// A value seen twice keeps only one of its keys.
			r.put(e.getValue(), e.getKey());
		}
		return r;
	}

	public void touch(String s) {
		touched = s;
	}

	public String fail(String msg) {
		throw new MagicException(msg);
	}
}
