package fr.talmelix.bonjour;

import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the main looper until a condition holds, while background threads talk to the stand-in;
 * its clock moves on with the real one.
 */
public final class Wait {

	public static void until(BooleanSupplier condition) {
		until(condition, 10000);
	}

	public static void until(BooleanSupplier condition, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
