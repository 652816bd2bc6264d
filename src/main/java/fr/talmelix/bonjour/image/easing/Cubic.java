/*
 * Cubic ease-out from 0 to 1; at half the duration it returns 0.875.
 */
package fr.talmelix.bonjour.image.easing;

public class Cubic {
	public static float easeOut( float time, float duration ) {
		float t = time / duration - 1f;
		return t * t * t + 1f;
	}
}
