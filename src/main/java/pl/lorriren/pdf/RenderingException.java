package pl.lorriren.pdf;

/**
 * Thrown when a {@link Tile} cannot be rendered.
 */
public class RenderingException extends Exception {
	private static final long serialVersionUID = 1L;

	public RenderingException(String message) {
		super(message);
	}
}
