package ir.brabetix.madyar.Base;

/**
 * Base of a view that can communicate with APIs
 */
public interface APIView {
    void logout();

    /**
     * Reports whether the view has already been destroyed.
     */
    boolean hasDestroyed();
}
