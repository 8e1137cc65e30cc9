/*
 * Command-line image editor: main reads flags, loads the -input image, runs each effect from the
 * current image into a second buffer of the same size, then swaps the two so the next flag works
 * on that result and the last one is saved as PNG; -input has to come before any effect. Most
 * effects copy pixels out with getRGB, rework each pixel's channels and store them with setRGB,
 * while others hand the work to filter classes. mosaic rebuilds the picture from a folder of
 * equal-sized tiles, and depthBlur picks per pixel among blurred copies by a depth map.
 */
import com.jhlabs.image.ConvolveFilter;
import com.jhlabs.image.EdgeFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.PixelUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 画像処理システム imProcess のサンプルコードです．
 */
class imProcess_sample {
	 
	//実行方法を画面に表示する
	public static void printUsage()
	{
		System.out.println("Usage: java imProcess -input <filename> [options]");
		System.out.println("-output <filename>");
		System.out.println("-brightness <float>");
		System.out.println("-edgedetect");
		System.out.println("-blur <float>");
		System.out.println("-contrast <float>");
		System.out.println("-saturation <float>");
		System.out.println("-sharpen <float>");
		System.out.println("-randomdither");
		System.out.println("-ordereddither");
		System.out.println("-fun <float>");
		System.out.println("-mosaic <imagefolder>");
		System.out.println("-depthblur <depthimage> <float>");
		// Ends the program, so the unknown-flag branch in main never reaches the buffer swap.
		System.exit(1);
	}
	 
	public static void main( String[] args )
	{
		int nArgIndex = 0;		//引数番号
		BufferedImage inputImg = null, outputImg = null;	//入力画像, 出力画像
		BufferedImage maskImg = null;						//マスク画像
		String outputFilename = "output.png";				//出力先ファイル
		
		//指定された引数の最小個数を満たしていなかったら，使用方法を表示して終了します．
		if ( args.length < 2 )		//引数の個数を調べる
			printUsage();
		
		// Stops at the first argument without a leading dash; values are taken by nArgIndex++
		// inside each branch, so a flag given last without its value makes the array access throw.
		while( nArgIndex < args.length && args[ nArgIndex ].startsWith("-") )	//引数があれば
		{
			String currentArg = args[ nArgIndex++ ];

			if( currentArg.equals("-input") )			//入力画像の読み込み
			{
				String inputFilename = args[nArgIndex++];	//ファイル名

				//画像ファイルの読み込み
				try {
					inputImg  = ImageIO.read( new File(inputFilename) );
				} catch(IOException e) {
					inputImg = null;
				}
				if( inputImg == null ) {
					System.out.println( "cannot read image: " + inputFilename );
					System.exit(1);
				}
				
				//出力先画像はずっと同じサイズで処理を行う
				int w = inputImg.getWidth(), h = inputImg.getHeight();
				// A fresh ARGB target sized to the loaded image; a later -input replaces both
				// buffers and drops earlier results.
				outputImg = new BufferedImage ( w, h, BufferedImage.TYPE_INT_ARGB );
				// Skipping the swap keeps the loaded image in inputImg; -output does the same, so
				// it can appear anywhere and the last one wins.
				continue;
			}
			else if( currentArg.equals("-output") )		//出力ファイル名
			{
				//出力ファイル名を保存しておく
				outputFilename = args[nArgIndex++];
				System.out.println( "Output file: " + outputFilename );
				continue;
			}
			else if( currentArg.equals("-brightness") )	//明るさを調節
			{
				float gamma = Float.parseFloat( args[nArgIndex++] );
				System.out.println( "Set brightness: " + gamma );
				
				adjustBrightness( inputImg, outputImg, gamma );
			}
			else if( currentArg.equals("-contrast") )	//コントラスト調節
			{
				float gamma = Float.parseFloat( args[nArgIndex++] );
				System.out.println( "Set contrast: " + gamma );
				
				adjustContrast( inputImg, outputImg, gamma );
			}
			else if( currentArg.equals("-saturation") )	//彩度調節
			{
				float gamma = Float.parseFloat( args[nArgIndex++] );
				System.out.println( "Set saturation: " + gamma );
				
				adjustSaturation( inputImg, outputImg, gamma );
			}
			else if( currentArg.equals("-randomdither") )		// random dithering
			{
				System.out.println( "Generated random dithering" );
				
				randomDither( inputImg, outputImg );
			}
			else if( currentArg.equals("-ordereddither") )		// ordered dithering
			{
				System.out.println( "Generate ordered dithering" );

				orderedDither( inputImg, outputImg );
			}
			else if( currentArg.equals("-blur") )		//blur
			{
				float blur_size = Float.parseFloat( args[nArgIndex++] );
				System.out.println( "Set blur radius: " + blur_size );
				
				blur( inputImg, outputImg, blur_size );
			}
			else if( currentArg.equals("-sharpen") )		//sharpness
			{
				float diff_size = Float.parseFloat( args[nArgIndex++] );
				System.out.println( "Set sharpness : " + diff_size );
				
				sharpen( inputImg, outputImg, diff_size );
			}
			else if( currentArg.equals("-edgedetect") )		//edge detector
			{
				System.out.println( "Apply edge detector" );

				edgeDetect( inputImg, outputImg );
			}
			else if( currentArg.equals("-fun") )		//fun filter
			{
				float amount = Float.parseFloat( args[nArgIndex++] );
				System.out.println( "Set fun amount: " + amount );
				
				applyFun( inputImg, outputImg, amount );
			}
			else if( currentArg.equals("-mosaic") )		//モザイク画像を作る
			{
				String baseFolder = args[nArgIndex++];
				System.out.println( "Base image folder: " + baseFolder );
				
				mosaic( inputImg, outputImg, baseFolder );
			}
			else if( currentArg.equals("-depthblur") )		//depth of field effect 
			{
				String depthFilename = args[nArgIndex++]; //ファイル名
				float focus = Float.parseFloat(args[nArgIndex++]);
				System.out.println( "Depth image: " + depthFilename );
				System.out.println( "Set focus: " + focus );
				
				BufferedImage depthImg=null;
				
				//画像ファイルの読み込み
				try {
					depthImg  = ImageIO.read( new File(depthFilename) );
				} catch(IOException e) {
				}
				if( depthImg == null ) {
					System.out.println( "cannot read image: " + depthFilename );
					System.exit(1);
				}

				depthBlur( inputImg, outputImg, depthImg, focus );
			}
			else
				printUsage();

			//現時点では「入力画像名」と「出力名」でしか保存できないので
			//出力画像→入力画像 に上書きする
			BufferedImage tmpImg = inputImg;
			// After the swap inputImg holds this effect's result for the next flag or the final
			// write, and the old input becomes the next target.
			inputImg = outputImg;
			outputImg = tmpImg;
		}

		// Reached when a non-flag argument stops the loop early; the image is still written.
		if( nArgIndex != args.length )
		{
			System.out.println( "there are unused arguments" );
		}

		//出力
		File outputFile = new File( outputFilename );
		try {
			ImageIO.write( inputImg, "png", outputFile );
		} catch(IOException e) {
			System.out.println( "cannot write image: " + outputFilename );
			System.exit(1);
		}
	}

	/**
	 * Multiplies red, green and blue by gamma and keeps alpha: with 1.5 a channel of 200 gives
	 * 300, clamped to 255, and with 0.5 it gives 100.
	 */
	public static void adjustBrightness( BufferedImage inputImg, BufferedImage outputImg, float gamma )
	{
		//画像のサイズを取得
		int w = inputImg.getWidth(), h = inputImg.getHeight();
		
		//画像をint型配列に格納
		int[] rgbBuf =  new int[w*h];
		inputImg.getRGB( 0, 0, w, h, rgbBuf, 0, w );
		
		//1ピクセルずつ処理
		for( int i=0; i<w*h; i++ )
		{
			//RGB値を取得
			Color col = new Color( rgbBuf[i] );
			int alpha = col.getAlpha();
			int red   = col.getRed();
			int green = col.getGreen();
			int blue  = col.getBlue();
			
			//RGB値を変更する
			red   = PixelUtils.clamp( (int)( red * gamma ) );		//RGB値の上限を超えたりしないように
			green = PixelUtils.clamp( (int)( green * gamma ) );
			blue  = PixelUtils.clamp( (int)( blue * gamma ) );
			
			//結果を保存
			rgbBuf[i] = ( new Color( red, green, blue, alpha ) ).getRGB();
		}
		
		//変更された値を出力画像に書き込む
		outputImg.setRGB( 0, 0, w, h, rgbBuf, 0, w );
	}

	/**
	 * Blends each channel between mid-gray 127 and itself by gamma through PixelUtils.interpolate:
	 * 1 keeps the image, 0 turns it flat gray, and 2 maps 200 to 127 + 2*73 = 273, clamped to 255.
	 */
	public static void adjustContrast( BufferedImage inputImg, BufferedImage outputImg, float gamma )
	{
		int w = inputImg.getWidth(), h = inputImg.getHeight();
		int[] rgbBuf =  new int[w*h];
		inputImg.getRGB( 0, 0, w, h, rgbBuf, 0, w );
		int midGray = 127;
		for( int i=0; i<w*h; i++ )
		{
			Color col = new Color( rgbBuf[i] );
			int alpha = col.getAlpha();
			int red   = col.getRed();
			int green = col.getGreen();
			int blue  = col.getBlue();
			//コントラスト計算
			red   = PixelUtils.interpolate( midGray, red, gamma );		
			green = PixelUtils.interpolate( midGray, green, gamma );
			blue  = PixelUtils.interpolate( midGray, blue, gamma );
			
			rgbBuf[i] = ( new Color( red, green, blue, alpha ) ).getRGB();
		}
		//変更された値を出力画像に書き込む
		outputImg.setRGB( 0, 0, w, h, rgbBuf, 0, w );
	}

	public static void adjustSaturation( BufferedImage inputImg, BufferedImage outputImg, float gamma )
	{
		//画像のサイズを取得
		int w = inputImg.getWidth(), h = inputImg.getHeight();
		int[] rgbBuf =  new int[w*h];
		inputImg.getRGB( 0, 0, w, h, rgbBuf, 0, w );
		for( int i=0; i<w*h; i++ )
		{
			Color col = new Color( rgbBuf[i] );
			int alpha = col.getAlpha();
			int red   = col.getRed();
			int green = col.getGreen();
			int blue  = col.getBlue();
			// Blends toward this pixel's integer mean, so gamma 0 gives gray and 1 no change;
			// (200,100,0) has mean 100 and with gamma 2 becomes (255,100,0) after clamping.
			int ave   = (red + green + blue)/3;
			//彩度計算
			red   = PixelUtils.interpolate( ave, red, gamma );		
			green = PixelUtils.interpolate( ave, green, gamma );
			blue  = PixelUtils.interpolate( ave, blue, gamma );
			
			rgbBuf[i] = ( new Color( red, green, blue, alpha ) ).getRGB();
		}
		//変更された値を出力画像に書き込む
		outputImg.setRGB( 0, 0, w, h, rgbBuf, 0, w );
	}

	public static void blur( BufferedImage inputImg, BufferedImage outputImg, float radius )
	{
		GaussianFilter filter = new GaussianFilter();	//フィルタを生成
		filter.setRadius( radius );				//半径を設定
		filter.filter( inputImg, outputImg );			//フィルタを適用
	}

	public static void sharpen(BufferedImage inputImg, BufferedImage outputImg, float strength)
	{
		// Kernel weights sum to 1 (1 + 4s - 4s), so flat regions keep their brightness while
		// differences from the four neighbours are amplified; strength 1 gives a centre of 5 and
		// sides of -1, and 0 leaves the image unchanged.
		float[] kernel = new float[]{
				0, -strength, 0,
				-strength, (1 + 4 * strength), -strength,
				0, -strength, 0
		};
		ConvolveFilter filter = new ConvolveFilter( kernel );
		filter.filter( inputImg, outputImg );
	}

	public static void edgeDetect( BufferedImage inputImg, BufferedImage outputImg )
	{
		EdgeFilter filter = new EdgeFilter();	//フィルタを生成
		filter.filter( inputImg, outputImg );			//フィルタを適用
	}

	public static void randomDither( BufferedImage inputImg, BufferedImage outputImg )
	{
		// Turns each pixel black or white by adding uniform noise from -127 to about 128 to its
		// channel mean and testing against 127, so gray 200 with noise -100 becomes 100 and goes
		// black; the fixed seed gives the same dots on every run.
		int w = inputImg.getWidth(), h = inputImg.getHeight();
		int[] rgbBuf =  new int[w*h];
		Random rand = new Random( 19580427L );
		inputImg.getRGB( 0, 0, w, h, rgbBuf, 0, w );
		for( int i=0; i<w*h; i++ )
		{
			int out = 0;
			Color col = new Color( rgbBuf[i] );
			int alpha = col.getAlpha();
			//色計算
			int Co = ( col.getRed() + col.getGreen() + col.getBlue() )/3 + (int)(rand.nextFloat() * 255 - 127);
			if( Co > 127 ) out = 255;
			rgbBuf[i] = ( new Color( out, out, out, alpha ) ).getRGB();
		}
		//変更された値を出力画像に書き込む
		outputImg.setRGB( 0, 0, w, h, rgbBuf, 0, w );
	}
	
	public static void orderedDither( BufferedImage inputImg, BufferedImage outputImg )
	{
		// Each entry k/16 covers k from 0 to 15 once, so over any 4x4 block a gray level turns on
		// a share of pixels roughly matching its brightness; the pattern repeats every four pixels
		// in both directions.
		float[][] dotValue ={
			{ 15.0f/16,  7.0f/16, 13.0f/16,  5.0f/16 },
			{  3.0f/16, 11.0f/16,  1.0f/16,  9.0f/16 },
			{ 12.0f/16,  4.0f/16, 14.0f/16,  6.0f/16 },
			{  0.0f/16,  8.0f/16,  2.0f/16, 10.0f/16 }
		};
		int w = inputImg.getWidth(), h = inputImg.getHeight();
		int[] rgbBuf =  new int[w*h];
		inputImg.getRGB( 0, 0, w, h, rgbBuf, 0, w );
		for(int y=0;y<h;y++){
			for(int x=0;x<w;x++){
				int offset = y*w+x;				//座標位置
				int out = 0;
				Color col = new Color( rgbBuf[offset] );
				int alpha = col.getAlpha();
				//色計算
				int Co = ( col.getRed() + col.getGreen() + col.getBlue() )/3 + (int)(dotValue[x%4][y%4] * 255 - 127);
				if( Co > 127 ) out = 255;
				rgbBuf[offset] = ( new Color( out, out, out, alpha ) ).getRGB();
			}
		}
		//変更された値を出力画像に書き込む
		outputImg.setRGB( 0, 0, w, h, rgbBuf, 0, w );
	}

	public static void applyFun( BufferedImage inputImg, BufferedImage outputImg, float amount ) {
		// A new filter per call, so the amount never carries over between -fun flags.
		FunDistortFilter filter = new FunDistortFilter(); //フィルタを生成
		filter.setAmount( amount );                  //変形量を設定
		filter.filter( inputImg, outputImg );      //フィルタを適用
	}

	/*
	 * これより生成系
	 */

	public static void mosaic( BufferedImage inputImg, BufferedImage outputImg, String folderName ) {
		// Splits the input into blocks of the first tile's size and replaces each with the tile
		// whose colours best fit, scaled per channel; all tiles are loaded and their energies
		// computed before any block is matched.
		int w1 = inputImg.getWidth(), h1 = inputImg.getHeight();

		//画像フォルダ文字の読み込み
		File folder = new File( folderName );
		// Only files are tiles; a missing or empty folder ends the program.
		File[] imageFiles = folder.listFiles( File::isFile );
		if( imageFiles == null || imageFiles.length == 0 ) {
			System.out.println( "no mosaic images in " + folderName );
			System.exit(1);
		}
		BufferedImage baseImage;
		int w2 = 0, h2 = 0;
		int numImages = imageFiles.length;
		int[][] imagesRgb2 = new int[numImages][];
		for( int fileIndex=0;fileIndex<imageFiles.length;fileIndex++){
			baseImage = null;
			//画像ファイルの読み込み
			try {
				baseImage = ImageIO.read( imageFiles[ fileIndex ] );
			} catch(IOException e) {
			}
			if( baseImage == null ) {
				System.out.println( "cannot read image: " + imageFiles[ fileIndex ] );
				System.exit(1);
			}
			// The first tile fixes w2 and h2; any later size mismatch ends the program, since
			// blocks are compared pixel by pixel.
			if( w2 == 0 ) {
				w2 = baseImage.getWidth(); h2 = baseImage.getHeight();
			}
			else if( baseImage.getWidth() != w2 || baseImage.getHeight() != h2 ) {
				System.out.println( "mosaic images must be of the same size." );
				System.exit(1);
			}
			imagesRgb2[fileIndex] = new int[w2*h2];
			baseImage.getRGB( 0, 0, w2, h2, imagesRgb2[fileIndex], 0, w2 );
		}
		System.out.println( ""+numImages+" mosaic images ("+w2+","+h2+") loaded." );

		//モザイク作成準備
		float imagesEnergyR[] = new float[ numImages ];
		float imagesEnergyG[] = new float[ numImages ];
		float imagesEnergyB[] = new float[ numImages ];
		for( int imageIndex=0; imageIndex<numImages; imageIndex++ ){
			// Starting from the smallest float, a channel that a tile lacks gives 0 and not 0/0 below.
			imagesEnergyB[imageIndex] = imagesEnergyG[imageIndex] = imagesEnergyR[imageIndex] = Float.MIN_VALUE;
			// Energy is the sum of squared channel values scaled to 0..1, so a white 8x8 tile has
			// 64 in each channel.
			for( int imageOffset=0;imageOffset<w2*h2;imageOffset++ ) {
				Color col2 = new Color( imagesRgb2[imageIndex][imageOffset] );
				float Co2R = col2.getRed()/255.0f;
				float Co2G = col2.getGreen()/255.0f;
				float Co2B = col2.getBlue()/255.0f;
				
				imagesEnergyR[imageIndex] += Co2R*Co2R;
				imagesEnergyG[imageIndex] += Co2G*Co2G;
				imagesEnergyB[imageIndex] += Co2B*Co2B;
			}
		}
		int[] rgbBuf1 =  new int[w2*h2];	//入力画像のブロック
		Random rand = new Random( 19580427L );

		//ブロックごとに最も似ている画像を選んで置き換える
		for( int y=0; y<h1/h2*h2; y+=h2 ) {
			// The carriage return redraws the percentage in place on the same console line.
			System.out.print( "\rprocessing... " + y*100/h1 + "%" );
			for( int x=0; x<w1/w2*w2; x+=w2 ) {
				inputImg.getRGB( x, y, w2, h2, rgbBuf1, 0, w2 );
				int bestIndex = -1;
				float bestScore = 0;
				float scaleR = 1.0f, scaleG = 1.0f, scaleB = 1.0f;
				for( int imageIndex=0; imageIndex<numImages; imageIndex++ ) {
					float dotR = 0, dotG = 0, dotB = 0;
					for( int imageOffset=0;imageOffset<w2*h2;imageOffset++ ) {
						Color col2 = new Color( imagesRgb2[imageIndex][imageOffset] );
						Color col1 = new Color( rgbBuf1[imageOffset] );
						float Co2R = col2.getRed()/255.0f;
						float Co2G = col2.getGreen()/255.0f;
						float Co2B = col2.getBlue()/255.0f;
						float Co1R = col1.getRed()/255.0f;
						float Co1G = col1.getGreen()/255.0f;
						float Co1B = col1.getBlue()/255.0f;
						dotR += Co2R*Co1R;
						dotG += Co2G*Co1G;
						dotB += Co2B*Co1B;
					}
					//類似度に少し乱数を加える
					float score = ( dotR*dotR/imagesEnergyR[imageIndex] + dotG*dotG/imagesEnergyG[imageIndex] + dotB*dotB/imagesEnergyB[imageIndex] )
							* (1.0f + rand.nextFloat()*0.5f);
					// Score dot²/energy is how much of the block the tile explains per channel,
					// multiplied by a random factor in [1, 1.5) so near ties go either way;
					// bestIndex < 0 takes the first tile even when every score is 0.
					if( score > bestScore || bestIndex < 0 ) {
						bestScore = score;
						bestIndex = imageIndex;
						// dot/energy is the least-squares factor fitting the tile to the block: a
						// block equal to the tile at half brightness in red gives dotR = 0.5 *
						// energyR and scaleR = 0.5.
						scaleR = dotR/imagesEnergyR[imageIndex];
						scaleG = dotG/imagesEnergyG[imageIndex];
						scaleB = dotB/imagesEnergyB[imageIndex];
					}
				}
				for( int imageOffset=0;imageOffset<w2*h2;imageOffset++ ) {
					Color col2 = new Color( imagesRgb2[bestIndex][imageOffset] );
					int red   = PixelUtils.clamp( (int)( col2.getRed() * scaleR ) );
					int green = PixelUtils.clamp( (int)( col2.getGreen() * scaleG ) );
					int blue  = PixelUtils.clamp( (int)( col2.getBlue() * scaleB ) );
					// Color without alpha is opaque, so mosaic output drops the input's
					// transparency.
					rgbBuf1[imageOffset] = ( new Color( red, green, blue ) ).getRGB();
				}
				outputImg.setRGB( x, y, w2, h2, rgbBuf1, 0, w2 );
			}
		}
		System.out.println( "\rcompleted.          " );
	}

	/**
	 * パラメータ修正の場所 focus
	 * @param inputImg
	 * @param outputImg
	 * @param mask
	 * @param level
	 */
	public static void depthBlur( BufferedImage inputImg, BufferedImage outputImg, BufferedImage mask, float level )
	{
		// Sizes come from the depth map, so outputImg and the blur buffers are filled over its
		// width and height; the red channel of each mask pixel (0..255) is its depth.
		int w = mask.getWidth(), h = mask.getHeight();
		int[] outRgb = new int[w*h];
		int[] maskRgb = new int[w*h];
		BufferedImage[] blurImages = new BufferedImage[ 0x100 ];				//深度ごとのぼかし画像
		for( int i=0; i<0x100; i++ )
			blurImages[i] = null;
		mask.getRGB( 0, 0, w, h, maskRgb, 0, w );
		for(int y=0;y<h;y++)
		{
			for(int x=0;x<w;x++)
			{
				int offset = y*w+x;				//座標位置
				Color col3 = new Color( maskRgb[offset] );
				int depth = col3.getRed();
				// Blurs lazily, once per distinct depth present, so at most 256 Gaussian passes
				// run.
				if( blurImages[depth] == null ){
					blurImages[depth] = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
					// Radius grows with distance from the focus level: with level 0.5, depth 255
					// gets 0.5*15+1 = 8.5 and depth 128 about 1.03, so the focus plane stays
					// nearly sharp.
					blur( inputImg, blurImages[depth], Math.abs(depth/255.0f-level)*15.0f+1.0f );
				}
			}
		}
		for(int y=0;y<h;y++)
		{
			for(int x=0;x<w;x++)
			{
				int offset = y*w+x;				//座標位置
				Color col3 = new Color( maskRgb[offset] );
				int depth = col3.getRed();
				// Each output pixel comes from the blurred copy made for its own depth.
				outRgb[offset] = blurImages[depth].getRGB(x,y);
			}
		}
		//変更された値を出力画像に書き込む
		outputImg.setRGB( 0, 0, w, h, outRgb, 0, w );
	}
}
