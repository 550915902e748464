/*
 * Servlet that reads the file of the root logger's LJS_LOG_FILE appender and answers a GET with
 * its content as JSON. The text is cut into sections at FILE_TYPE:, and each section's header
 * gives the column list. Each message becomes an object keyed by column. Sections are stored as
 * Log 1, Log 2 and so on, beside per-severity and total counts. On any exception the response
 * instead carries a progress note and the arrays in use at that moment.
 */
package main;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/*
 * Returns the server log in JSON format
 */
public class ServerLogServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	public void init() throws ServletException{super.init();}

	@SuppressWarnings({"unchecked","resource" })
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{  
		PrintWriter out = response.getWriter();
		
		Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
		// The root logger must have a file appender with exactly this name, or the cast or getFile
		// fails before the try block.
		FileAppender<ILoggingEvent> appender = (FileAppender<ILoggingEvent>) rootLogger.getAppender("LJS_LOG_FILE");
		String file = appender.getFile();
				
		BufferedReader br = new BufferedReader(new FileReader(file));  
		String error = "";
		
		//holds the log messages separated by |
		String messages[] = null;
		String logFiles[] = null;
		String logParts[] = null;
		String headerParts[] = null;		
		String columns[] = null;
		String headerSubParts[] = null;
		String severityMap[] = null;
		String messageParts[] = null;
		int msgTotalCount = 0;
		int msgFatalCount = 0;
		int msgWarnCount = 0;
		int msgErrorCount = 0;
		int msgInfoCount = 0;
		int msgDebugCount = 0;
		int msgPathCount = 0;
		JSONObject logObject = new JSONObject();
		JSONObject logMessageJson = new JSONObject();
		JSONArray singleLog = new JSONArray();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date parsedDate;
		String isoDate;
		int logNumber = 0;

		try{
			// Lines are joined without separators, so line breaks vanish and only the markers and
			// the | and # delimiters give the text its structure.
			StringBuilder sb = new StringBuilder();    
			
			String line = br.readLine();    
			
			while (line != null){     
				sb.append(line);     
				line = br.readLine(); 
			}    
			
			String logString = sb.toString();
			//split log by FILE_TYPE:
			logFiles = logString.split("FILE_TYPE:");
			logNumber = 0;
			//iterate through all logfiles
			for (String logFile : logFiles){
				//only logs with # and finished header are valid
				if (logFile.contains("HEADER_END") && logFile.contains("#")){
					// The header before HEADER_END is split at COLUMNS:, and its remainder is
					// split at SEVERITY_MAP:. Both resulting lists are |-separated. The body after
					// HEADER_END holds |-separated messages.
					logParts = logFile.split("HEADER_END");
					headerParts= logParts[0].split("COLUMNS:");
					headerSubParts = headerParts[1].split("SEVERITY_MAP:");
					columns = headerSubParts[0].split("[|]");
					severityMap = headerSubParts[1].split("[|]");
					messages = logParts[1].split("[|]");
					singleLog = new JSONArray();
					
					//iterate through all log messages
					for (String message : messages){
						// Within a message, fields are #-separated and positioned in the same
						// order as the header columns.
						messageParts = message.split("[#]");
						logMessageJson = new JSONObject();
						int columnIndex = 0;						
						//iterate through all columns of the message
						for (String column : columns){
							// error records the current position so the catch block can report
							// where parsing stopped.
							error = "in column loop " + columnIndex + column;
							//JPSpace, JPAppliance and JPComponent are combined into one entry
							if (column.equals("JPSpace"))
							{
								logMessageJson.put("JPSpace, JPAppliance, JPComponent",messageParts[columnIndex]);
							}
							else if ((!column.equals("JPAppliance")) && (!column.equals("JPComponent")))
							{								
								if (column.equals("Text"))
								{
									//the last part of messageParts belongs to the text column
									error = "in text if " + columnIndex + column;
									// With columns Time|Severity|Text and parts [t, INFO, a, b],
									// Text takes b, whatever its own index is.
									logMessageJson.put(column, messageParts[messageParts.length-1]);
								}
								else if (column.equals("Time"))
								{
									//converts "yyyy MM dd HH:mm:ss" to ISO 8601
									parsedDate = dateTimeFormat.parse(messageParts[columnIndex]);
									isoDate = isoDateTimeFormat.format(parsedDate);
									logMessageJson.put(column, isoDate);
								}
								else if (column.equals("Severity"))
								{
									logMessageJson.put(column, messageParts[columnIndex]);
									//counts messages per severity; unknown severities count as PATH
									if (messageParts[columnIndex].equals("WARN"))
									{
										msgWarnCount++;
									}
									else if (messageParts[columnIndex].equals("ERROR"))
									{
										msgErrorCount++;
									}
									else if (messageParts[columnIndex].equals("INFO"))
									{
										msgInfoCount++;
									}
									else if (messageParts[columnIndex].equals("DEBUG"))
									{
										msgDebugCount++;
									}
									else if (messageParts[columnIndex].equals("FATAL"))
									{
										msgFatalCount++;
									}
									else
									{
										// Any other value, including a different case such as
										// warn, falls into the path count.
										msgPathCount++;
									}
								}
								else
								{
									logMessageJson.put(column, messageParts[columnIndex]);
								}
							}
							// The index also advances for JPAppliance and JPComponent, which are
							// skipped, so later columns still line up with their fields.
							columnIndex++;
						}
						//adds the final message to the log
						singleLog.put(logMessageJson);
						msgTotalCount++;
					}
					logNumber++;
					// The number rises only for sections that pass the check above, so the keys
					// run Log 1, Log 2 and so on without gaps.
					logObject.put("Log " + logNumber, singleLog);
				}
			}
			
			// The counts are written only when every section parsed, since any exception jumps
			// past them.
			logObject.put("MsgFatalCount",msgFatalCount);
			logObject.put("MsgInfoCount",msgInfoCount);
			logObject.put("MsgWarnCount",msgWarnCount);
			logObject.put("MsgErrorCount",msgErrorCount);
			logObject.put("MsgDebugCount",msgDebugCount);
			logObject.put("MsgPathCount",msgPathCount);
			logObject.put("MsgTotalCount",msgTotalCount);
			logObject.put("LogNumber",logNumber);
		}
		catch(Exception e){
			try 
			{
				// Reached when, for example, a message has fewer #-parts than its column index
				// needs. The response then holds the sections finished so far plus the last note,
				// the columns and the current message parts.
				logObject.put("fehler",error);
				logObject.put("columns",columns);
				logObject.put("messages",messageParts);
			} catch (JSONException e1) {e1.printStackTrace();}
		}  

		//sends the logobject to the client
		response.setContentType("application/json");  
		// The reader is closed only after the JSON has been written and the writer closed.
		out.println(logObject); 		
		out.close();
		br.close();
	}
}
