/*
 * Tests a command-line image processor by writing small generated PNGs to a temporary folder,
 * passing them with options to imProcess_sample.main, and reading the written PNG back. Pixel
 * results are checked against per-channel formulas, exact values or bounds. run always builds the
 * arguments as -input, the options, then -output, so chained options keep the order given. Error
 * cases instead start the program in a separate JVM through exit, so that its status code and
 * printed lines can be checked.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each option through imProcess_sample.main on small images made here, and checks the
 * written PNG's pixels.
 */
public class imProcess_sampleTest {
	/**
	 * Each test gets a fresh folder, and within one test the fixed names in.png and out.png are
	 * overwritten by each later run call.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImage image( int w, int h, IntBinaryOperator rgb ) {
		// TYPE_INT_RGB has no alpha, so any alpha bits from the function are dropped and getRGB
		// later reports alpha 0xff.
		BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		for( int y=0; y<h; y++ )
			for( int x=0; x<w; x++ )
				img.setRGB( x, y, rgb.applyAsInt( x, y ) );
		return img;
	}

	private static int grey( int v ) {
		// For example, grey(100) gives 0xff646464.
		return 0xff000000 | v << 16 | v << 8 | v;
	}

	// A colour gradient, so that every pixel differs from its neighbours.
	private static BufferedImage gradient() {
		// Red and green reach at most 240, and blue is lowest at (15,15) with 255-120-60=75, so no
		// channel leaves 0..255.
		return image( 16, 16, ( x, y ) -> x*16 << 16 | y*16 << 8 | 255 - x*8 - y*4 );
	}

	// Flat grey 100 with a white 8x8 square at (4,4) in every 16-pixel column.
	private static BufferedImage squares( int w ) {
		// x%16 repeats the square in each 16-pixel column, so squares(32) has squares at x 4..11
		// and 20..27.
		return image( w, 16, ( x, y ) -> grey( y >= 4 && y < 12 && x%16 >= 4 && x%16 < 12 ? 255 : 100 ) );
	}

	/**
	 * name may hold a subfolder such as tiles/a.png, which must already exist.
	 */
	private File write( BufferedImage img, String name ) throws IOException {
		File file = new File( tmp.getRoot(), name );
		ImageIO.write( img, "png", file );
		return file;
	}

	private BufferedImage run( BufferedImage input, String... options ) throws IOException {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and addAll
		// would throw.
		List<String> args = new ArrayList<>( Arrays.asList( "-input", write( input, "in.png" ).getPath() ) );
		args.addAll( Arrays.asList( options ) );
		File out = new File( tmp.getRoot(), "out.png" );
		args.addAll( Arrays.asList( "-output", out.getPath() ) );
		imProcess_sample.main( args.toArray( new String[0] ) );
		return ImageIO.read( out );
	}

	private static int red( BufferedImage img, int x, int y ) {
		// For grey images, red stands for all three channels.
		return img.getRGB( x, y ) >> 16 & 0xff;
	}

	// channel gives each output channel from that input channel and the whole input pixel.
	private static void assertEachPixel( BufferedImage in, BufferedImage out, IntBinaryOperator channel ) {
		for( int y=0; y<in.getHeight(); y++ )
			for( int x=0; x<in.getWidth(); x++ ) {
				int p = in.getRGB( x, y );
				int expected = 0xff000000 | channel.applyAsInt( p >> 16 & 0xff, p ) << 16
						| channel.applyAsInt( p >> 8 & 0xff, p ) << 8 | channel.applyAsInt( p & 0xff, p );
				// Compared as hex strings so a failure shows both ARGB values readably.
				assertEquals( "pixel " + x + "," + y, Integer.toHexString( expected ), Integer.toHexString( out.getRGB( x, y ) ) );
			}
	}

	@Test
	public void inputAndOutputAloneCopyThePixels() throws IOException {
		BufferedImage in = gradient();
		assertEachPixel( in, run( in ), ( c, p ) -> c );
	}

	@Test
	public void brightnessScalesEachChannelAndClamps() throws IOException {
		BufferedImage in = gradient();
		// Float multiply, then truncation: c=75 gives 112, and c=200 gives 300, clamped to 255.
		assertEachPixel( in, run( in, "-brightness", "1.5" ), ( c, p ) -> Math.min( 255, (int)( c * 1.5f ) ) );
	}

	@Test
	public void contrastMovesEachChannelTowardsTheMiddle() throws IOException {
		BufferedImage in = gradient();
		// Truncation toward zero: c=240 gives 183.5, so 183, and c=0 gives 63.5, so 63.
		assertEachPixel( in, run( in, "-contrast", "0.5" ), ( c, p ) -> (int)( 127 + 0.5f * ( c - 127 ) ) );
	}

	@Test
	public void saturationPushesChannelsAwayFromTheirMean() throws IOException {
		BufferedImage in = gradient();
		assertEachPixel( in, run( in, "-saturation", "2" ), ( c, p ) -> {
			// Integer mean, so at (1,1) with channels 16,16,243 the mean is 275/3=91, red becomes
			// 32-91 and clamps to 0, and blue becomes 395 and clamps to 255.
			int ave = ( ( p >> 16 & 0xff ) + ( p >> 8 & 0xff ) + ( p & 0xff ) ) / 3;
			return Math.max( 0, Math.min( 255, 2 * c - ave ) );
		} );
	}

	// Mid grey has to come out as a mix of pure black and pure white.
	private void assertBlackAndWhite( String option ) throws IOException {
		// A flat grey of 128 sits between black and white, so a dither must produce both.
		BufferedImage out = run( image( 16, 16, ( x, y ) -> grey( 128 ) ), option );
		int white = 0;
		for( int y=0; y<16; y++ )
			for( int x=0; x<16; x++ ) {
				int p = out.getRGB( x, y );
				assertTrue( Integer.toHexString( p ), p == grey( 0 ) || p == grey( 255 ) );
				if( p == grey( 255 ) ) white++;
			}
		// Between a quarter and three quarters of the 256 pixels must be white.
		assertTrue( "white pixels: " + white, white > 64 && white < 192 );
	}

	@Test
	public void randomDitherGivesOnlyBlackAndWhite() throws IOException {
		assertBlackAndWhite( "-randomdither" );
	}

	@Test
	public void orderedDitherGivesOnlyBlackAndWhite() throws IOException {
		assertBlackAndWhite( "-ordereddither" );
	}

	@Test
	public void blurSoftensTheEdge() throws IOException {
		BufferedImage out = run( squares( 16 ), "-blur", "4" );
		// Two pixels out the edge still gets lighter, which radius 2 would not give.
		assertTrue( red( out, 2, 8 ) > 110 );
		// (4,8) is the first column inside the square, and it must darken below 245.
		assertTrue( red( out, 4, 8 ) < 245 );
		// The corner must keep the flat value exactly.
		assertEquals( 100, red( out, 0, 0 ) );
	}

	@Test
	public void sharpenOvershootsAtTheEdge() throws IOException {
		BufferedImage out = run( squares( 16 ), "-sharpen", "1" );
		// Just left of the square, the sharpened value must dip below the flat 100; just inside,
		// it clamps to 255.
		assertTrue( red( out, 3, 8 ) < 90 );
		assertEquals( 255, red( out, 4, 8 ) );
		assertEquals( 100, red( out, 0, 0 ) );
	}

	@Test
	public void edgeDetectLightsTheEdgeOnly() throws IOException {
		BufferedImage out = run( squares( 16 ), "-edgedetect" );
		assertTrue( red( out, 3, 8 ) > 200 );
		assertTrue( red( out, 4, 8 ) > 200 );
		// Flat areas, both the grey border and the centre of the white square, must give 0.
		assertEquals( 0, red( out, 0, 0 ) );
		assertEquals( 0, red( out, 8, 8 ) );
	}

	@Test
	public void funSwirlsNearTheCentreOnly() throws IOException {
		// Red and green give each pixel's own x and y, times 8.
		BufferedImage in = image( 32, 32, ( x, y ) -> x*8 << 16 | y*8 << 8 );
		BufferedImage out = run( in, "-fun", "0.5" );
		// The corner lies far from the centre and must come out unchanged.
		assertEquals( in.getRGB( 0, 0 ), out.getRGB( 0, 0 ) );
		// Four pixels right of the centre, the swirl takes the pixel from about two rows up.
		assertTrue( ( out.getRGB( 20, 16 ) >> 8 & 0xff ) < 15*8 );
	}

	@Test
	public void mosaicFillsBlocksWithTheBestTileScaled() throws IOException {
		File tiles = tmp.newFolder( "tiles" );
		// a and b are checkerboards of opposite phase.
		write( image( 8, 8, ( x, y ) -> grey( ( x + y ) % 2 == 0 ? 200 : 0 ) ), "tiles/a.png" );
		write( image( 8, 8, ( x, y ) -> grey( ( x + y ) % 2 == 1 ? 200 : 0 ) ), "tiles/b.png" );
		// Tile c has no green or blue, and only it fits the top left block. A subfolder is no tile.
		write( image( 8, 8, ( x, y ) -> x < 4 ? 0xff0000 : 0 ), "tiles/c.png" );
		// The tile folder also holds a directory, which must be skipped.
		new File( tiles, "sub" ).mkdir();
		// Tile a has the input's pattern at twice its brightness, so it is chosen at half gain.
		// The size is a multiple of the tile size, so the last row and column are whole blocks.
		BufferedImage in = image( 24, 16, ( x, y ) -> x < 8 && y < 8 ? ( x < 4 ? 0xff0000 : 0 ) : grey( ( x + y ) % 2 == 0 ? 100 : 0 ) );
		BufferedImage out = run( in, "-mosaic", tiles.getPath() );
		for( int y=0; y<16; y++ )
			for( int x=0; x<24; x++ ) {
				assertEquals( 0xff, out.getRGB( x, y ) >>> 24 );
				// Red may differ by at most 1 from the input.
				assertEquals( "pixel " + x + "," + y, red( in, x, y ), red( out, x, y ), 1 );
			}
	}

	@Test
	public void depthBlurKeepsTheFocusSharpAndBlursElsewhere() throws IOException {
		// Depth 128 on the left half matches focus 0.5, depth 0 on the right is far from it.
		File depth = write( image( 32, 16, ( x, y ) -> grey( x < 16 ? 128 : 0 ) ), "depth.png" );
		// The square at x 4..11 lies on in-focus depth; the one at x 20..27 lies on out-of-focus
		// depth.
		BufferedImage out = run( squares( 32 ), "-depthblur", depth.getPath(), "0.5" );
		// Within 3 of the input on each side of the in-focus edge.
		assertEquals( 100, red( out, 3, 8 ), 3 );
		assertEquals( 255, red( out, 4, 8 ), 3 );
		assertTrue( red( out, 19, 8 ) > 130 );
		assertTrue( red( out, 20, 8 ) < 220 );
	}

	@Test
	public void chainedOptionsApplyInTheOrderGiven() throws IOException {
		// Contrast 0 maps every channel to 127, then brightness 2 gives 254.
		assertEquals( 254, red( run( gradient(), "-contrast", "0", "-brightness", "2" ), 5, 5 ) );
		// Brightness first, then contrast 0 flattens everything to 127.
		assertEquals( 127, red( run( gradient(), "-brightness", "2", "-contrast", "0" ), 5, 5 ) );
	}

	private static String[] exit( int status, String... args ) throws Exception {
		List<String> command = new ArrayList<>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java",
				"-cp", System.getProperty( "java.class.path" ), "imProcess_sample" ) );
		command.addAll( Arrays.asList( args ) );
		// Merging stderr into stdout collects messages from either stream in one text.
		Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		// The printed output is the failure message, so a wrong status shows what the program
		// said.
		assertEquals( output, status, process.waitFor() );
		// split drops trailing empty strings, so a final newline leaves the last printed line as
		// the last element.
		return output.split( "\n" );
	}

	private static String lastLine( String... args ) throws Exception {
		String[] lines = exit( 1, args );
		return lines[lines.length - 1];
	}

	@Test
	public void usageEndsWithStatusOne() throws Exception {
		// -input without a file name gives the usage text.
		assertEquals( "Usage: java imProcess -input <filename> [options]", exit( 1, "-input" )[0] );
		String in = write( gradient(), "in.png" ).getPath();
		// An unknown option prints the whole usage, whose last line is the depthblur entry.
		assertEquals( "-depthblur <depthimage> <float>", lastLine( "-input", in, "-unknown" ) );
	}

	@Test
	public void filesThatCannotBeReadOrWrittenEndWithStatusOne() throws Exception {
		String in = write( gradient(), "in.png" ).getPath();
		String none = new File( tmp.getRoot(), "none.png" ).getPath();
		// An empty file with a .png name cannot be decoded.
		File text = tmp.newFile( "text.png" );
		assertEquals( "cannot read image: " + none, lastLine( "-input", none ) );
		assertEquals( "cannot read image: " + text, lastLine( "-input", text.getPath() ) );
		assertEquals( "cannot read image: " + none, lastLine( "-input", in, "-depthblur", none, "0.5" ) );
		// The parent directory does not exist, so the output cannot be written.
		assertEquals( "cannot write image: " + none + "/out.png", lastLine( "-input", in, "-output", none + "/out.png" ) );
		File tiles = tmp.newFolder( "tiles" );
		// Both an empty folder and a missing folder give the same message.
		assertEquals( "no mosaic images in " + tiles, lastLine( "-input", in, "-mosaic", tiles.getPath() ) );
		assertEquals( "no mosaic images in " + none, lastLine( "-input", in, "-mosaic", none ) );
		write( gradient(), "tiles/a.png" );
		File tileText = new File( tiles, "b.txt" );
		// A non-image next to a valid tile must fail rather than be skipped.
		tileText.createNewFile();
		assertEquals( "cannot read image: " + tileText, lastLine( "-input", in, "-mosaic", tiles.getPath() ) );
	}

	@Test
	public void mosaicTilesOfDifferentSizesEndWithStatusOne() throws Exception {
		File tiles = tmp.newFolder( "tiles" );
		write( gradient(), "tiles/a.png" );
		// Tiles of 16x16 and 8x8 cannot be mixed.
		write( squares( 16 ).getSubimage( 0, 0, 8, 8 ), "tiles/b.png" );
		assertEquals( "mosaic images must be of the same size.", lastLine( "-input", write( gradient(), "in.png" ).getPath(), "-mosaic", tiles.getPath() ) );
	}
}
