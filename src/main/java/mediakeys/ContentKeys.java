package mediakeys;

/**
 * Keys of castMedia's ContentKeys section: each value is its constant's name, SECTION the class's.
 */
public final class ContentKeys {
  public static final String SECTION = "ContentKeys";
  public static final String FIELD_ONE = "FIELD_ONE";
  public static final String FIELD_TWO = "FIELD_TWO";
  public static final String FIELD_THREE = "FIELD_THREE";
  public static final String FIELD_FOUR = "FIELD_FOUR";
  public static final String FIELD_FIVE = "FIELD_FIVE";
}
