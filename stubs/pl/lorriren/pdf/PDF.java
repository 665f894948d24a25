/*
 * STAND-IN for the native PDF renderer wrapper (a JNI library that cannot be had). It hands the
 * work on to Apache PDFBox on the JVM, so it runs on the build machine and under Robolectric,
 * not on a device. Only the members the app calls are here. Zoom is in thousandths (1000 = one
 * pixel per PDF point); the box, rotation, gray and omitImages arguments are ignored. PDFBox is
 * not thread-safe and the app renders from several threads, so every method is synchronized.
 */
package pl.lorriren.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import pl.lorriren.drm.JNIInputStream;

public class PDF {

	public static class Size {
		public int width, height;

		public Size() {
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final PDDocument document;
	private final PDFRenderer renderer;

	public PDF(File file, int box) {
		this(readAll(file));
	}

	public PDF(FileDescriptor fd, int box) {
		this(readAll(fd));
	}

	/**
	 * Reads the whole (DRM or XOR decoded) stream; a full chunk is the stream's reused buffer, so
	 * each chunk is copied out at once.
	 */
	public PDF(JNIInputStream is, int box) {
		this(readAll(is));
	}

	private PDF(byte[] data) {
		try {
			document = Loader.loadPDF(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		renderer = new PDFRenderer(document);
	}

	private static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(FileDescriptor fd) {
		try {
			return new FileInputStream(fd).readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(JNIInputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(is.available(), 0));
			byte[] chunk;
			while ((chunk = is.read(JNIInputStream.BUFFER_SIZE_ARRAY)).length > 0) {
				out.write(chunk, 0, chunk.length);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized int getPageCount() {
		return document.getNumberOfPages();
	}

	/**
	 * Fills size with the page size in points, as shown (rotation applied).
	 * @return 0, or -1 for a page that does not exist
	 */
	public synchronized int getPageSize(int page, Size size) {
		if (page < 0 || page >= document.getNumberOfPages()) return -1;
		PDPage p = document.getPage(page);
		PDRectangle box = p.getCropBox();
		boolean turned = p.getRotation() % 180 != 0;
		size.width = Math.round(turned ? box.getHeight() : box.getWidth());
		size.height = Math.round(turned ? box.getWidth() : box.getHeight());
		return 0;
	}

	/**
	 * Renders the size.width x size.height window at (left, top) of the page scaled by zoom/1000.
	 * @return the window's ARGB pixels row by row, or null on failure
	 */
	public synchronized int[] renderPage(int page, int zoom, int left, int top, int rotation, boolean gray, boolean omitImages, Size size) {
		BufferedImage img = render(page, zoom, left, top, size);
		return img == null ? null : img.getRGB(0, 0, size.width, size.height, null, 0, size.width);
	}

	/**
	 * Renders as renderPage and writes the window to path as PNG. The file appears whole (written
	 * aside, then renamed), as the app reads any file it finds there.
	 * @return 0 on success, -1 on failure
	 */
	public synchronized int renderPageAndSave(String path, int page, int zoom, int left, int top, int rotation, boolean gray, boolean omitImages, Size size) {
		BufferedImage img = render(page, zoom, left, top, size);
		File part = new File(path + ".part");
		try {
			return img != null && ImageIO.write(img, "png", part) && part.renameTo(new File(path)) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	private BufferedImage render(int page, int zoom, int left, int top, Size size) {
		if (page < 0 || page >= document.getNumberOfPages() || size.width <= 0 || size.height <= 0) return null;
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, size.width, size.height);
			g.translate(-left, -top);
			renderer.renderPageToGraphics(page, g, zoom / 1000f);
			return img;
		} catch (IOException e) {
			return null;
		} finally {
			g.dispose();
		}
	}
}
