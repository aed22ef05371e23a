package com.calrodor.analyzer.util;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.RequestException;
import com.calrodor.analyzer.report.RequestWrapperException;
import com.calrodor.analyzer.report.ReportSettingsException;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.encoder.Encode;

/**
 * Helper to write out XML serialized messages back to Javascript response.
 * 
 *
 */
public class AjaxMessageWriter implements Serializable {

	private static final long serialVersionUID = 2131011982753515369L;
	
	public static final Log LOG = LogFactory.getLog(AjaxMessageWriter.class);
	
	/**
	 * Writes an error to the response stream. Optionally, if one is given, the
	 * source exception may be serialized in the message.
	 * 
	 * @param ex
	 * @param out
	 * @param exceptionAvailable
	 *            indicates whether the exception should be serialized (if any).
	 * 
	 */
	public static void writeError(final Throwable ex, final OutputStream out, final boolean exceptionAvailable) {

		final long ticket = System.currentTimeMillis();

		if (!(ex instanceof RequestException)) {
			AjaxMessageWriter.LOG.error("Ticket Number: " + ticket);
			AjaxMessageWriter.LOG.error("Exception in AJAX handler.", ex);
		}

		final Message message = new Message();

		if ((ex instanceof ReportSettingsException) || (ex instanceof RequestWrapperException)) {
			message.setType(MessageType.ERROR);
			message.setDetails(AnalyzerLifecycleListener.getInstance().getLocalizationService().getString("ReportLimitException"));
		} else if (ex instanceof ReportException) {
			message.setType(MessageType.ERROR);
			message.setDetails(ex.getMessage());
		} else {
			message.setType(MessageType.EXCEPTION);
			if (exceptionAvailable) {
				final StringBuilder details = new StringBuilder();
				// TODO: figure out how to perform i18n and set this in
				// the style dynamically
				details.append("<pre class='errorBox'>");
				details.append(AjaxMessageWriter.toHtmlStackTrace(ex));
				details.append("</pre>");
				message.setDetails(details.toString());
			} else {
				final String output = ex.getMessage();
				if (output != null) {
					message.setDetails(output);
				}
			}
		}

		message.setId(ex.getClass().getSimpleName());
		message.setTicket(String.valueOf(ticket));

		try {
			XMLUtil.printReportMessage(new BufferedWriter(new OutputStreamWriter(out)), message);
		} catch (Exception e) {
			// Not much we can do here.
      LOG.debug("Error in marshalling AJAX message.", e);
		}
	}

	/**
	 * Writes a message to the output stream.
	 * 
	 * @param severity
	 * @param id
	 * @param details
	 * @param os
	 */
	public static void writeMessage(final MessageType severity, final String id, final String details, final OutputStream os) {

		final long ticket = System.currentTimeMillis();

		final Message message = new Message();
		message.setType(severity);
		message.setId(id);
		message.setDetails(details);
		message.setTicket(String.valueOf(ticket));

		try {
			// Create a print writer over the main output stream.
			PrintWriter pw = new PrintWriter(os);
			XMLUtil.printReportMessage(pw, message);
			pw.flush();
		} catch (Exception e) {
			AjaxMessageWriter.LOG.error("Error in marshalling AJAX message.", e);
		}
	}

	/**
	 * Escapes quotes, backslashes and line breaks by prepending them by '\' character
	 * 
	 * @param inputString
	 * @return
	 */
	public static String escapeJs(final String inputString) {

		if (inputString == null) {
			return null;
		}

		final int length = inputString.length();

		if (0 == length) {
			return inputString;
		}

		final StringBuilder output = new StringBuilder(length + 4);

		for (int i = 0; i < length; i++) {
			final char c = inputString.charAt(i);

			if ((c == '\"') || (c == '\'') || (c == '\\') || (c == '\n') || (c == '\r')) {
				output.append('\\');
			}

			output.append(c);
		}

		return output.toString();
	}

	/**
	 * Escapes specified chars by prepending them by '\' character
	 * 
	 * @param inputStr
	 * @param charsToEscape
	 * @return
	 */
	public static String escapeChars(final String inputStr, final char[] charsToEscape) {

		if (inputStr == null) {
			return null;
		}

		final int length = inputStr.length();

		if (0 == length) {
			return inputStr;
		}

		final StringBuilder output = new StringBuilder(length + charsToEscape.length);

		for (int i = 0; i < length; i++) {
			final char c = inputStr.charAt(i);

			for (int j = 0; j < charsToEscape.length; j++) {
				if (c == charsToEscape[j]) {
					output.append('\\');
					break;
				}
			}

			output.append(c);
		}

		return output.toString();
	}

	/**
	 * Builds a script that returns false unless the user confirms the given message.
	 * 
	 * @param message
	 * @return
	 */
	public static String confirmScript(final String message) {

		final StringBuilder sb = new StringBuilder(50);
		sb.append("if(!confirm('").append(AjaxMessageWriter.escapeJs(message)).append("')){ return false; }");

		return sb.toString();
	}

	/**
	 * Prints the stack trace of the given throwable into an HTML string.
	 * 
	 * @param throwable
	 * @return
	 */
	public static String toHtmlStackTrace(final Throwable throwable) {
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintWriter pw = new PrintWriter(baos);
		throwable.printStackTrace(pw);
		pw.flush();
		final String trace = Encode.forHtml(baos.toString())
				.replace(Encode.forHtml("\n"), "\n<br/>")
				.replace(Encode.forHtml(" "), "&nbsp;")
				.replace(Encode.forHtml("\t"), "&nbsp;&nbsp;&nbsp;&nbsp;");
		
		return trace;
	}
}
