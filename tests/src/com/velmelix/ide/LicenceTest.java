/*
 * Covers how the service looks for ampl and how its licence check refuses it, both at startup, as
 * recorded by TestRunner, and in fresh services whose system path is set to one directory. Each
 * refusal must throw LicenseException after exactly one recorded dialog, whose title tells a
 * missing ampl from a refused licence and whose message text tells the refusals apart. Test data
 * directories are found under the folder named by the tests.data system property. The last check
 * ties the service's release date to the bundle version.
 */
package com.velmelix.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Finding ampl and its licence check. Every ampl here is refused: the check stays in force.
 */
public class LicenceTest {

	/**
	 * Starts a service whose only search directory is dir and returns the recorded dialog.
	 */
	private static String refused(String dir, String title) throws IOException {
		UI.RecordingErrorHandler errors = new UI.RecordingErrorHandler();
		// Overriding getSystemPath leaves dir as the only directory taken from the system path,
		// next to the ones the service derives from the installation.
		AMPLService service = new AMPLService() {
			@Override
			protected String getSystemPath() {
				return dir;
			}
		};
		try {
			// Reaching the next line means start returned normally; the AssertionError from fail
			// is not a LicenseException, so the catch below lets it through.
			service.start(InstanceScope.INSTANCE.getNode(Plugin.ID), errors);
			fail("ampl in " + dir + " was accepted");
		} catch (LicenseException e) {
			assertEquals(1, errors.titles.size());
			assertEquals(title, errors.titles.get(0));
		}
		// After the checks above the lists hold exactly one entry, so this is the message of the
		// one recorded dialog.
		return errors.messages.get(0);
	}

	private static String data(String name) {
		return Paths.get(System.getProperty("tests.data"), name).toString();
	}

	@Test
	public void theStandInIsRefusedAtStartup() {
		// Startup threw a RuntimeException whose cause is the LicenseException, and the handler
		// installed by TestRunner recorded the licence error with the assistance text.
		assertTrue(UI.startupRefusal.getCause() instanceof LicenseException);
		assertEquals(Messages.Plugin_LicenseError, UI.ERRORS.titles.get(0));
		assertTrue(UI.ERRORS.messages.get(0).contains(Messages.Plugin_Assistance));
	}

	/**
	 * The message must end with the search order: the installation's parent folder, its ampl
	 * subfolder, then the system path entry. For an installation at /opt/ide that is /opt,
	 * /opt/ide/ampl, then the temporary folder.
	 */
	@Test
	public void missingAmplListsTheInstallationsFoldersThenPath() throws Exception {
		Path empty = Files.createTempDirectory("no-ampl");
		Path installation = Paths.get(Platform.getInstallLocation().getURL().getFile());
		String message = refused(empty.toString(), Messages.Plugin_Error);
		assertTrue(message, message.endsWith("Search paths:\n" + installation.getParent() + "\n"
				+ installation.resolve("ampl") + "\n" + empty));
	}

	@Test
	public void releaseDateIsTheBuildDateStampedInTheBundleVersion() {
		Bundle bundle = Platform.getBundle(Plugin.ID);
		String qualifier = bundle.getVersion().getQualifier();
		// The qualifier must be twelve digits and the release date is the integer value of its
		// first eight: a qualifier 123456789012 gives 12345678.
		assertTrue(qualifier, qualifier.matches("\\d{12}"));
		assertEquals(Integer.parseInt(qualifier.substring(0, 8)), UI.service().getReleaseDate(bundle));
	}

	@Test
	public void busyLicenceIsRefused() throws IOException {
		assertTrue(refused(data("busy"), Messages.Plugin_LicenseError).contains("is busy"));
	}

	@Test
	public void maintenanceBeforeTheReleaseDateIsRefused() throws IOException {
		assertTrue(refused(data("expired"), Messages.Plugin_LicenseError).contains("maintenance expiration date"));
	}
}
