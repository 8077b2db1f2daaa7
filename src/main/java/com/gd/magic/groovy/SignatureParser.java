package com.gd.magic.groovy;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parses a limited number of JVM signature constructs to generate a list of
 * referenced class names.
 * 
 * JVM signature constructs handled:
 * 
 * <pre>
 *  MethodSignature := [ClassParams] Paren{TypeSignature*} ReturnType
 *  ClassParams := &quot;&lt;&quot; Colon | ClassBounds+ &quot;&gt;&quot;
 *  ClassBounds := &sbquo;:&rsquo; TypeSignature
 *  ReturnType := TypeSignature | 
 * 
 *  TypeSignature := Z | C | B | S | I | F | J | D | ArrayTypeSignature |
 *    ClassTypeSignature | TypeVariableSignature
 * 
 *  ArrayTypeSignature := &quot;[&quot; TypeSignature
 *  ClassTypeSignature := &quot;L&quot; ClsName TypeArgs* (ClsName TypeArgs*)
 *           (&quot;/&quot; ClsName)* &quot;;&quot;
 *  TypeArgs := &quot;&lt;&quot; TypeArg+ &quot;>&quot;
 *  TypeArg := &quot;*&quot; | ((&quot;+&quot; | &quot;-&quot;) TypeSignature)
 *  TypeVariableSignature := &quot;T&quot; &lt;id&gt; &quot;;&quot;
 * </pre>
 */
class SignatureParser
{
	/**
	 * Accepts dot-separated Java identifiers such as "java.util.Map". It rejects an empty string,
	 * a leading or trailing dot and two dots in a row, because each of these leaves or tests a
	 * segment start that is not an identifier start.
	 */
	static boolean isValidClassName(String str)
	{
		boolean result = true;
		boolean first = true;

		for (int i = 0, length = str.length(); result && i < length; ++i)
		{
			char ch = str.charAt(i);
			if (first)
			{
				first = false;
				result = Character.isJavaIdentifierStart(ch);
			}
			else
			{
				if (ch == '.')
				{
					first = true;
				}
				else
				{
					result = Character.isJavaIdentifierPart(ch);
				}
			}
		}
		result = result && !first;
		return result;
	}

	private final String signature;

	/**
	 * Insertion-ordered, so names keep their first-appearance order and duplicates appear once.
	 */
	private Set classNames = new LinkedHashSet();

	private boolean valid = true;

	private int position;

	private int limit;

	SignatureParser(UTF8Constant signature)
	{
		this.signature = signature.getString();
		this.limit = this.signature.length();
	}

	private boolean atTypeArgumentsEnd()
	{
		return position >= limit || signature.charAt(position) == '>';
	}

	/**
	 * Returns the referenced class names, or an empty set if any part fails to parse. The steps
	 * run in a fixed order: optional type parameters, then an optional parameter list, then a
	 * return type that must hold at least one type signature.
	 */
	Set extractClassNames()
	{
		int end;

		if (peekChar() == '<')
		{
			// Jumps to the first ':' to skip the type parameter name.
			end = signature.indexOf(':', position);
			if (end > 0)
			{
				position = end + 1;
				// a class bound "T:", an interface bound "T::"
				if (peekChar() == ':')
				{
					++position;
				}
				parseTypeSignatures(false);
				if (peekChar() == '>')
				{
					++position;
				}
				else
				{
					markInvalid();
				}
			}
			else
			{
				markInvalid();
			}
		}

		if (peekChar() == '(')
		{
			end = signature.indexOf(')', position);
			if (end > 0)
			{
				// handle method params
				++position;
				// Narrowing limit to the close paren stops parseTypeSignatures there. It is
				// restored afterwards for the return type.
				limit = end;
				parseTypeSignatures(false);
				// skip past the close paren
				position = end + 1;
				limit = signature.length();
			}
			else
			{
				markInvalid();
			}
		}

		// Nothing after the parameter list is invalid. "()V" passes, because V counts as one type
		// signature.
		if (valid && parseTypeSignatures(false) == 0)
		{
			markInvalid();
		}

		return valid ? classNames : Collections.EMPTY_SET;
	}

	/**
	 * Adds a class name that terminates at <code>end</code>.
	 * 
	 * @param end
	 *            the non-inclusive end of the class name.
	 */
	private void addClassName(int end)
	{
		String rawName = signature.substring(position, end);
		String className = rawName.replace('/', '.');
		classNames.add(className);
		// Moves past the terminator, so after '<' the position is on the first type argument.
		position = end + 1;
		if (!isValidClassName(className))
		{
			markInvalid();
		}
	}

	private char peekChar()
	{
		// Returns 0 past limit, which matches no character the parser tests for.
		return position < limit ? signature.charAt(position) : 0;
	}

	/**
	 * <pre>
	 * ClassTypeSignature := &quot;L&quot; ClsName TypeArgs* (ClsName TypeArgs*) (&quot;/&quot; ClsName)* &quot;;&quot;
	 * ClsName := &lt;id&gt;
	 * </pre>
	 * <p/>
	 * At this point the leading <code>'L'</code> has been read.
	 */
	private void parseClassTypeSignature()
	{
		// guess if this is a generic by scanning for
		// angle brackets before the next semi-colon.
		int angle = signature.indexOf('<', position);
		int semi = signature.indexOf(';', position);

		// A '<' before the next ';' marks a generic class. For
		// "Ljava/util/List<Ljava/lang/String;>;" this adds java.util.List, parses String, then
		// skips ">;".
		if (angle >= 0 && angle < semi)
		{
			addClassName(angle);
			parseTypeSignatures(true);
			// skip over type params
			position += 2;
		}
		else if (semi > 0)
		{
			addClassName(semi);
		}
		else
		{
			markInvalid();
		}
	}

	/**
	 * <pre>
	 * TypeArg := &quot;*&quot; | ((&quot;+&quot; | &quot;-&quot;) TypeSignature)
	 * TypeSignature := ZCBSIFJD | ArrayTypeSignature | ClassTypeSignature | TypeVariableSignature
	 * ArrayTypeSignature := &quot;[&quot; TypeSignature
	 * TypeVariableSignature := &quot;T&quot; &lt;id&gt; &quot;;&quot;
	 * </pre>
	 * 
	 * @param typeArgs
	 *            flag indicating if wildcard type args are being parsed.
	 */
	private void parseTypeSignature(boolean typeArgs)
	{
		if (typeArgs)
		{
			char c = peekChar();
			if (c == '+' || c == '-')
			{
				++position;
			}
			else if (c == '*')
			{
				++position;
				return;
			}
		}
		boolean arrayTypeSig = false;
		while (peekChar() == '[')
		{
			arrayTypeSig = true;
			++position;
		}
		// An array prefix with no element type is invalid.
		if (arrayTypeSig && atTypeArgumentsEnd())
		{
			markInvalid();
			return;
		}
		char c = peekChar();
		++position;
		if (c == 'L')
		{
			parseClassTypeSignature();
		}
		else if (c == 'T')
		{
			int end = signature.indexOf(';', position);
			if (end >= 0)
			{
				position = end + 1;
			}
			else
			{
				markInvalid();
			}
		}
		else if ("BCDFIJSVZ".indexOf(c) < 0)
		{
			markInvalid();
		}
	}

	/**
	 * <pre>
	 * TypeArgs := &quot;&lt;&quot; TypeArg+ &quot;&gt;&quot;
	 * </pre>
	 * 
	 * @return count of type signatures parsed
	 */
	private int parseTypeSignatures(boolean typeArgs)
	{
		int count = 0;
		// Stops at limit, at '>' or once anything is invalid.
		while (valid && !atTypeArgumentsEnd())
		{
			parseTypeSignature(typeArgs);
			++count;
		}
		return count;
	}

	private void markInvalid()
	{
		valid = false;
	}
}
