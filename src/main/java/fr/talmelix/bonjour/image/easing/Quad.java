/*
 * Quadratic ease-out t(2 - t), where t = time/duration; at half the duration it returns 0.75.
 */
package fr.talmelix.bonjour.image.easing;

public class Quad {
	public static float easeOut( float time, float duration ) {
		float t = time / duration;
		return -1f * t * ( t - 2f );
	}
}
