/*
 * Captures what LicenseFeedUtil logs at DEBUG through an in-memory appender, records one
 * consumption, then polls once a second for up to 330,000 ms until the first "Feed sent---" line
 * appears.
 */
package org.elasticsearch.cav.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.Test;

class LicenseFeedUtilTest {

	/**
	 * The refusing licence stand-in sends back no duration, so the first feed goes out five minutes
	 * after construction; the test waits for it.
	 */
	@Test
	void firstFeedCarriesTheConsumptionInGigabytesAndTheIds() throws Exception {
		// The list is copy-on-write because the appender adds to it from the logging thread while
		// the test thread streams over it.
		List<String> lines = new CopyOnWriteArrayList<>();
		AbstractAppender appender = new AbstractAppender("feed", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		Logger logger = (Logger) LogManager.getLogger(LicenseFeedUtil.class);
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);

		long created = System.currentTimeMillis();
		LicenseFeedUtil.getInstance(Settings.builder().put("feed.serviceid", "S9").put("feed.parameterid", "P7").build())
				.addConsumption(2147483648L);
		String sent = null;
		while (sent == null && System.currentTimeMillis() - created < 330_000) {
			Thread.sleep(1000);
			sent = lines.stream().filter(line -> line.startsWith("Feed sent---")).findFirst().orElse(null);
		}
		assertTrue(sent != null, "no feed within five and a half minutes");
		// The line must come no sooner than 300,000 ms after construction, matching the Duration
		// it reports.
		assertTrue(System.currentTimeMillis() - created >= 300_000, sent);
		assertTrue(sent.contains("Service id===S9  Parameter id===P7  Consumption===2.0  Duration===300000"), sent);
	}
}
