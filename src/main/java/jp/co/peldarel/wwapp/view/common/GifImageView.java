/*
 * Plays an animated GIF from a file path or a raw resource by choosing a frame from the elapsed
 * time and redrawing continuously. setGif stores the source and the target size, then startLoading
 * clears the old image and decodes on a background thread. A generation counter lets only the
 * newest load publish its decoder or bitmap and clear the loading flag. If GIF decoding fails or
 * yields a zero size, the same source is decoded again as a still bitmap. onDraw shows a text
 * placeholder while loading, then either the still bitmap or frame elapsed/interval of the
 * decoder, scaled to the target size.
 */
package jp.co.peldarel.wwapp.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

public class GifImageView extends View {

	public interface GifListener {
	}

	/**
	 * Wall-clock time of the first draw that reaches the frame step, in milliseconds; zero means
	 * not yet set.
	 */
	private long startTime;
	/**
	 * Written by the loader thread and read by onDraw on the UI thread, hence volatile.
	 */
	private volatile boolean loading;
	/**
	 * Incremented under the view's lock by each startLoading; a loader thread publishes results
	 * only while its captured value still matches.
	 */
	private int loadGeneration;

	private int rawResId;
	private String filePath;
	/**
	 * Size every drawn bitmap is scaled to; zero in either dimension is replaced by the decoded
	 * image size when loading ends.
	 */
	private int targetWidth;
	private int targetHeight;
	/**
	 * Milliseconds per frame; it starts at 1000, and setInterval accepts only 20 to 10000.
	 */
	private int interval;
	/**
	 * Size of the decoded image, written by the loader thread.
	 */
	private int width;
	private int height;
	private volatile GifDecoder decoder;
	private volatile Bitmap bitmap;
	private GifListener listener;

	public GifImageView(Context context) {
		super(context);
		loading = false;
		interval = 1000;
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loading = false;
		interval = 1000;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int elapsed;

		Bitmap tmp;

		// invalidate schedules another draw, so the placeholder keeps repainting until the loader
		// clears the flag.
		if (loading == true) {
			Paint p = new Paint();
			p.setColor(Color.rgb(180,150,150));
			canvas.drawText("Loading ...", 20, 30, p);
			invalidate();
			return;
		}

		if (bitmap != null) {
			// The scaled copy replaces the field and is drawn at the origin; no invalidate follows
			// because a still image does not animate.
			bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
			canvas.drawBitmap(bitmap, 0, 0, null);
			return;
		}

		long now = System.currentTimeMillis();
		if (startTime == 0) {
			startTime = now;
		}

		elapsed = (int) (now - startTime);

		if (decoder == null) return;

		// Example: interval 1000 and elapsed 3500 give frame 3, which getFrame wraps to frame 0
		// for a three-frame GIF. Each frame gets the same interval regardless of its own delay.
		int frameNo = elapsed / interval;

		Bitmap bitmap = decoder.getFrame(frameNo);
		if (bitmap != null) {
			tmp = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
			canvas.drawBitmap(tmp, 0, 0, null);
		}

		// Requesting the next draw right away keeps the animation running for as long as a decoder
		// is set.
		invalidate();
	}

	private synchronized void startLoading() {
		// Clearing both results first makes onDraw show only the placeholder until the new load
		// publishes.
		reset();
		loading = true;
		final int generation = ++loadGeneration;
		Thread thr = new Thread() {
			@Override
			public final void run() {
				GifDecoder decoder;
				try {
					decoder = new GifDecoder();
					decoder.read(getInputStream());
					width = decoder.width;
					height = decoder.height;
					// width and height were copied before this check; on failure the catch below
					// overwrites them with the still image's size.
					if (decoder.width == 0 || decoder.height == 0) { // gifでないファイル読み込んだか
						throw new Exception();
					}
					// A newer startLoading may have run meanwhile; publishing under the lock with
					// a matching generation keeps a slow old thread from overwriting newer
					// results.
					synchronized (GifImageView.this) {
						if (generation == loadGeneration) {
							GifImageView.this.decoder = decoder;
						}
					}
				} catch(Throwable e) {
					try {
						// もし間違っても画像がわかるように
						InputStream in = getInputStream();
						// decodeStream returns null for data it cannot decode; getWidth then
						// throws, and the inner catch leaves neither decoder nor bitmap set.
						Bitmap img = BitmapFactory.decodeStream(in);
						if (in != null) {
							in.close();
						}
						width = img.getWidth();
						height = img.getHeight();
						synchronized (GifImageView.this) {
							if (generation == loadGeneration) {
								bitmap = img;
							}
						}
					} catch (Exception e2) {
					}
				} finally {
					// postInvalidate is the form usable from this non-UI thread.
					postInvalidate();
					synchronized (GifImageView.this) {
						if (generation == loadGeneration) {
							// The path-only setter gives no size, so the image's own is drawn.
							if (targetWidth == 0 || targetHeight == 0) {
								targetWidth = width;
								targetHeight = height;
							}
							// Only the newest load clears the flag, so an older thread that
							// finishes late cannot end a newer load's placeholder.
							loading = false;
						}
					}
				}
			}
		};
		thr.start();
	}

	private void reset() {
		decoder = null;
		bitmap = null;
	}

	public void setGif(int resId, int width, int height) {
		// Clearing filePath makes getInputStream fall through to the resource.
		rawResId = resId;
		filePath = null;
		targetWidth = width;
		targetHeight = height;
		startLoading();
	}

	public void setGif(String path) {
		// rawResId and the target size from any earlier call are kept; getInputStream prefers this
		// path and falls back to that resource if the file cannot be opened.
		filePath = path;
		startLoading();
	}

	public void setInterval(int value) {
		// Out-of-range values are ignored and the current interval stays.
		if (value < 20 || value > 10000) {
			return;
		}
		this.interval = value;
	}

	public void setListener(GifListener listener) {
		this.listener = listener;
	}

	/**
	 * Tries the file first, then the resource when rawResId is positive; a null result makes
	 * GifDecoder.read report STATUS_OPEN_ERROR.
	 */
	private InputStream getInputStream() {
		if (filePath != null) {
			try {
				return new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
			}
		}
		if (rawResId > 0) {
			return getContext().getResources().openRawResource(rawResId);
		}
		return null;
	}

	/**
	 * Decodes a whole GIF at once into one full-canvas bitmap per image block, kept in memory;
	 * read must run before getFrame returns anything.
	 */
	public static final class GifDecoder {

		protected InputStream input;
		/**
		 * One of the STATUS_ constants; every reader checks it through hasError, so once a failure
		 * is recorded the parse loops stop.
		 */
		protected int status;

		protected int width;
		protected int height;

		protected boolean hasGlobalTable;
		protected int[] globalColorTable;
		protected int[] localColorTable;
		protected int[] activeColorTable;
		protected int bgIndex;
		protected int bgColor;
		protected int prevBgColor;
		protected int globalTableSize;
		protected boolean hasLocalTable;
		protected boolean interlaced;
		protected int localTableSize;
		/**
		 * Position and size of the image block being decoded, inside the logical screen.
		 */
		protected int frameX;
		protected int frameY;
		protected int frameW;
		protected int frameH;
		/**
		 * Rectangle of the previous frame, cleared to background when that frame's disposal was 2.
		 */
		protected int lastX;
		protected int lastY;
		protected int lastW;
		protected int lastH;

		protected Bitmap frameBitmap;
		protected Bitmap prevBitmap;

		protected int frameCount;
		protected Vector<Frame> frames;

		protected int loopCount = 1;
		/**
		 * Holds one data sub-block; its one-byte length field limits a sub-block to 255 bytes.
		 */
		protected byte[] block = new byte[256];
		protected int blockSize = 0;
		/**
		 * disposal belongs to the frame being read; lastDisposal belongs to the one before it and
		 * decides how the new canvas starts.
		 */
		protected int disposal = 0;
		protected int lastDisposal = 0;
		protected boolean hasTransparency = false;
		protected int delay = 0;
		protected int transparentIndex;

		protected byte[] pixels;
		/**
		 * LZW string table: for each code, the code of its prefix string and its last byte. 4096
		 * entries cover every 12-bit code.
		 */
		protected short[] prefix;
		protected byte[] suffix;
		protected byte[] pixelStack;

		private boolean hasError() {
			return status != STATUS_OK;
		}

		/**
		 * InputStream.read gives -1 at end of stream without setting an error; an exception gives
		 * 0 and a format error.
		 */
		private int readByte() {
			int result;
			try {
				result = input.read();
			} catch (Exception e) {
				result = 0;
				status = STATUS_FORMAT_ERROR;
			}
			return result;
		}

		/**
		 * Reads ncolors RGB triples in one call, and a short read leaves a format error and a null
		 * table. The table is always 256 long, so any byte index stays in range; for example r
		 * 255, g 0, b 0 packs to 0xFFFF0000, opaque red.
		 */
		private int[] readColorTable(int ncolors) {
			int nbytes = 3 * ncolors;
			int[] tab = null;
			byte[] c = new byte[nbytes];
			int n = 0;
			try {
				n = input.read(c);
			} catch (Exception e) {
			}
			if (n < nbytes) {
				status = STATUS_FORMAT_ERROR;
			} else {
				tab = new int[256]; // max size to avoid bounds checks
				int i = 0;
				int j = 0;
				while (i < ncolors) {
					int r = c[j++] & 0xff;
					int g = c[j++] & 0xff;
					int b = c[j++] & 0xff;
					tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
				}
			}
			return tab;
		}
		
		/**
		 * The first byte is the sub-block length; the loop repeats partial reads until that many
		 * bytes arrive or the stream ends. A length of zero is the terminator, which leaves
		 * blockSize 0 for the callers' loops.
		 */
		private int readBlock() {
			blockSize = readByte();
			int n = 0;
			if (blockSize > 0) {
				try {
					int count = 0;
					while (n < blockSize) {
						count = input.read(block, n, blockSize - n);
						if (count == -1) {
							break;
						}
						n += count;
					}
				} catch (Exception e) {
				}
				if (n < blockSize) {
					status = STATUS_FORMAT_ERROR;
				}
			}
			return n;
		}

		private void readContents() {
			boolean done = false;
			// At end of stream readByte yields -1, which reaches the default case, so a file
			// without a terminator ends with a format error.
			while (!done && !hasError()) {
				int code = readByte();
				switch (code) {
					case 0x2C: // image separator
						readBitmap();
						break;
					case 0x21: // extension
						code = readByte();
						switch (code) {
							case 0xf9: // graphics control extension
								readGraphicControlExt();
								break;
							case 0xff: // application extension
								readBlock();
								// The application identifier is the first 11 bytes of the block
								// just read.
								String app = "";
								for (int i = 0; i < 11; i++) {
									app += (char) block[i];
								}
								if (app.equals("NETSCAPE2.0")) {
									readNetscapeExt();
								} else {
									skipBlock(); // don't care
								}
								break;
							default: // uninteresting extension
								skipBlock();
						}
						break;
					case 0x3b: // terminator
						done = true;
						break;
					default:
						status = STATUS_FORMAT_ERROR;
				}
			}
		}

		/**
		 * Reads Logical Screen Descriptor
		 */
		private void readHeader() {
			// The six bytes are the signature and version; only the "GIF" prefix is checked.
			String id = "";
			for (int i = 0; i < 6; i++) {
				id += (char) readByte();
			}
			if (!id.startsWith("GIF")) {
				status = STATUS_FORMAT_ERROR;
				return;
			}
			width = readShort();
			height = readShort();
			int packed = readByte();
			hasGlobalTable = (packed & 0x80) != 0; // 1 : global color table flag
			// The table size is two raised to the low three bits plus one, so 0 gives 2 entries
			// and 7 gives 256.
			globalTableSize = 2 << (packed & 7);
			bgIndex = readByte();
			readByte(); // pixel aspect ratio
			if (hasGlobalTable && !hasError()) {
				globalColorTable = readColorTable(globalTableSize);
				bgColor = globalColorTable[bgIndex];
			}
		}

		/**
		 * Sub-block id 1 carries the loop count as two little-endian bytes; sub-blocks are read
		 * until the zero-length terminator.
		 */
		private void readNetscapeExt() {
			do {
				readBlock();
				if (block[0] == 1) {
					int b1 = block[1] & 0xff;
					int b2 = block[2] & 0xff;
					loopCount = (b2 << 8) | b1;
				}
			} while ((blockSize > 0) && !hasError());
		}

		/**
		 * Example: bytes 0x40 then 0x01 give 0x0140, that is 320.
		 */
		private int readShort() {
			// read 16-bit value, LSB first
			return readByte() | (readByte() << 8);
		}

		/**
		 * Consumes sub-blocks up to and including the zero-length terminator.
		 */
		private void skipBlock() {
			do {
				readBlock();
			} while ((blockSize > 0) && !hasError());
		}

		private void readBitmap() {

			frameX = readShort(); // (sub)image position & size
			frameY = readShort();
			frameW = readShort();
			frameH = readShort();

			int packed = readByte();
			hasLocalTable = (packed & 0x80) != 0; // 1 - local color table flag
			interlaced = (packed & 0x40) != 0; // 2 - interlace flag
			localTableSize = 2 << (packed & 7); // 6-8 - local color table size

			if (hasLocalTable) {
				// local color table
				localColorTable = readColorTable(localTableSize);
				activeColorTable = localColorTable;
			} else {
				// Without a local table the background becomes fully transparent when its index is
				// the frame's transparent index.
				activeColorTable = globalColorTable;
				if (bgIndex == transparentIndex) {
					bgColor = 0;
				}
			}
			int save = 0;
			// The transparent entry is set to 0 only while this frame is drawn, and put back after
			// the frame is stored.
			if (hasTransparency) {
				save = activeColorTable[transparentIndex];
				activeColorTable[transparentIndex] = 0; // set transparent color if specified
			}

			if (activeColorTable == null) {
				status = STATUS_FORMAT_ERROR; // no color table defined
			}

			if (hasError()) {
				return;
			}

			int npix = frameW * frameH;
			// The pixel buffer only grows, so later frames reuse it.
			if ((pixels == null) || (pixels.length < npix)) {
				pixels = new byte[npix]; // allocate new pixel array
			}
			if (prefix == null) {
				prefix = new short[4096];
			}
			if (suffix == null) {
				suffix = new byte[4096];
			}
			if (pixelStack == null) {
				pixelStack = new byte[4097];
			}



			//  Initialize GIF data stream decoder.

			int data_size = readByte();
			int clear = 1 << data_size;
			int end_of_information = clear + 1;
			int available = clear + 2;
			int old_code = -1;
			int code_size = data_size + 1;
			int code_mask = (1 << code_size) - 1;
			// Each code below clear stands for the single pixel of that index.
			for (int code = 0; code < clear; code++) {
				prefix[code] = 0; // XXX ArrayIndexOutOfBoundsException
				suffix[code] = (byte) code;
			}

			//  Decode GIF pixel stream.

			int datum = 0;
			int bits = 0;
			int count = 0;
			int first = 0;
			int top = 0;
			int pi = 0;
			int bi = 0;
			// Pixels come off pixelStack; a new code is decoded only when the stack is empty.
			for (int i = 0; i < npix;) {
				if (top == 0) {
					// Codes are packed least significant bit first, so each new byte goes above
					// the bits already held in datum.
					if (bits < code_size) {
						//  Load bytes until there are enough bits for a code.
						if (count == 0) {
							// Read a new data block.
							count = readBlock();
							// When data runs out the loop stops, and the pixels not yet written
							// are zeroed below.
							if (count <= 0) {
								break;
							}
							bi = 0;
						}
						datum += (((int) block[bi]) & 0xff) << bits;
						bits += 8;
						bi++;
						count--;
						continue;
					}

					//  Get the next code.

					int code = datum & code_mask;
					datum >>= code_size;
					bits -= code_size;

					//  Interpret the code

					if ((code > available) || (code == end_of_information)) {
						break;
					}
					if (code == clear) {
						//  Reset decoder.
						code_size = data_size + 1;
						code_mask = (1 << code_size) - 1;
						available = clear + 2;
						old_code = -1;
						continue;
					}
					// The first code after a clear is always a single pixel and has no prefix to
					// join.
					if (old_code == -1) {
						pixelStack[top++] = suffix[code];
						old_code = code;
						first = code;
						continue;
					}
					int in_code = code;
					// A code equal to the next free slot is not in the table yet; its string is
					// the previous string plus that string's first pixel.
					if (code == available) {
						pixelStack[top++] = (byte) first;
						code = old_code;
					}
					// Walking the prefix chain pushes the pixels in reverse, so popping them
					// yields the right order.
					while (code > clear) {
						pixelStack[top++] = suffix[code];
						code = prefix[code];
					}
					first = ((int) suffix[code]) & 0xff;

					//  Add a new string to the string table,

					if (available >= 4096) {
						break;
					}
					pixelStack[top++] = (byte) first;
					prefix[available] = (short) old_code;
					suffix[available] = (byte) first;
					available++;
					// Example: at 9 bits with mask 511, available reaching 512 gives 512 & 511 ==
					// 0, so the width becomes 10 and the mask 1023.
					if (((available & code_mask) == 0)
					    && (available < 4096)) {
						code_size++;
						code_mask += available;
					}
					old_code = in_code;
				}

				//  Pop a pixel off the pixel stack.

				top--;
				pixels[pi++] = pixelStack[top];
				i++;
			}

			for (int i = pi; i < npix; i++) {
				pixels[i] = 0; // clear missing pixels
			}

			// Expect block terminator
			skipBlock();
			if (hasError()) {
				return;
			}
			frameCount++;

			// create new image to receive frame data
			frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			// Holds the full logical screen, not just this image block.
			int[] currentFrame = new int[width * height];

			// start from the previous frame only when a disposal method was given
			if (lastDisposal > 0) {
				// Disposal 3 goes back two frames: frameCount already counts this frame, so with
				// frameCount 4 index 1 is fetched, two before the newest. With two frames or
				// fewer, prevBitmap becomes null and the canvas starts blank.
				if (lastDisposal == 3) {
					if (frameCount - 2 > 0) {
						prevBitmap = getFrame(frameCount - 2 - 1);
					} else {
						prevBitmap = null;
					}
				}
				if (prevBitmap != null) {
					prevBitmap.getPixels(currentFrame, 0, width, 0, 0, width, height);
					if (lastDisposal == 2) { // fill last image rect area with background color
						int c = 0;
						// The cleared area is transparent when the current frame declares
						// transparency, and the previous background color otherwise.
						if (hasTransparency == false) {
							c = prevBgColor;
						}
						for (int i = 0; i < lastH; i++) {
							int n1 = (lastY + i) * width + lastX;
							int n2 = n1 + lastW;
							for (int k = n1; k < n2; k++) {
								currentFrame[k] = c;
							}
						}
					}
				}
			}

			//  Copy each source line to the appropriate place in the destination

			int pass = 1;
			int inc = 8;
			int iline = 0;
			for (int i = 0; i < frameH; i++) {
				int line = i;
				if (interlaced) {
					if (iline >= frameH) {
						pass++;
						switch (pass) {
							case 2 :
								iline = 4;
								break;
							case 3 :
								iline = 2;
								inc = 4;
								break;
							case 4 :
								iline = 1;
								inc = 2;
								break;
							default: // this shouldn't happen
								break;
						}
					}
					line = iline;
					iline += inc;
				}
				line += frameY;
				// Rows below the canvas are skipped, and the check below clips at the canvas's
				// right edge.
				if (line < height) {
					int k = line * width;
					int dx = k + frameX; // start of line in dest
					int dlim = dx + frameW; // end of dest line
					if ((k + width) < dlim) {
						// past dest edge
						dlim = k + width;
					}
					int sx = i * frameW; // start of line in source
					while (dx < dlim) {
						byte index = pixels[sx++];
						int c = activeColorTable[((int) index) & 0xff];
						// Zero appears only for the transparent entry, since opaque colors carry
						// 0xff alpha, so the pixel underneath shows through.
						if (c != 0) {
							currentFrame[dx] = c;
						}
						dx++;
					}
				}
			}

			// create (immutable bitmap) frame image
			frameBitmap = Bitmap.createBitmap(currentFrame, width, height, Bitmap.Config.ARGB_4444);
			frames.addElement(new Frame(frameBitmap, delay));

			if (hasTransparency) {
				activeColorTable[transparentIndex] = save;
			}

			// This frame's control settings become the previous ones; the per-frame fields go back
			// to defaults for an image block with no control extension.
			lastDisposal = disposal;
			lastX = frameX;
			lastY = frameY;
			lastW = frameW;
			lastH = frameH;
			prevBitmap = frameBitmap;
			prevBgColor = bgColor;
			disposal = 0;
			hasTransparency = false;
			delay = 0;
			localColorTable = null;
		}

		/**
		 * Reads Graphics Control Extension values
		 */
		private void readGraphicControlExt() {
			readByte(); // block size
			int packed = readByte(); // packed fields
			// Unspecified disposal 0 becomes 1, so the next frame still starts from this one.
			disposal = (packed & 0x1c) >> 2; // disposal method
			if (disposal == 0) {
				disposal = 1;
			}
			hasTransparency = (packed & 1) != 0; // transparency flag
			// The field counts hundredths of a second, so 5 becomes 50 ms.
			delay = readShort() * 10; // delay in milliseconds
			transparentIndex = readByte(); // transparent color index
			readByte(); // block terminator
		}

		/**
		 * Returns frame n, wrapping around the number of frames.
		 *
		 * @return frame bitmap
		 */
		public final Bitmap getFrame(int n) {
			// Wraps the index by the frame count, so with 3 frames n 7 gives frame 1; null when
			// nothing was decoded.
			Bitmap img = null;
			if (frameCount <= 0) {
				return null;
			}
			n = n % frameCount;
			img = ((Frame) frames.elementAt(n)).image;
			return img;
		}

		/**
		 * Reads GIF file from InputStream.
		 *
		 */
		public final int read(InputStream is) {
			// All results from any earlier read are dropped first; the stream is closed on every
			// path below and the final status is returned.
			status = STATUS_OK;
			frameCount = 0;
			frames = new Vector<Frame>();
			globalColorTable = null;
			localColorTable = null;
			if (is != null) {
				input = is;
				readHeader();
				if (!hasError()) {
					readContents();
					if (frameCount < 0) {
						status = STATUS_FORMAT_ERROR;
					}
				}
			} else {
				status = STATUS_OPEN_ERROR;
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			return status;
		}

		final static class Frame {
			public Bitmap image;
			public int delay;

			public Frame(Bitmap image, int delay) {
				this.image = image;
				this.delay = delay;
			}
		}

		final static int STATUS_OK = 0;
		final static int STATUS_FORMAT_ERROR = 1;
		final static int STATUS_OPEN_ERROR = 2;

	}


}
