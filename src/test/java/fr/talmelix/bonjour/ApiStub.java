package fr.talmelix.bonjour;

import java.io.IOException;

import stub.BonjourApi;

/**
 * Starts the API stand-in once per test JVM, at the address the build gave the "bonjour.api"
 * setting.
 */
public final class ApiStub {

	public static void start() {
		synchronized (System.class) {
			if (System.getProperty("bonjour.api.started") != null)
				return;
			String url = System.getProperty("bonjour.api");
			try {
				BonjourApi.start(Integer.parseInt(url.replaceAll("^.*:(\\d+)/.*$", "$1")));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("bonjour.api.started", url);
		}
	}
}
