package magic;

/**
 * Bounds represents a rectangular area
 */
class Bounds {
    /**
     * The top-left corner and the size; nothing here keeps them positive.
     */
    protected int left, top, width, height;
}
