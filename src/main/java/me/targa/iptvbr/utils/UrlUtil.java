/*
 * Percent-decodes a URL as UTF-8, returning null input unchanged and the original input if the
 * encoding is unsupported.
 */
package me.targa.iptvbr.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtil {

	public static String decodeUrl(String url) {
		String newUrl = url;
		try {
			if (url != null) {
				newUrl = URLDecoder.decode(url,"UTF-8");
			}
		} catch (UnsupportedEncodingException ue) {
		}

		return newUrl;
	}
}
