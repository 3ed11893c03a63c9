package org.elasticsearch.cav.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsRequest;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This class collects performance data .
 */
public abstract class DocumentAnalyzer implements ToXContentObject {

	/**
	 * All of this state is shared across every caller and is only changed inside the class-locked
	 * synchronized methods below. A window is open from lowerbondlimit until the first sample at
	 * or after lowerbondlimit plus the time limit.
	 */
	private static final Logger logger = LogManager.getLogger(DocumentAnalyzer.class);
	private static ArrayList<Long> timelist = new ArrayList<Long>();
	private static long lowerbondlimit = 0;
	private static long total = 0;
	private static long success = 0;
	private static long failure = 0;
	private static long samplecount = 0;

	/**
	 * Getter method to return the list of sample timestamps of the current
	 * interval.
	 * 
	 * @return timelist arraylist
	 */
	public static ArrayList<Long> getTimeList() {
		return timelist;
	}

	/**
	 * In this method, we are calculating total count,success count(indexed on
	 * nfdb) ,failure count and number of bulk requests.
	 * 
	 * @param date
	 *            : time in milliseconds
	 * @param logCount
	 *            : total document count
	 * @param successCount
	 *            : success document count
	 * @param failureCount
	 *            : failed document count
	 * @param client
	 *            : Object of type NodeClient.
	 * @param nodeName
	 *            : Current node name.
	 * @throws IOException
	 *             : IO operation failed or interrupted.
	 */
	public static synchronized void setLogHashMap(long date, long logCount, long successCount, long failureCount,
			NodeClient client, String nodeName) throws IOException {

		logger.debug("setLogHashMap Method called and argumnents: logCount-" + logCount + ", successCount- "
				+ successCount + ", failureCount-" + failureCount);
		// Zero means no window is open yet, so the first sample's time becomes the window start.
		if (lowerbondlimit == 0) {
			lowerbondlimit = date;
		}
		// perf.time.limit is in minutes and defaults to 1. A NullPointerException during the
		// lookup keeps that default.
		long timelimit = 1;
		try {
			if (client.settings().get("perf.time.limit") != null) {
				timelimit = Long.parseLong(client.settings().get("perf.time.limit"));
			}
		} catch (NullPointerException ex) {
			logger.debug("perf.time.limit keyword not defined in nfdb.yml", ex);
		}
		// Converts minutes to milliseconds. For example, a setting of 5 gives 300000 ms.
		timelimit *= 60000;
		// The sample that closes a window is not counted in it. Aggregation must run before the
		// reset because it reads timelist and the counters. The new window starts at this sample's
		// time, not at the old start plus the limit.
		if (date >= lowerbondlimit + timelimit) {
			performAggregation(client, date, nodeName);
			timelist.clear();
			lowerbondlimit = date;
			total = 0;
			success = 0;
			failure = 0;
			samplecount = 0;
		}
		// The add happens after any reset, so the triggering sample opens the next window.
		timelist.add(date);
		total = total + logCount;
		success = success + successCount;
		failure = failure + failureCount;
		samplecount++;
	}

	/**
	 * This method performs actual data aggregation and needs nodesStats and
	 * nodes object of the current node.
	 * 
	 * @param client
	 *            : Object of type NodeClient.
	 * @param date
	 *            : timestamp.
	 * @param nodeName
	 *            : Current node name.
	 * @throws IOException
	 *             : IO operation failed or interrupted.
	 */
	private static synchronized void performAggregation(NodeClient client, long date, String nodeName)
			throws IOException {
		// Assumes timelist is non-empty. This holds when the limit is positive, because a window
		// only closes after at least one sample was added.
		String upperlimit = new DateTime(timelist.get(timelist.size() - 1), DateTimeZone.UTC).toString();
		String lowerlimit = new DateTime(lowerbondlimit, DateTimeZone.UTC).toString();
		NodesStatsRequest nodesStatsRequest = new NodesStatsRequest(nodeName);
		nodesStatsRequest.os(true);
		nodesStatsRequest.jvm(true);
		nodesStatsRequest.threadPool(true);
		nodesStatsRequest.fs(true);
		// Stats are requested for nodeName only. The get() below blocks while the class lock is
		// held, so concurrent setLogHashMap calls wait for it.
		ActionFuture<NodesStatsResponse> noderesponse = client.admin().cluster().nodesStats(nodesStatsRequest);

		try {
			insertIndex(client, total, success, failure, lowerlimit, upperlimit, samplecount, noderesponse.get(),
					nodeName);
		} catch (ExecutionException | InterruptedException e) {
			logger.error("Error in insert performance stats data", e);
		}
	}

	/**
	 * Used to index few data of current node and and some data which we have
	 * collected by running aggregation code. Uses an index Request.
	 * 
	 * @param client
	 *            : Object of type NodeClient
	 * @param total
	 *            : total count of document
	 * @param success
	 *            : success count of documents.
	 * @param failure
	 *            : failed document count.
	 * @param lowerbondlimit
	 *            : start time as ISO-8601 string
	 * @param uperboundlimit
	 *            : end time as ISO-8601 string
	 * @param samplecount
	 *            : current sample count.
	 * @param nodesStatsResponse
	 *            : node stats response of the current node
	 * @param nodeName
	 *            : Current node Name
	 */
	private static synchronized void insertIndex(NodeClient client, long total, long success, long failure,
			String lowerbondlimit, String uperboundlimit, long samplecount, NodesStatsResponse nodesStatsResponse,
			String nodeName) {

		String indexname = client.settings().get("perf.index.name");
		if (indexname == null) {
			indexname = "perf_request";
		}

		try {

			JSONParser jsonParser = new JSONParser();
			// The stats response is rendered to JSON text and parsed again. Only the first entry
			// under "nodes" is read, and the request names a single node.
			JSONObject jsonObject = (JSONObject) jsonParser.parse(nodesStatsResponse.toString());
			JSONObject nodeObj = (JSONObject) jsonObject.get("nodes");
			Iterator<String> keystr = nodeObj.keySet().iterator();
			nodeObj = (JSONObject) nodeObj.get(keystr.next());

			String heap_used_percent = ((JSONObject) ((JSONObject) nodeObj.get("jvm")).get("mem"))
					.get("heap_used_percent").toString();

			JSONObject osObj = ((JSONObject) ((JSONObject) nodeObj.get("os")).get("cpu"));

			String cpu_percent = osObj.get("percent").toString();

			String load_average_1m = "0";
			String load_average_5m = "0";
			String load_average_15m = "0";

			if (osObj.containsKey("load_average")) { // load average is reported only on some systems
				JSONObject loadObj = ((JSONObject) osObj.get("load_average"));
				load_average_1m = loadObj.get("1m").toString();
				load_average_5m = loadObj.get("5m").toString();
				load_average_15m = loadObj.get("15m").toString();
			}

			String ram_used_percent = ((JSONObject) ((JSONObject) nodeObj.get("os")).get("mem")).get("used_percent")
					.toString();

			// Bulk requests run on the write pool; its values are stored under the thread_pool_bulk_*
			// field names.
			JSONObject bulkObj = (((JSONObject) ((JSONObject) nodeObj.get("thread_pool")).get("write")));

			String bulk_threads = bulkObj.get("threads").toString();
			String bulk_thread_queue = bulkObj.get("queue").toString();
			String bulk_thread_active = bulkObj.get("active").toString();
			String bulk_thread_rejected = bulkObj.get("rejected").toString();

			String bulk_thread_completed = bulkObj.get("completed").toString();
			String total_in_bytes = ((JSONObject) ((JSONObject) nodeObj.get("fs")).get("total")).get("total_in_bytes")
					.toString();
			String free_in_bytes = ((JSONObject) ((JSONObject) nodeObj.get("fs")).get("total")).get("free_in_bytes")
					.toString();
			String available_in_bytes = ((JSONObject) ((JSONObject) nodeObj.get("fs")).get("total"))
					.get("available_in_bytes").toString();
			// Sizes are stored as readable strings. For example, 5368709120 becomes "5.00 GB".
			long totalspace = Long.parseLong(total_in_bytes);
			String total_space = format(totalspace, 2);
			long freespace = Long.parseLong(free_in_bytes);
			String free_space = format(freespace, 2);
			long availspace = Long.parseLong(available_in_bytes);
			String available_space = format(availspace, 2);

			IndexRequest indexRequest = new IndexRequest(indexname);
			indexRequest.source(XContentFactory.jsonBuilder()

					.startObject().field("totaldocument", total).field("successdocument", success)
					.field("failuredocument", failure).field("@timestamp", lowerbondlimit)
					.field("endtime", uperboundlimit).field("totalbulkrequest", samplecount)
					.field("heap_used_percent", heap_used_percent).field("ram_used_percent", ram_used_percent)
					.field("cpu_percent", cpu_percent).field("load_average_1m", load_average_1m)
					.field("load_average_5m", load_average_5m).field("load_average_15m", load_average_15m)
					.field("thread_pool_bulk_threads", bulk_threads).field("thread_pool_bulk_queue", bulk_thread_queue)
					.field("thread_pool_bulk_active", bulk_thread_active)
					.field("thread_pool_bulk_rejected", bulk_thread_rejected)
					.field("thread_pool_bulk_completed", bulk_thread_completed).field("total_space", total_space)
					.field("free_space", free_space).field("available_space", available_space).field("node", nodeName)
					.endObject());

			// Indexing is asynchronous. The outcome is only logged, and a failed document is not
			// retried.
			client.index(indexRequest, new ActionListener<IndexResponse>() {

				@Override
				public void onResponse(IndexResponse response) {

					logger.debug("success perf_request response: " + response.status().getStatus());
				}

				@Override
				public void onFailure(Exception e) {

					logger.error("Error in insert performance stats data", e);
				}
			});

		} catch (Exception e) {
			logger.error("Error in insert performance stats data - ", e);
		}

	}

	/**
	 * This method returns the actual size in bytes or kb, mb, gb,tb w.r.t the
	 * limit.
	 * 
	 * @param bytes
	 * @param digits
	 * @return bytes of depending on limit value to string.
	 */
	private static String format(double bytes, int digits) {
		// Divides by 1024 until the value is below 1024. For example, 1536 gives "1.50 KB". Inputs
		// come from long, which is at most about 8 EB, so the index stays inside the array.
		String[] dictionary = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };

		int index = 0;
		for (index = 0; index < dictionary.length; index++) {

			if (bytes < 1024) {
				break;
			}
			bytes = bytes / 1024;
		}
		// String.format uses the default locale, so the decimal separator can differ between
		// hosts.
		return String.format("%." + digits + "f", bytes) + " " + dictionary[index];
	}
}
