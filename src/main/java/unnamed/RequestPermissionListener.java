package unnamed;

/**
 * The answers of the usage-access request.
 */
public interface RequestPermissionListener {
    /** ok */
    void a();

    /** cancel */
    void b();

    /** done, after either */
    void c();
}
