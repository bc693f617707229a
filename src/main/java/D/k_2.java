package D;

/**
 * A width and height; the third argument tells what kind of holder it is (5, a size).
 */
public final class k_2 {
    public final int b;
    public final int c;
    public final int kind;

    public k_2(int width, int height, int kind) {
        this.b = width;
        this.c = height;
        this.kind = kind;
    }
}
