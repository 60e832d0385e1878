package mediakeys;

/**
 * Keys of castMedia's PlaybackKeys section: each value is its constant's name, SECTION the class's.
 */
public final class PlaybackKeys {
  public static final String SECTION = "PlaybackKeys";
  public static final String FIELD_ONE = "FIELD_ONE";
  public static final String FIELD_TWO = "FIELD_TWO";
  public static final String NUMBER_ONE = "NUMBER_ONE";
  public static final String NUMBER_TWO = "NUMBER_TWO";
}
