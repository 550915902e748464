package main;

import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;

/**
 * Bean that receives the {@link BundleContext} from Blueprint and passes it on to {@link BlueprintAdapter}.
 */
public final class BlueprintAware implements BundleContextAware {

	@Override
	public void setBundleContext(final BundleContext bundleContext) {
		BlueprintAdapter.setBundleContext(bundleContext);
	}
}
