package unnamed;

/**
 * Base of the scan results: {@code type} tells which kind of result a bean is.
 */
public class JunkBean {
    public int type;
}
