/*
 * Round-trips and checks the utility formats: JSON written by JSONFormatter and read by
 * JSONParser, entity references, malformed and unterminated JSON, XML output, NameValues text, BCD
 * and byte-order conversions, HTML stripping and truncation, locale lookup, and TriDes encryption
 * with two keys.
 */
package com.gd.magic.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.encrypt.TriDes;
import com.gd.web.util.HtmlUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class FormatsTest {

	@Test
	public void jsonFormatterOutputIsReadBackByJsonParser() {
		Book book = new Book();
		book.setTitle("Magic \"2\" 中文");
		book.setPrice(12.5);
		book.setAvailable(true);
		book.setPublished(new Date(1234567890000L));
		book.setTags(Arrays.asList("a", "b"));
		Book sequel = new Book();
		sequel.setTitle("next");
		book.setSequel(sequel);

		// Both date styles must read back: true writes the date as a JavaScript new Date call,
		// false does not.
		for (boolean jsDate : new boolean[] { true, false }) {
			String json = JSONFormatter.objectToStr(book, jsDate);
			assertEquals(jsDate, json.contains("new Date(1234567890000)"));
			Book read = JSONParser.strToObject(json, Book.class);
			assertEquals(book.getTitle(), read.getTitle());
			assertEquals(12.5, read.getPrice(), 0);
			assertTrue(read.isAvailable());
			assertEquals(book.getPublished(), read.getPublished());
			assertEquals(book.getTags(), read.getTags());
			assertEquals("next", read.getSequel().getTitle());
			assertNull(read.getSequel().getSequel());
		}

		Map map = new LinkedHashMap();
		map.put("n", 3);
		map.put("list", Arrays.asList(1, 2));
		map.put("none", null);
		Map read = JSONParser.strToObject(JSONFormatter.objectToStr(map), Map.class);
		// Read into a plain Map, numbers come back as strings and a null value keeps its key.
		assertEquals("3", read.get("n"));
		assertEquals(Arrays.asList("1", "2"), read.get("list"));
		assertTrue(read.containsKey("none"));
	}

	@Test
	public void anEntityReferenceIsWrittenAsItsId() {
		Note parent = new Note();
		parent.setId(7L);
		Note note = new Note();
		note.setId(8L);
		note.setText("child");
		note.setParent(parent);
		String json = JSONFormatter.objectToStr(note);
		// The parent is written as its id 7, not as a nested object.
		assertTrue(json, json.contains("\"parent\":7"));
		assertTrue(json, json.contains("\"id\":8"));
	}

	@Test
	public void malformedJsonIsRefused() {
		// A missing closing bracket, a missing colon and a missing opening bracket.
		String[] bad = { "[1,2", "{\"a\" 1}", "1,2]" };
		for (String text : bad) {
			try {
				JSONParser.strToObject(text, (Class) (text.startsWith("{") ? Map.class : List.class));
				fail(text);
			} catch (JSONFormatException e) {
				// expected
			}
		}
	}

	/**
	 * The timeout fails the test if the parser keeps reading past the end of input.
	 */
	@Test(timeout = 10000)
	public void unterminatedJsonIsRefused() {
		for (String text : new String[] { "[1,", "[\"abc" }) { // a trailing comma, an unterminated string
			try {
				JSONParser.strToObject(text, List.class);
				fail(text);
			} catch (MagicException e) {
				// expected
			}
		}
		JSONTokener tokens = new JSONTokener("abc");
		tokens.next();
		assertEquals("bc", tokens.next(2)); // all that is left
	}

	@Test
	public void xmlFormatterWritesViewObjectsAndMaps() {
		Book book = new Book();
		book.setTitle("xml");
		book.setTags(Arrays.asList("t1"));
		String xml = XMLFormatter.objectToStr(book);
		assertTrue(xml, xml.startsWith("<?xml"));
		assertTrue(xml, xml.contains("<title>xml</title>"));
		assertTrue(xml, xml.contains("t1"));
		Map map = new LinkedHashMap();
		map.put("k", "v & <w>");
		String xml2 = XMLFormatter.objectToStr(map);
		// The map's values are escaped and the document closes with a data root element.
		assertTrue(xml2, xml2.contains("k") && xml2.contains("v &amp; &lt;w&gt;") && xml2.endsWith("</data>"));
	}

	@Test
	public void nameValuesParseAndFormat() {
		// broken has no '=' and c has no value, so only a and b are kept, with spaces trimmed.
		NameValues nv = NameValues.parseContent("a=1; b = x ;broken;c=");
		assertEquals(2, nv.size());
		assertEquals(1, nv.getIntProperty("a", 0));
		assertEquals("x", nv.getProperty("b"));
		assertEquals(5, nv.getIntProperty("c", 5));
		Date when = new Date(1234567890000L);
		nv.addProperty("when", when);
		NameValues again = NameValues.parseContent(nv.getContent());
		assertEquals(nv, again);
		assertEquals(when, again.getDateTimeProperty("when"));
	}

	@Test
	public void bcdAndByteConversions() {
		// BCD packs two decimal digits per byte: 0x45 is 45 and 99 is 0x99.
		assertEquals(45, IntegerUtil.bcdByte2int((byte) 0x45));
		assertEquals((byte) 0x99, IntegerUtil.int2BCDByte(99));
		// Big-endian: the high byte first, so bytes 2 and 3 alone give 0x0304.
		byte[] four = IntegerUtil.intToBytes(0x01020304, 4);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, four);
		assertEquals(0x01020304, IntegerUtil.bytesToInt(four, 0, 4));
		assertEquals(0x0304, IntegerUtil.bytesToInt(four, 2, 2));

		byte[] bcd = LongUtil.long2Bcd(13812345678L);
		// 11 digits padded to 12 with a leading 0 make six bytes.
		assertArrayEquals(new byte[] { 0x01, 0x38, 0x12, 0x34, 0x56, 0x78 }, bcd);
		assertEquals(13812345678L, LongUtil.bcd2long(bcd));
		assertEquals(-2L, LongUtil.bytesToLong(LongUtil.longToBytes(-2L)));
		byte[] inv = new byte[3];
		// Inverse order puts the low byte first: 0x030201 becomes 1, 2, 3.
		LongUtil.long2InverseBytes(0x030201, inv, 0, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, inv);
		assertEquals(0x030201, LongUtil.inverseBytes2long(inv, 0, 3));
	}

	@Test
	public void htmlAndLocale() {
		// The expected text keeps both spaces around where the b tag stood.
		assertEquals("Hello  world", HtmlUtil.removeHTML("<p>Hello <b>world</b></p>"));
		assertEquals("plain", HtmlUtil.removeHTML("plain"));
		// Cut at a word end: one two is 7 characters, between 5 and 9, then the suffix is added.
		assertEquals("one two...", HtmlUtil.truncateNicely("one two three", 5, 9, "..."));
		assertEquals("short", HtmlUtil.truncateNicely("short", 5, 9, "..."));
		// Tags are not cut: the text stops after a b c a, and the cut-off i element is written
		// empty after the suffix.
		assertEquals("<span class='x'>a</span> b c a...<i></i>", HtmlUtil.truncateNicely("<span class='x'>a</span> b c a <i>d</i>", 5, 8, "..."));
		assertEquals(Locale.CHINESE, LocaleUtil.getLocale("zh"));
		assertNull(LocaleUtil.getLocale("xx"));
	}

	@Test
	public void triDesRoundTripsWithShortAndLongKeys() {
		byte[] data = "heartbeat".getBytes();
		// A short key parsed from hex and a 16-character key; both must round-trip.
		for (byte[] key : new byte[][] { StringUtil.hexStrToBytes("00000000000000"), "PLACEHOLDER_KEY!".getBytes() }) {
			byte[] enc = TriDes.encrypt(key, data);
			// Output comes in whole 8-byte blocks, and the decrypted tail past the 9 data bytes is
			// zero padding.
			assertEquals(0, enc.length % 8);
			assertFalse(Arrays.equals(data, Arrays.copyOf(enc, data.length)));
			byte[] dec = TriDes.decrypt(key, enc);
			assertArrayEquals(data, Arrays.copyOf(dec, data.length));
			for (int i = data.length; i < dec.length; i++) {
				assertEquals(0, dec[i]);
			}
		}
	}
}
