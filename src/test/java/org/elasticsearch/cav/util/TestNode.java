package org.elasticsearch.cav.util;

import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * The host of the tests and the example: a real single Elasticsearch 7.7.1 node, started in-process on
 * loopback with a temporary home.
 */
public class TestNode extends Node {

	/**
	 * ISO-8601 in UTC with milliseconds, as the performance documents hold their times.
	 */
	static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX")
			.withZone(ZoneOffset.UTC);

	/**
	 * Stands in for the server's config: declares the settings that DocumentAnalyzer reads, so that the
	 * node accepts them.
	 */
	public static class PerfSettingsPlugin extends Plugin {
		@Override
		public List<Setting<?>> getSettings() {
			return List.of(Setting.simpleString("perf.time.limit", Property.NodeScope),
					Setting.simpleString("perf.index.name", Property.NodeScope));
		}
	}

	private TestNode(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "perf-node"),
				List.of(Netty4Plugin.class, PerfSettingsPlugin.class), true);
	}

	/**
	 * Starts a node with the given settings added to those of a single loopback node.
	 */
	public static TestNode launch(Settings settings) throws Exception {
		TestNode node = new TestNode(Settings.builder().put(settings)
				.put("path.home", Files.createTempDirectory("es-home").toString())
				.put("discovery.type", "single-node").put("network.host", "127.0.0.1")
				.put("cluster.routing.allocation.disk.threshold_enabled", false).build());
		node.start();
		return node;
	}

	public NodeClient nodeClient() {
		return (NodeClient) client();
	}

	public String nodeName() {
		return NODE_NAME_SETTING.get(settings());
	}

	/**
	 * Waits until the performance document of the window that starts at the given time is searchable,
	 * since it is indexed asynchronously.
	 */
	public Map<String, Object> perfDocument(String index, long start) throws InterruptedException {
		String timestamp = ISO_UTC.format(Instant.ofEpochMilli(start));
		for (int attempt = 0; attempt < 300; attempt++) {
			try {
				client().admin().indices().prepareRefresh(index).get();
				for (SearchHit hit : client().prepareSearch(index).setSize(100).get().getHits()) {
					if (timestamp.equals(hit.getSourceAsMap().get("@timestamp"))) {
						return hit.getSourceAsMap();
					}
				}
			} catch (IndexNotFoundException e) {
				// The first document has not created the index yet.
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no performance document from " + timestamp + " in " + index);
	}
}
