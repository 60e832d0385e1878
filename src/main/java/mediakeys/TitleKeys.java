package mediakeys;

/**
 * Keys of castMedia's TitleKeys section: each value is its constant's name, SECTION the class's.
 */
public final class TitleKeys {
  public static final String SECTION = "TitleKeys";
  public static final String FIELD = "FIELD";
}
