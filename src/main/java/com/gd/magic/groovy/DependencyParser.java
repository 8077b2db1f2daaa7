/*
 * Reads the constant pool of each newly compiled script's class bytes and of its inner classes,
 * and collects every name that could refer to a class. Each name that matches another known script
 * is recorded in that script's dependencies, keyed by the referencing script. Only UTF8 pool
 * entries are kept, because class constants, strings, descriptors and signatures all point to UTF8
 * entries. Every other entry is read only far enough to skip its bytes.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 分析已编译脚本的class字节码, 找出脚本之间的引用关系:
 * 被引用脚本的ScriptCacheEntry.dependencies记下引用它的脚本, 被引用脚本改变时GroovyLoader连同这些脚本一起重编译。
 */
public class DependencyParser {

	/* 常量池项的tag */
	private static final int CONSTANT_Utf8 = 1;
	/**
	 * These values are the class-file tag bytes that readConstantPool switches on to learn how
	 * many bytes each entry takes.
	 */
	private static final int CONSTANT_Integer = 3;
	private static final int CONSTANT_Float = 4;
	private static final int CONSTANT_Long = 5;
	private static final int CONSTANT_Double = 6;
	private static final int CONSTANT_Class = 7;
	private static final int CONSTANT_String = 8;
	private static final int CONSTANT_Fieldref = 9;
	private static final int CONSTANT_Methodref = 10;
	private static final int CONSTANT_InterfaceMethodref = 11;
	private static final int CONSTANT_NameAndType = 12;
	private static final int CONSTANT_MethodHandle = 15;
	private static final int CONSTANT_MethodType = 16;
	private static final int CONSTANT_Dynamic = 17;
	private static final int CONSTANT_InvokeDynamic = 18;
	private static final int CONSTANT_Module = 19;
	private static final int CONSTANT_Package = 20;

	/**
	 * 分析parsed中各脚本(主类及内部类)引用的类, 在all中被引用的脚本上登记引用者
	 * 
	 * @param parsed
	 *            刚编译的脚本
	 * @param all
	 *            全部脚本, 类名->脚本
	 */
	public static void parseDependency(Collection<ScriptCacheEntry> parsed, Map<String, ScriptCacheEntry> all) {
		// Each freshly parsed script is checked against the whole map, so a reference from a new
		// script to an older one is recorded on the older one.
		for (ScriptCacheEntry entry : parsed) {
			Set<String> names = new HashSet<String>();
			if (entry.code != null) {
				collectClassNames(entry.code, names);
			}
			for (byte[] code : entry.classCodes.values()) {
				collectClassNames(code, names);
			}
			for (String name : names) {
				/* 内部类归于其顶层类 */
				int i = name.indexOf('$');
				// For example, com.x.Foo$1 counts as com.x.Foo. A name that starts with '$' has i
				// == 0 and is kept whole.
				if (i > 0) {
					name = name.substring(0, i);
				}
				// A script's references to itself or to its own inner classes add no dependency.
				if (name.equals(entry.className)) {
					continue;
				}
				ScriptCacheEntry ref = all.get(name);
				if (ref != null) {
					// The key is the referencing class name, so parsing the same script again
					// replaces its entry instead of adding a duplicate.
					ref.dependencies.put(entry.className, entry);
				}
			}
		}
	}

	/**
	 * 收集class字节码常量池中出现的类名: 类常量和字串中的类名(Groovy以类名字串取类), 以及描述符、签名中的类型
	 */
	private static void collectClassNames(byte[] code, Set<String> names) {
		// The pool holds nulls for skipped entries, and the instanceof check below passes over
		// them.
		Constant[] pool = readConstantPool(code);
		for (Constant c : pool) {
			if (!(c instanceof UTF8Constant)) {
				continue;
			}
			UTF8Constant utf8 = (UTF8Constant) c;
			String s = utf8.getString();
			if (s.length() == 0) {
				continue;
			}
			// Every UTF8 entry is added with slashes turned into dots, for example com/x/Foo
			// becomes com.x.Foo. This also covers plain string literals that Groovy uses to look
			// up classes by name. Names that match no script are ignored in parseDependency.
			names.add(s.replace('/', '.'));
			// Descriptors and signatures begin with '(' for a method, '<' for generic parameters,
			// 'L' for an object type or '[' for an array. SignatureParser pulls the class names
			// out of these.
			if ("(<L[".indexOf(s.charAt(0)) >= 0) {
				for (Object name : new SignatureParser(utf8).extractClassNames()) {
					names.add((String) name);
				}
			}
		}
	}

	/**
	 * 读常量池, UTF8项为UTF8Constant, 其余项不需要, 留空
	 */
	private static Constant[] readConstantPool(byte[] code) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(code));
		try {
			// The class-file magic number is checked first, so any other bytes fail here instead
			// of producing a nonsense pool.
			if (in.readInt() != 0xCAFEBABE) {
				throw new MagicException("not a class file");
			}
			in.readUnsignedShort(); // minor_version
			in.readUnsignedShort(); // major_version
			int count = in.readUnsignedShort();
			// Pool indexes run from 1 to count-1, and slot 0 stays null.
			Constant[] pool = new Constant[count];
			for (int i = 1; i < count; i++) {
				int tag = in.readUnsignedByte();
				switch (tag) {
				case CONSTANT_Utf8:
					// readUTF reads the two-byte length and modified UTF-8 bytes, which is the
					// layout of a class-file UTF8 entry.
					pool[i] = new UTF8Constant(pool, in.readUTF());
					break;
				case CONSTANT_Class:
				case CONSTANT_String:
				case CONSTANT_MethodType:
				case CONSTANT_Module:
				case CONSTANT_Package:
					// Each of these tags carries a single two-byte index.
					in.skipBytes(2);
					break;
				case CONSTANT_MethodHandle:
					// A method handle carries a one-byte reference kind and a two-byte index.
					in.skipBytes(3);
					break;
				case CONSTANT_Integer:
				case CONSTANT_Float:
				case CONSTANT_Fieldref:
				case CONSTANT_Methodref:
				case CONSTANT_InterfaceMethodref:
				case CONSTANT_NameAndType:
				case CONSTANT_Dynamic:
				case CONSTANT_InvokeDynamic:
					in.skipBytes(4);
					break;
				case CONSTANT_Long:
				case CONSTANT_Double:
					// A long or double fills two pool slots, so the index skips one and that slot
					// stays null.
					in.skipBytes(8);
					i++; // 占两项
					break;
				default:
					// An unknown tag gives no entry length, so the rest of the pool cannot be read
					// and parsing stops.
					throw new MagicException("unknown constant pool tag " + tag);
				}
			}
			return pool;
		} catch (IOException e) {
			throw new MagicException(e);
		}
	}
}
