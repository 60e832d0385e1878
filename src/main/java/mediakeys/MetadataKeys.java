package mediakeys;

/**
 * Keys of castMedia's MetadataKeys section: each value is its constant's name, SECTION the class's.
 */
public final class MetadataKeys {
  public static final String SECTION = "MetadataKeys";
  public static final String FIELD_ONE = "FIELD_ONE";
  public static final String FIELD_TWO = "FIELD_TWO";
}
