package org.elasticsearch.cav.util;

import org.elasticsearch.common.settings.CustomAppNameUtil;
import org.elasticsearch.common.settings.Settings;

/**
 * The README's example: DocumentAnalyzer on a real in-process node, with samples that close one
 * window of the default minute.
 */
public class PerfExample {

	public static void main(String[] args) throws Exception {
		try (TestNode node = TestNode.launch(Settings.EMPTY)) {
			long start = System.currentTimeMillis();
			DocumentAnalyzer.setLogHashMap(start, 120, 118, 2, node.nodeClient(), node.nodeName());
			DocumentAnalyzer.setLogHashMap(start + 20000, 80, 80, 0, node.nodeClient(), node.nodeName());
			DocumentAnalyzer.setLogHashMap(start + 45000, 50, 47, 3, node.nodeClient(), node.nodeName());
			// This sample is a minute after the first: it closes the window and opens the next.
			DocumentAnalyzer.setLogHashMap(start + 60000, 10, 10, 0, node.nodeClient(), node.nodeName());
			System.out.println("Performance document: " + node.perfDocument("perf_request", start));
			System.out.println("Base URL: " + NfRestUtil.applyBaseUrl(node.settings()));
			System.out.println("Application name: " + CustomAppNameUtil.getCustomAppName());
		}
	}
}
