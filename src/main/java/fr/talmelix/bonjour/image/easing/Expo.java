/*
 * Exponential ease-out, clamped to exactly 1 once time reaches duration.
 */
package fr.talmelix.bonjour.image.easing;

public class Expo {
	public static float easeOut( float time, float duration ) {
		return ( time >= duration ) ? 1f : (float) ( -Math.pow( 2.0, -10.0f * time / duration ) + 1.0 );
	}
}
