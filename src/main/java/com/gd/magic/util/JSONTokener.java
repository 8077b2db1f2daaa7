/*
 * Scans a string with a single cursor for JSONParser. Every read advances the cursor and back()
 * steps it back by one, so callers peek with nextClean() followed by back(). Past the end, next()
 * returns '\0', which all loops treat as end of input. nextValue returns the raw text of one
 * value: quoted strings unescaped, nested arrays and objects as their exact source substring, and
 * bare words up to a delimiter. JSONParser then parses that text again for the target type.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

public class JSONTokener {
  private int index;

  private String text;

  /**
   * Returns 0 to 15 for a hex digit in either case, or -1 for any other character; for example,
   * 'b' gives 11.
   */
  public static int dehexchar(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    }
    if (c >= 'A' && c <= 'F') {
      return c - ('A' - 10);
    }
    if (c >= 'a' && c <= 'f') {
      return c - ('a' - 10);
    }
    return -1;
  }
  
  public JSONTokener(String text) {
    this.index = 0;
    this.text = text;
  }

  public void back() {
    if (this.index > 0) {
      this.index -= 1;
    }
  }

  public boolean more(){
    if (this.index < this.text.length()){
      return true;
    }
    return false;
  }
  
  public char next() {
    if (more()) {
      char c = this.text.charAt(this.index);
      this.index += 1;
      return c;
    } else {
      this.index += 1; // back() steps back over the end too
      return '\0';
    }
  }

  /**
   * Throws with the cursor unchanged if fewer than n characters remain.
   */
  public String next(int n) {
    int i = this.index;
    int j = i + n;
    if (j > this.text.length())
      throw new MagicException("Substring bounds error");
    this.index += n;
    return this.text.substring(i, j);
  }

  public char nextClean(){
    while (true) {
      char c = next();
      if (c == '/') {
        switch (next()) {
        case '*':
          while (true) {
            char c1 = next();
            if (c1 == '\000') {
              throw new MagicException("Unclosed comment");
            }
            if (c1 == '*') {
              if (next() == '/') {
                break;
              }
              back();
            }
          }
          continue;
        case '/':
          char c1;
          do {
            c1 = next();
          } while (c1 != '\n' && c1 != '\r' && c1 != '\000');
          continue;
        default:
          back();
          return '/';
        }
      }
      if (c == '#') {
        char c1;
        do {
          c1 = next();
        }
        while (c1 != '\n' && c1 != '\r' && c1 != '\000');
        continue;
      }
      if (c == '\000' || c > ' ') {
        return c;
      }
    }
  }

  /**
   * Reads up to the closing quote c, which is consumed but not included in the result. An escaped
   * quote or backslash is taken literally, and n, r, t, b and f map to control characters. Any
   * other escaped character keeps its backslash, so backslash-d stays as two characters.
   */
  public String nextString(char c) {
    StringBuffer sb = new StringBuffer();
    while (true) {
      char c1 = next();
      switch (c1) {
      case '\000':
        throw new MagicException("Unterminated string");
      case '\\':
        c1 = next();
        if ((c1 == c || c1 == '\\')) {
          sb.append(c1);
        } else {
        	int i = "nrtbf".indexOf(c1);
        	sb.append(i < 0 ? "\\" + c1 : "\n\r\t\b\f".substring(i, i + 1));
        }
        continue;
      }
      if (c1 == c) {
        return sb.toString();
      }
      sb.append(c1);
    }
  }

  public String nextValue() {
    char c = nextClean();
    switch (c) {
    case '"':
    case '\'':
      return nextString(c);
    case '[':
      back();
      return parseJSONArray();
    case '{':
      back();
      return parseJSONObject();
    }

    // Bare values run until a control character or one of , : ] } / \ " [ { ; = # and are then
    // trimmed, so "abc ," gives "abc". The result can be empty when a delimiter comes first.
    StringBuffer sb = new StringBuffer();
    while ((c >= ' ') && (",:]}/\\\"[{;=#".indexOf(c) < 0)) {
      sb.append(c);
      c = next();
    }
    // Leaves the delimiter in place for the caller's separator check.
    back();

    return sb.toString().trim();
  }

  /**
   * Walks the array only to find where it ends, skipping nested values with nextValue. The
   * returned substring runs from the cursor position before '[' through the closing ']'.
   */
  public String parseJSONArray() {
    int index = this.index;
    if (nextClean() != '[') {
      throw new MagicException("A JSONArray text must start with '['");
    }
    if (nextClean() == ']') {
      return this.text.substring(index, this.index);
    }
    back();
    while (true) {
      char c = nextClean();
      if (c == ',') {
    	back();
      } else {
        back();
        nextValue();
      }
      char separator = nextClean();
      switch (separator) {
      case ';':
      case ',':
        if (nextClean() == ']') {
          return this.text.substring(index, this.index);
        }
        back();
        break;
      case ']':
        return this.text.substring(index, this.index);
      default:
        throw new MagicException("Expected a ',' or ']',but ("+separator+")");
      }
    }
  }

  /**
   * Works like parseJSONArray for objects and accepts the same ':', '=' or '=>' and ',' or ';'
   * separators as JSONParser.strToMap.
   */
  public String parseJSONObject() {
    int index = this.index;
    if (nextClean() != '{')
      throw new MagicException("A JSONObject text must begin with '{'");
    while (true) {
      switch (nextClean()) {
      case '\000':
        throw new MagicException("A JSONObject text must end with '}'");
      case '}':
        return this.text.substring(index, this.index);
      }

      back();
      nextValue();

      char c = nextClean();
      if (c == '=') {
        if (next() != '>') {
          back();
        }
      } else if (c != ':') {
        throw new MagicException("Expected a ':' after a key");
      }
      nextValue();

      switch (nextClean()) {
      case ';':
      case ',':
        if (nextClean() == '}') {
          return this.text.substring(index, this.index);
        }
        back();
        break;
      case '}':
        return this.text.substring(index, this.index);
      default:
        throw new MagicException("Expected a ',' or '}'");
      }
    }
  }

  /**
   * If the search text is absent, moves the cursor to the end and returns false.
   */
  public boolean skipPast(String to) {
	    this.index = this.text.indexOf(to, this.index);
	    if (this.index < 0) {
	      this.index = this.text.length();
	      return false;
	    }
	    this.index += to.length();
	    return true;
	  }
	  
	  /**
	   * Leaves the cursor on the found character; if it is not found, restores the starting
	   * position and returns '\0'.
	   */
	  public char skipTo(char to) {
	    int startIndex = this.index;
	    char c;
	    do {
	      c = next();
	      if (c == '\000') {
	        this.index = startIndex;
	        return c;
	      }
	    } while (c != to);
	    back();
	    return c;
	  }
  
  public String toString() {
    return " at character " + this.index + " of " + this.text;
  }
}
