/*
 * Logback appender that turns each logging event into a JSON object and sends it as text over the
 * WebSocket endpoint it was built with. append calls formatMsg, which fills fixed keys, a
 * timestamp and zone offset, and MDC-derived fields, then hands the string to the web socket. The
 * web socket itself creates this appender, starts it and attaches it to loggers.
 */
package main;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class LiveMonitoringAppender extends AppenderBase<ILoggingEvent>{
	LiveMonitoringWebSocket webSocket;

    public LiveMonitoringAppender(LiveMonitoringWebSocket webSocket){
        this.webSocket = webSocket;
    }
    
	@Override
	protected void append(ILoggingEvent event) {
		String msg = formatMsg(event);
		webSocket.sendLogMessage(msg);
	}
	
	protected String formatMsg(ILoggingEvent event){
		// Fresh SimpleDateFormat instances are built per event, so none are shared between
		// threads; both use the JVM default time zone.
		SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    SimpleDateFormat tZoneTimeFormat = new SimpleDateFormat("Z");
	    JSONObject logObject = new JSONObject();
        
		try {
			logObject.put("Text", event.getFormattedMessage() + " " + ThrowableProxyUtil.asString(event.getThrowableProxy()));
			logObject.put("Logger", event.getLoggerName());
			logObject.put("Thread", event.getThreadName());
			logObject.put("Severity", event.getLevel());
			// These keys are always empty here; they match keys the servlet builds from the log
			// file.
			logObject.put("JPSpace, JPAppliance, JPComponent", "");
			logObject.put("Bundle Name", "");
			logObject.put("ACH", "");
	
			Date isoDate = new Date(event.getTimeStamp());
			logObject.put("Time", isoDateTimeFormat.format(isoDate));
			// TZone holds the numeric offset, e.g. +0100 for a zone one hour east of UTC.
			logObject.put("TZone", tZoneTimeFormat.format(isoDate));
		
			Map<String, String> mdcMap = event.getMDCPropertyMap();
	        // A missing MDC key gives null, which org.json's put treats as removing the key, so
	        // that field is then absent.
	        if (!mdcMap.isEmpty())
	        {
	          logObject.put("User", mdcMap.get("smp3.userName"));
	          logObject.put("SMP APPCID", mdcMap.get("smp3.applicationConnectionId"));
	          logObject.put("SMP Application ID", mdcMap.get("smp3.applicationId"));
	          logObject.put("SMP Correlation ID",mdcMap.get("smp3.correlationID"));
	          logObject.put("SMP Task", mdcMap.get("smp3.task"));
	          logObject.put("SMP Message Code", mdcMap.get("smp3.messageCode"));
	          logObject.put("Features", mdcMap.get("smp3.features"));
	        }
	    } catch (Exception e) {
	        // The error text goes out as its own frame, and the partly filled object is still
	        // returned and sent by append.
	        webSocket.sendLogMessage(e.getMessage());
	    }
	    return logObject.toString();
	}
}
