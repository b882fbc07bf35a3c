package mezz.jei.common.util;

/**
 * Stand-in for JEI's rectangle.
 */
public record ImmutableRect2i(int x, int y, int width, int height) {
    public boolean isEmpty() {
        return width == 0 || height == 0;
    }

    public boolean intersects(ImmutableRect2i rect) {
        if (isEmpty() || rect.isEmpty()) {
            return false;
        }
        return rect.x < x + width && rect.x + rect.width > x && rect.y < y + height && rect.y + rect.height > y;
    }
}
