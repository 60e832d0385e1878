package mediakeys;

/**
 * Keys of castMedia's TrackKeys section: each value is its constant's name, SECTION the class's.
 */
public final class TrackKeys {
  public static final String SECTION = "TrackKeys";
  public static final String FIELD_ONE = "FIELD_ONE";
  public static final String FIELD_TWO = "FIELD_TWO";
}
