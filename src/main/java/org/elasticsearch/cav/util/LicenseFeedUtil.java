/*
 * Adds up byte usage and reports it as gigabytes through a UsageFeed client on a fixed timer. The
 * first getInstance call builds the one shared instance from settings. That instance reads
 * secretKey, duration and streamId from the JSON reply of UsageFeed.getSecretKey, records the
 * local host name as a tag, and then starts the timer. Callers from any thread add bytes with
 * addConsumption. Each timer run takes the total and the interval start time, resets both, and
 * sends them with the feed.
 */
package org.elasticsearch.cav.util;

import com.license.licenseClient.UsageFeed;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LicenseFeedUtil {
	private static final Logger logger = LogManager.getLogger(LicenseFeedUtil.class);

	private static LicenseFeedUtil licenseFeedObj = null;

	private String serviceId = "S6";
	private String parameterId = "P4";

	private long tsTime = 0;
	private UsageFeed usageFeed = null;
	private String secretKey = null;
	private long streamId = 0;
	/**
	 * The default is 300000 ms (five minutes). It is used as both the timer delay and the timer
	 * period unless the secret-key reply supplies a duration.
	 */
	private long duration = 1000 * 60 * 5;

	private JSONParser parser = new JSONParser();

	private AtomicLong consumption = null;
	/**
	 * 1024^3 = 1073741824, so 536870912 accumulated bytes are reported as 0.5.
	 */
	private static final double GBDENOM = 1024 * 1024 * 1024;

	private Map<String, String> tags = null;

	private LicenseFeedUtil(Settings settings) {

		// These settings values replace the field initializers above.
		this.serviceId = settings.get("feed.serviceid");
		this.parameterId = settings.get("feed.parameterid");
		usageFeed = new UsageFeed();
		this.consumption = new AtomicLong(0);
		this.tags = new HashMap<>();
		// Must run before createTimer, because the timer period is read from duration when it is
		// scheduled.
		populateSecretKeyAndDuration();
		populateTags();
		createTimer();
		this.tsTime = System.currentTimeMillis();

	}

	/**
	 * Creates Singleton instance of LicenseFeedUtil
	 * 
	 * @return the shared LicenseFeedUtil instance
	 */
	public synchronized static LicenseFeedUtil getInstance(Settings settings) {
		if (licenseFeedObj == null) {
			licenseFeedObj = new LicenseFeedUtil(settings);
		}
		return licenseFeedObj;
	}

	/**
	 * Adds usage in bytes to the consumption sent with the next feed.
	 * 
	 * @param usage
	 */
	public void addConsumption(long usage) {
		consumption.addAndGet(usage);
	}

	private void populateSecretKeyAndDuration() {
		String jsonString = "";
		jsonString = usageFeed.getSecretKey();
		logger.debug("SecretKey response received: " + (jsonString != null));

		Object parsedObject = null;
		// When the reply is null or empty, secretKey stays null, duration keeps its default and
		// streamId stays 0.
		if (jsonString != null && !jsonString.equals("")) {
			try {
				parsedObject = parser.parse(jsonString);
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
			JSONObject jsonObject = (JSONObject) parsedObject;
			if (jsonObject.get("secretKey") != null) {
				this.secretKey = jsonObject.get("secretKey").toString();
			}
			logger.info("\nSecret Key Received  :" + (secretKey != null) + "\n");
			if (jsonObject.get("duration") != null) {
				this.duration = Long.parseLong(jsonObject.get("duration").toString());
			}
			if (jsonObject.get("streamId") != null) {
				this.streamId = Long.parseLong(jsonObject.get("streamId").toString());
			} else {
				// When the reply has no streamId, a random long is used instead.
				SecureRandom random = new SecureRandom();
				streamId = random.nextLong();
			}
		}
	}

	private void populateTags() {

		try {
			InetAddress iAddress = InetAddress.getLocalHost();
			String hostName = iAddress.getHostName();
			tags.put("hostname", hostName);
			logger.info("Host Name: {}", hostName);
		} catch (Exception e) {
			logger.debug("Error in fetching hostname: {}", e.getMessage());
		}
	}

	private void sendUsageFeed() {

		double consumptionLocal = (consumption.get() / GBDENOM);
		// tsTime marks the start of the interval being reported: construction time for the first
		// run, and the previous send time after that.
		long tsLocal = tsTime;
		// Resetting the counter and the timestamp before sending starts the next interval at zero.
		consumption.set(0);
		tsTime = System.currentTimeMillis();
		sendFeed(consumptionLocal, tsLocal);
	}

	private void sendFeed(double consumptionLocal, long tsLocal) {
		String response = "";
		logger.debug("Feed sent---Secret key===" + (secretKey != null ? "****" : null) + "  Stream id===" + streamId
				+ "  Service id===" + serviceId + "  Parameter id===" + parameterId + "  Consumption==="
				+ consumptionLocal + "  Duration===" + duration + "  tsTime===" + tsLocal + "  tags==" + tags);

		if (secretKey != null) {
			response = usageFeed.feed(secretKey, streamId, serviceId, parameterId, consumptionLocal, duration, tsLocal,
					this.tags);
		} else {
			response = usageFeed.feed(null, streamId, serviceId, parameterId, consumptionLocal, duration, tsLocal,
					this.tags);
		}
		logger.debug("Feed Response--------" + response);

		Object parsedObject = null;
		if (response != null && !response.equals("")) {

			try {
				parsedObject = parser.parse(response);
			} catch (Exception e) {

				logger.info(e.getMessage());

			}
			JSONObject jsonObject = (JSONObject) parsedObject;
		
			if (jsonObject.get("status") != null && ((JSONObject) jsonObject.get("status")).get("status") != null) {
			}
		}
	}

	private void createTimer() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				try {
					// Catching here keeps one failing run from escaping run(). In java.util.Timer
					// an uncaught exception ends the timer thread and stops all later runs.
					sendUsageFeed();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		// The first run comes one duration after construction, and later runs follow every
		// duration milliseconds.
		timer.schedule(task, this.duration, this.duration);
	}

}
