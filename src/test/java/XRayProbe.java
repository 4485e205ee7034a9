/**
 * A version class for the transformer's tests: its hooks record what reaches them.
 */
public class XRayProbe {
   /**
    * Named XRay with no package, so the transformer learns from this class too; NOT_A_HOOK lacks
    * the shape and is skipped.
    */
   static final String PICK = "net/belrivex/loader/LoaderTest$Target.pick(Ljava/lang/String;J)J onPick";
   static final String RESET = "net/belrivex/loader/LoaderTest$Target.reset(Z)V onReset";
   static final String NOT_A_HOOK = "a plain constant";
   public static String seen = "";

   /**
    * The returned value comes first, then the arguments; multiplying by ten shows that the hook's
    * result is what gets returned.
    */
   public static long onPick(long value, String text, long number) {
      seen += value + text + number + ";";
      return value * 10;
   }

   public static void onReset(boolean early) {
      seen += "reset " + early + ";";
   }
}
