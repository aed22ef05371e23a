/*
 * Static helpers that turn arbitrary strings into text fit for HTML pages, attributes, script
 * literals, URLs and file names; none keeps state, and each builds a new string in one pass.
 */
package com.calrodor.analyzer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.StringCharacterIterator;

public class HtmlEncoder
{

	/**
	 * Newlines become the escaped text "&lt;br&gt;", so a browser shows the characters <br> rather
	 * than a line break.
	 */
	public static String escapeHtmlText( String str )
	{
		return escapeHtml( str, true );
	}

	/**
	 * Newlines become a real <br /> tag while every other special character is still escaped.
	 */
	public static String escapeHtmlMarkup( String str )
	{
		return escapeHtml( str, false );
	}

	/**
	 * Returns null for null input. A run of spaces alternates plain and non-breaking, so the
	 * browser keeps the width: three spaces become " &nbsp; ".
	 */
	public static String escapeHtml(String str, boolean encodeNewline)
	{
		if(str == null) return null;
		
		StringBuffer sb = new StringBuffer(str.length());
		boolean lastspace = false;
		for(int i=0;i < str.length();i++)
		{
			char ch = str.charAt(i);
			if(ch == ' ') 
			{
				if(lastspace) 
				{
					lastspace = false;
					sb.append("&nbsp;");
				}
				else
				{
					lastspace = true;
					sb.append(' ');
				}
			}
			else
			{
				lastspace = false;
				if(ch == '"') sb.append("&quot;");
				else if(ch == '\'') sb.append("&#039;");
				else if(ch == '&') sb.append("&amp;");
				else if(ch == '<') sb.append("&lt;");
				else if(ch == '>') sb.append("&gt;");
				else if(ch == '\n') 
				{
					if( encodeNewline )
						sb.append("&lt;br&gt;");
					else
						sb.append("<br />");
				}
				else
				{
					int ii = str.codePointAt(i);
					// Characters below 160, including \r and tabs, pass unchanged. 233 becomes
					// "&#233;".
					if(ii < 160)
					{
						sb.append(ch);
					}
					else
					{
						sb.append("&#").append(new Integer(ii).toString()).append(';');
						// A character above U+FFFF is a surrogate pair: codePointAt reads both
						// halves and charCount returns 2, so this extra step skips the low half;
						// U+1F600 gives "&#128512;" once.
						i += Character.charCount(ii) - 1;
					}
				}
			}
		}
		return sb.toString();
	}
	
	public static String escapeForScript(String str)
	{
		StringBuffer result = new StringBuffer();
		StringCharacterIterator iterator = new StringCharacterIterator(str);
		char character =  iterator.current();
		// An empty string makes current() return DONE at once, giving "". Spaces and newlines pass
		// unchanged, unlike escapeHtml.
		while (character != StringCharacterIterator.DONE )
		{
			if (character == '<')
				result.append("&lt;");
			else if (character == '>')
				result.append("&gt;");
			else if (character == '\"')
				result.append("&quot;");
			else if (character == '\'')
				result.append("&#039;");
			else if (character == '\\')
				result.append("&#092;");
			else if (character == '&')
				result.append("&amp;");
			else
			{
	            //the char is not a special one
	            //add it to the result as is
	            result.append(character);
	        }
	        character = iterator.next();
	    }
	    return result.toString();
	}

	public static String escapeAttribute(String str)
	{
		// Only the two quote characters change; &, < and > pass through, and null input throws
		// NullPointerException at length().
		StringBuffer sb = new StringBuffer(str.length());
		for(int i=0;i < str.length();i++)
		{
			char ch = str.charAt(i);
			if(ch == '\'') 
			{
				sb.append("&#039;");
			}
			else if(ch == '"') 
			{
				sb.append("&quot;");
			}
			else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	public static String stripNewlines( String str )
	{
		// Both patterns are literal, so every LF and CR is removed: "a\r\nb" gives "ab".
		return str.replaceAll("\n", "").replaceAll("\r", "");
	}
	
	public static String encodeURL( String url )
	{
		
		String encodedUrl = null;
		
		try 
		{
			// Form encoding: a space becomes "+" and & becomes "%26", so "a b&c" gives "a+b%26c".
			encodedUrl = URLEncoder.encode( url, "UTF-8" );
		} catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException( "UTF-8 not supported", e );
		}
		
		return encodedUrl;
	}
	
	public static String decodeURL( String encodedUrl )
	{
		String url = null;
		
		try 
		{
			url = URLDecoder.decode(encodedUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException( "UTF-8 not supported", e );
		}
		
		return url;
	}
	
	public static String sanitizeFileName(String str)
	{
		// Keeps letters, digits, underscore, whitespace and hyphen; anything else, dots included,
		// becomes "_", so "q1/sales.xls" gives "q1_sales_xls".
		return str.replaceAll("[^\\w\\s-]", "_");
	}
}
