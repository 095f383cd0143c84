package com.velmelix.ide;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Plugin extends AbstractUIPlugin {
	
	// The plug-in ID
	public static final String ID = "com.velmelix.ide"; //$NON-NLS-1$

	// The shared instance
	private AMPLService amplService;

	/**
	 * Returns the shared instance of AMPLService
	 *
	 * @return the shared instance
	 * @see start(BundleContext)
	 */
	protected AMPLService amplService() {
		return amplService;
	}

	/**
	 * Constructing AMPLService resolves the bundle path; an IOException there fails the bundle
	 * start.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		context.registerService(ErrorHandler.class,  new ErrorHandler(), null);
		amplService = new AMPLService();
		context.registerService(AMPLService.class, amplService, null);
	}

	/**
	 * The finally ensures super.stop runs even if stopping AMPL throws.
	 */
	public void stop(BundleContext context) throws Exception {
		try {
			amplService().stop();
		} finally {
			super.stop(context);
		}
	}

}
