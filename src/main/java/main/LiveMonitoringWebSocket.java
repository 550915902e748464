/*
 * WebSocket endpoint that streams live log events to the connected client. Opening a session
 * builds a LiveMonitoringAppender bound to this endpoint and adds it to each logger that already
 * has the appender named LJS_LOG_FILE. Closing detaches it from all loggers and stops it. Incoming
 * messages are ignored.
 */
package main;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import java.io.IOException;
import java.util.List;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.LoggerFactory;

@ServerEndpoint("/liveMonitoring")
public class LiveMonitoringWebSocket {
	/**
	 * Both are set in onOpen and read by sendLogMessage and onClose, so those rely on onOpen
	 * having run first.
	 */
	Session session;
	LiveMonitoringAppender liveMonitoringAppender;
	
	public void sendLogMessage(String msg) {
		try {
			session.getBasicRemote().sendText(msg);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	@OnOpen
	public void onOpen(Session session) {
		this.session = session;
        try {
        	LoggerContext loggerContext =  (LoggerContext) LoggerFactory.getILoggerFactory();
        	liveMonitoringAppender = new LiveMonitoringAppender(this);
        	liveMonitoringAppender.setContext(loggerContext);
        	// Started before being attached, because logback's AppenderBase drops events while an
        	// appender is not started.
        	liveMonitoringAppender.start();
        	
        	// attach the live appender to every logger that writes the log file
        	List<Logger> loggerList = loggerContext.getLoggerList();
        	for(Logger logger: loggerList){
        		if(logger.getAppender("LJS_LOG_FILE") != null){
        			logger.addAppender(liveMonitoringAppender);
        		}
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    @OnMessage
    public void onMessage(String message, Session session) {

    }
    
    @OnClose
    public void onClose(Session session) {
    	// detach the live appender from every logger and stop it
    	LoggerContext loggerContext =  (LoggerContext) LoggerFactory.getILoggerFactory();
    	// Detaching from every logger, not just the ones it was added to, also covers loggers
    	// whose appenders changed after onOpen.
    	for(Logger logger: loggerContext.getLoggerList()){
    		logger.detachAppender(liveMonitoringAppender);
    	}
    	liveMonitoringAppender.stop();
    }
}
