/*
 * Checks the static helpers of NfRestUtil: reading the auth-token header from a request depending
 * on its path and the base URL, the shared token-to-status table, and how the nfdb.base.url
 * setting is resolved. Requests are built through RestRequest.request over a minimal HttpRequest,
 * so no node or network is needed.
 */
package org.elasticsearch.cav.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.http.HttpRequest;
import org.elasticsearch.http.HttpResponse;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.junit.jupiter.api.Test;

class NfRestUtilTest {

	/**
	 * A RestRequest built the way Elasticsearch builds one, over the least HttpRequest that it reads.
	 */
	private static RestRequest request(String path, Map<String, List<String>> headers) {
		// Only the method, URI, headers and empty body matter here; createResponse throws, so
		// nothing may try to answer the request.
		HttpRequest httpRequest = new HttpRequest() {
			public RestRequest.Method method() {
				return RestRequest.Method.GET;
			}

			public String uri() {
				return path;
			}

			public BytesReference content() {
				return BytesArray.EMPTY;
			}

			public Map<String, List<String>> getHeaders() {
				return headers;
			}

			public List<String> strictCookies() {
				return List.of();
			}

			public HttpVersion protocolVersion() {
				return HttpVersion.HTTP_1_1;
			}

			public HttpRequest removeHeader(String header) {
				return this;
			}

			public HttpResponse createResponse(RestStatus status, BytesReference content) {
				throw new UnsupportedOperationException();
			}

			public void release() {
			}

			public HttpRequest releaseAndCopy() {
				return this;
			}
		};
		// No HTTP channel is passed, since the request is only parsed and read.
		return RestRequest.request(NamedXContentRegistry.EMPTY, httpRequest, null);
	}

	private static String authToken(String path, Map<String, List<String>> headers) {
		return NfRestUtil.retrieveHeaderFromRequest(request(path, headers), NfRestUtil.AUTH_TOKEN, "/netforest");
	}

	@Test
	void headerIsReadOnRootBaseUrlSearchAndBulkPathsOnly() {
		Map<String, List<String>> headers = Map.of(NfRestUtil.AUTH_TOKEN, List.of("token-1"));
		// With base URL /netforest, the header is returned for /, for /netforest and for paths
		// containing _search or _bulk. It is null on other paths or when the header is absent.
		for (String path : new String[] { "/", "/netforest", "/logs/_search?q=x", "/_bulk" }) {
			assertEquals("token-1", authToken(path, headers), path);
		}
		assertNull(authToken("/logs/_doc/1", headers));
		assertNull(authToken("/_search", Map.of()));
	}

	@Test
	void authTokenStatusIsKeptUntilRemoved() {
		NfRestUtil.addAuthTokenAndStatus("token-2", NfRestUtil.AUTH_TOKEN_VALID);
		assertEquals(NfRestUtil.AUTH_TOKEN_VALID, NfRestUtil.getAuthTokenStatus("token-2"));
		NfRestUtil.removeAuthTokenDetail("token-2");
		assertNull(NfRestUtil.getAuthTokenStatus("token-2"));
	}

	@Test
	void authTokensAddedFromManyThreadsAreAllKept() throws InterruptedException {
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "thread-" + t + "-";
			// Eight threads add 20,000 distinct tokens each, so every one of the 160,000
			// concurrent inserts must be found afterwards.
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					NfRestUtil.addAuthTokenAndStatus(prefix + i, NfRestUtil.AUTH_TOKEN_VALID);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		for (int t = 0; t < threads.length; t++) {
			for (int i = 0; i < 20000; i++) {
				assertEquals(NfRestUtil.AUTH_TOKEN_VALID, NfRestUtil.getAuthTokenStatus("thread-" + t + "-" + i));
				// Each token is removed after it is checked, so the shared static table does not
				// keep them for later tests.
				NfRestUtil.removeAuthTokenDetail("thread-" + t + "-" + i);
			}
		}
	}

	@Test
	void baseUrlDefaultsAndRootMapsToBlank() {
		assertEquals(NfRestUtil.DEFAULT_BASE_URL, NfRestUtil.applyBaseUrl(Settings.EMPTY));
		// An empty value falls back to the default just as an absent setting does.
		assertEquals(NfRestUtil.DEFAULT_BASE_URL, baseUrl(""));
		assertEquals(NfRestUtil.BLANK_BASE_URL, baseUrl("/"));
		// Surrounding spaces are ignored when testing for a root value, but any other value, such
		// as " /logs ", is returned untrimmed.
		assertEquals(NfRestUtil.BLANK_BASE_URL, baseUrl(" / "));
		assertEquals(" /logs ", baseUrl(" /logs "));
	}

	private static String baseUrl(String value) {
		return NfRestUtil.applyBaseUrl(Settings.builder().put("nfdb.base.url", value).build());
	}
}
