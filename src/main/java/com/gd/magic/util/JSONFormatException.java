/*
 * MagicException subtype for malformed JSON text, built from a message only.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

/**
 * JSON文本格式错误
 */
public class JSONFormatException extends MagicException {

	public JSONFormatException(String message) {
		super(message);
	}
}
