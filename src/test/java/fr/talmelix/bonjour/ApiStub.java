package fr.talmelix.bonjour;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import stub.BonjourApi;

/**
 * Starts the API stand-in once per test JVM, at the address the build gave the "bonjour.api"
 * setting. The running server is kept in the system properties, which every Robolectric sandbox
 * shares.
 */
public final class ApiStub {

	private static final String SERVER = "bonjour.api.server";

	public static void start() {
		synchronized (System.class) {
			if (System.getProperties().get(SERVER) != null)
				return;
			String url = System.getProperty("bonjour.api");
			try {
				System.getProperties().put(SERVER, BonjourApi.start(Integer.parseInt(url.replaceAll("^.*:(\\d+)/.*$", "$1"))));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Makes the API unreachable until the next start, which begins again from the seed.
	 */
	public static void stop() {
		synchronized (System.class) {
			HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
			if (server != null)
				server.stop(0);
		}
	}
}
