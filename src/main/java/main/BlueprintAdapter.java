package main;

import com.sap.mobile.platform.server.support.persistence.logging.api.ServerLogDao;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Provides access to OSGi services
 *
 */
public final class BlueprintAdapter
{
    private static BundleContext bundleContext;

    /**
     * Getter for the {@link BundleContext}
     */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }
    
    /**
     * Setter for the {@link BundleContext}
     * @param ctx 
     */
    public static void setBundleContext(BundleContext ctx) {
        bundleContext = ctx;
    }
        
    /**
     * Retrieves the {@link ServerLogDao} from the server
     */
    public static ServerLogDao getServerLogDao() {
        ServiceReference<?> serverLogDaoServiceRef = bundleContext.getServiceReference(ServerLogDao.class.getName());
        return (ServerLogDao) bundleContext.getService(serverLogDaoServiceRef);
    }
    
}
