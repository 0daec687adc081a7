/*
 * Prints timestamped event lines to standard output and writes a small HTML status page showing a
 * progress percentage, the current step and an ok or error icon. writeBlockHTML logs through log
 * before it replaces the page.
 */
package matt.logging;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.Date;

public class Logger {
	public static void log (String event, String value) {
		Date date = new Date();
		// An empty value prints only "timestamp::event"; any other value is appended after " : ".
		// A null value throws NullPointerException here.
		if (value.equals("")) {
			System.out.println(new Timestamp(date.getTime()) + "::" + event);
		} else {
			System.out.println(new Timestamp(date.getTime()) + "::" + event + " : " + value);			
		}
	}

	// Write (or re-write) a status_block.html file to denote the current progress
	public static void writeBlockHTML (String resultsDirectory, int percentComplete, String message, boolean error) {
		String blockHTML = resultsDirectory + "/status_block.html";
		log("Writing status_block.html", message);
		
		// FileWriter opens without append, so each call replaces the previous page, and
		// try-with-resources closes the writer even when a write fails.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(blockHTML))) {
			
			out.write("<!DOCTYPE html>");
			out.write("<html lang=\"en\">");
			out.write("<head><meta charset=\"utf-8\"><title>Status Report</title><link href=\"bootstrap.min.css\" rel=\"stylesheet\"><script src=\"jquery-1.6.1.min.js\"></script><script src=\"bootstrap-scrollspy.js\"></script></head>");
			out.write("<body></body>");
			out.write("<div class=\"container\"><section id=\"summary\"><div class=\"page-header\"><h1>Analysis Status");
			
			if (error) {
				out.write(" <img align=\"right\" src=\"error.png\" width=\"25\">");				
			} else {
				out.write(" <img align=\"right\" src=\"ok.png\" width=\"25\">");					
			}
			
			// percentComplete is written as given, not clamped; 40 renders "Progress: 40 / 100%
			// Complete".
			out.write( "</h1></div>Progress: " + String.valueOf(percentComplete) + " / 100% Complete" +
				       "<br>Current Step: " + message + "</br>");
			out.write("</section></div></html>");
			
		} catch (Exception e) {
			// Failures are logged and printed but not rethrown, so the caller carries on.
			log("Error writing status_block.html", blockHTML);
			e.printStackTrace();			
		}
	}

}
