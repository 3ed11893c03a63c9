/*
 * Checks that CustomAppNameUtil gives nfdb when app.name is unset or blank and otherwise gives the
 * raw value. The JVM-wide property is restored afterwards, so other tests see it unchanged.
 */
package org.elasticsearch.common.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CustomAppNameUtilTest {

	@Test
	void appNameComesFromThePropertyUntrimmedUnlessBlank() {
		String saved = System.getProperty("app.name");
		try {
			System.clearProperty("app.name");
			assertEquals("nfdb", CustomAppNameUtil.getCustomAppName());
			System.setProperty("app.name", "  ");
			assertEquals("nfdb", CustomAppNameUtil.getCustomAppName());
			System.setProperty("app.name", " logs ");
			assertEquals(" logs ", CustomAppNameUtil.getCustomAppName());
		} finally {
			if (saved == null) {
				System.clearProperty("app.name");
			} else {
				System.setProperty("app.name", saved);
			}
		}
	}
}
