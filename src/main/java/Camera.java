final class Camera {
    static final int unitScale = 1;
}
