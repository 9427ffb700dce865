/** The pixel buffer sprite modules are decoded into. */
final class RenderBuffer {
    static int[] pixels;
}
