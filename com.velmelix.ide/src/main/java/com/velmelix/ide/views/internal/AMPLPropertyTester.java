package com.velmelix.ide.views.internal;

import com.velmelix.ide.views.internal.CDEModel.CDEResource;

import org.eclipse.core.expressions.PropertyTester;

public class AMPLPropertyTester extends PropertyTester {

	/**
	 * Property ID used to determine if resource name matches pattern
	 */
	private static final String PROPERTY_MATCHES_PATTERN = "matchesPattern";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
	 * java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The receiver is cast without a check, so this tester must only be registered for
		// CDEResource elements; other types throw ClassCastException.
		CDEResource resource = (CDEResource) receiver;

		// The pattern property holds only for files
		if (PROPERTY_MATCHES_PATTERN.equals(property)) {
			// Arguments and expected value are ignored, so any non-directory matches.
			return resource.isFile();
		}
		return false;
	}

}
