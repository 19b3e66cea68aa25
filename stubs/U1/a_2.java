// Stand-in for ML Kit's TextRecognizerOptions: which script the recognizer reads (Latin only here).
package U1;

public class a_2 {
  public static final a_2 c = new a_2("latin", "eng");

  private final String name;
  public final String language;

  private a_2(String name, String language) {
    this.name = name;
    this.language = language;
  }

  /** The name that the recognizer's logger goes by. */
  public String b() { return name; }
}
