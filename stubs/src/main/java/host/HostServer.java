package host;

import com.sap.mobile.platform.server.support.persistence.logging.api.ServerLogDao;

import java.util.HashMap;
import java.util.Map;

import main.LiveMonitoringWebSocket;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.gemini.blueprint.context.support.BundleContextAwareProcessor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Stand-in for the host application server, which can't be had: an embedded Felix framework
 * with the server's ServerLogDao service, Blueprint's part done by Gemini Blueprint,
 * and embedded Jetty running the web application from src/main/webapp with its WebSocket endpoint.
 * Its logging is stubs/logback.xml.
 */
public final class HostServer
{
	static {
		System.setProperty("logback.configurationFile", "stubs/logback.xml");
	}

	public static void main(String[] args) throws Exception {
		start(8080).join();
	}

	/**
	 * Starts the host on the given port (0 for a free one) and returns the running Jetty server.
	 */
	public static Server start(int port) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext bundleContext = framework.getBundleContext();
		bundleContext.registerService(ServerLogDao.class.getName(), new ServerLogDao() {}, null);

		// Blueprint: creates the beans of blueprint.xml and hands them the BundleContext
		GenericXmlApplicationContext blueprint = new GenericXmlApplicationContext();
		blueprint.getBeanFactory().addBeanPostProcessor(new BundleContextAwareProcessor(bundleContext));
		blueprint.load(new FileSystemResource("src/main/webapp/OSGI-INF/blueprint/blueprint.xml"));
		blueprint.refresh();

		Server server = new Server(port);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(LiveMonitoringWebSocket.class));
		server.setHandler(context);
		server.start();
		return server;
	}
}
