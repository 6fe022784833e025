package unnamed;

/**
 * Plain holder for one array type: innermost element kind, element class or pool kind, and the
 * number of dimensions.
 */
public final class TypeSpec {
    public byte kind;
    public byte elementType;
    /**
     * Number of dimensions; a byte, so at most 127.
     */
    public byte dims;
}
