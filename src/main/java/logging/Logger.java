/*
 * Two static reporting helpers. log prints a timestamped line to stdout. writeBlockHTML replaces
 * status_block.html in the given directory with a small page showing the percentage, the current
 * step and an ok or error icon, and logs each write through log.
 */
package logging;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.Date;

public class Logger {
	
	/**
	 * Default log function, prepends a timestamp to output written to stdout
	 */
	public static void log(String event, String value) {
		Date date = new Date();
		
		// value must not be null; an empty value drops the separator, giving a line such as
		// timestamp::event.
		if (value.equals("")){
			System.out.println( new Timestamp(date.getTime()) + "::" +  event );
		} else {
			System.out.println( new Timestamp(date.getTime()) + "::" +  event + " : " + value );
		}
		
	}
	
	/**
	 * Write HTML to status block file
	 */
	public static void writeBlockHTML(String resultsDirectory, int percentComplete, String message, boolean error){
		String blockHTML = resultsDirectory + "/status_block.html";
		
		log("Writing status_block.html", message);
		
		// FileWriter without append truncates the file, so the page holds only the latest state. A
		// write failure is logged and not rethrown.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(blockHTML))) {
			out.write("<!DOCTYPE html>");
			out.write("<html lang=\"en\">");
			out.write("<head><meta charset=\"utf-8\"><title>Status Report</title><link href=\"etc/bootstrap.min.css\" rel=\"stylesheet\"><script src=\"etc/jquery-1.6.1.min.js\"></script><script src=\"etc/bootstrap-scrollspy.js\"></script></head>");
			out.write("<body></body>");
			out.write("<div class=\"container\"><section id=\"summary\"><div class=\"page-header\"><h1>Status");
			if(error){
				out.write(" <img src=\"etc/error.png\" width=\"25\">");
			}else{
				out.write(" <img src=\"etc/ok.png\" width=\"25\">");
			}
			out.write("</h1></div>" + "Progress: " + String.valueOf(percentComplete) + " / 100% Complete" +"<br>" +"Current Step: " + message + "</br>");
			out.write("</section></div></html>");
		} catch(Exception e) {
			log("Error writing status_block.html", blockHTML);
			e.printStackTrace();
		}
	}
}
