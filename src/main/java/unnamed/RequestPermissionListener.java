package unnamed;

/**
 * The answers of the usage-access request.
 */
public interface RequestPermissionListener {
    /** ok */
    void onOk();

    /** cancel */
    void onCancel();

    /** done, after either */
    void onDone();
}
