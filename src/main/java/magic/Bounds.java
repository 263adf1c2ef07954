package magic;

/**
 * Bounds represents a rectangular area
 */
class Bounds {
    /**
     * Plain edges; nothing here keeps left within right or top within bottom.
     */
    protected int left, top, right, bottom;
}
