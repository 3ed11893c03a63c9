/*
 * Feeds DocumentAnalyzer timed samples on two nodes and reads back the document that each closed
 * window leaves in the node's index. A window closes at the first sample that is at least its
 * length past its start. That closing sample is not counted in the window but opens the next one.
 * Documents are fetched by their start time because they are indexed asynchronously.
 */
package org.elasticsearch.cav.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DocumentAnalyzer on two real nodes: one whose settings name a two-minute window and its own index,
 * one that leaves both unset.
 */
class DocumentAnalyzerTest {

	/**
	 * The window state is static, so each test takes its sample times from an hour past the last.
	 */
	private static long clock = 1_800_000_000_123L;
	private static TestNode configured;
	private static TestNode plain;

	@BeforeAll
	static void startNodes() throws Exception {
		configured = TestNode.launch(
				Settings.builder().put("perf.time.limit", "2").put("perf.index.name", "perf_test").build());
		plain = TestNode.launch(Settings.EMPTY);
	}

	@AfterAll
	static void closeNodes() throws IOException {
		configured.close();
		plain.close();
	}

	private static long nextStart() {
		return clock += 3_600_000;
	}

	/**
	 * The node's client indexes the closed window's document, and the node's name, perf-node,
	 * fills the node field.
	 */
	private static void sample(TestNode node, long date, long total, long success, long failure) throws IOException {
		DocumentAnalyzer.setLogHashMap(date, total, success, failure, node.nodeClient(), node.nodeName());
	}

	@Test
	void closedWindowIsStoredAndItsClosingSampleOpensTheNext() throws Exception {
		long start = nextStart();
		sample(configured, start, 0, 0, 0);
		sample(configured, start + 30_000, 10, 8, 2);
		// Still inside the two-minute window of perf.time.limit.
		sample(configured, start + 119_999, 5, 5, 0);
		// This sample is exactly 120,000 ms past start, so it closes the window: 0+10+5 = 15
		// documents, 13 succeeded and 2 failed over 3 samples, ending at start + 119,999.
		sample(configured, start + 120_000, 7, 7, 0);
		// Closes the next window, which holds only the 7 documents of the sample at start +
		// 120,000.
		sample(configured, start + 240_000, 0, 0, 0);

		Map<String, Object> doc = configured.perfDocument("perf_test", start);
		assertEquals(15, doc.get("totaldocument"));
		assertEquals(13, doc.get("successdocument"));
		assertEquals(2, doc.get("failuredocument"));
		assertEquals(3, doc.get("totalbulkrequest"));
		assertEquals(TestNode.ISO_UTC.format(Instant.ofEpochMilli(start + 119_999)), doc.get("endtime"));
		assertEquals("perf-node", doc.get("node"));
		for (String field : new String[] { "heap_used_percent", "ram_used_percent", "cpu_percent",
				"thread_pool_bulk_threads", "thread_pool_bulk_completed" }) {
			assertTrue(doc.get(field).toString().matches("\\d+"), field);
		}
		// Disk sizes are two-decimal strings with a unit, such as 12.50 GB, while the figures
		// checked above are bare whole numbers.
		for (String field : new String[] { "total_space", "free_space", "available_space" }) {
			assertTrue(doc.get(field).toString().matches("\\d+\\.\\d\\d (bytes|[KMGTPE]B)"), field);
		}

		Map<String, Object> next = configured.perfDocument("perf_test", start + 120_000);
		assertEquals(7, next.get("totaldocument"));
		assertEquals(1, next.get("totalbulkrequest"));
	}

	@Test
	void unsetSettingsGiveOneMinuteAndPerfRequest() throws Exception {
		long start = nextStart();
		sample(plain, start, 4, 3, 1);
		// With the one-minute default, 59,999 ms is inside the window and 60,000 closes it, giving
		// 4+6 = 10 documents over 2 samples.
		sample(plain, start + 59_999, 6, 6, 0);
		sample(plain, start + 60_000, 0, 0, 0);

		Map<String, Object> doc = plain.perfDocument("perf_request", start);
		assertEquals(10, doc.get("totaldocument"));
		assertEquals(2, doc.get("totalbulkrequest"));
	}

	@Test
	void bulkRequestIsCountedInTheBulkPool() throws Exception {
		long start = nextStart();
		sample(plain, start, 1, 1, 0);
		// This bulk request runs between the opening and closing samples, so the bulk pool's
		// completed count stored in the document is at least one.
		plain.client().prepareBulk().add(new IndexRequest("bulk_test").source(Map.of("field", 1))).get();
		sample(plain, start + 60_000, 0, 0, 0);

		Map<String, Object> doc = plain.perfDocument("perf_request", start);
		assertTrue(Long.parseLong(doc.get("thread_pool_bulk_completed").toString()) >= 1);
	}
}
