/*
 * Swirls an image's centre: filter stores the centre and a radius of half the shorter side, then
 * the inherited filter calls transformInverse, which maps each output pixel to a source point
 * rotated about that centre.
 */
import com.jhlabs.image.TransformFilter;

import java.awt.image.BufferedImage;

class FunDistortFilter extends TransformFilter {
	private float amount = 0.5f;
	
	private float width;
	private float height;
	private float centerX;
	private float centerY;
	private float radius;

	public FunDistortFilter() {
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public BufferedImage filter( BufferedImage src, BufferedImage dst ) {
		width = src.getWidth();
		height = src.getHeight();
		centerX = width * 0.5f;
		centerY = height * 0.5f;
		radius = Math.min(centerX,centerY);
		return super.filter( src, dst );
	}

	protected void transformInverse(int x, int y, float[] out) {
		float dx = x - centerX;
		float dy = y - centerY;
		float d = (float)Math.sqrt( dx*dx + dy*dy );
		if ( d > radius || d == 0 ) {
			out[0] = x;
			out[1] = y;
		} else {
			// Angle is 0 at the rim and, for amount 0.5, 1 - e^0.5 ≈ -0.65 rad near the centre.
			float theta = 1.0f - (float)Math.exp( (1-d/radius)*amount );
			out[0] = centerX + dx*(float)Math.cos(theta) - dy*(float)Math.sin(theta);
			out[1] = centerY + dx*(float)Math.sin(theta) + dy*(float)Math.cos(theta);
		}
	}

	public String toString() {
		return "Distort/Fun...";
	}

}
