// Stand-in for gomobile's go.Seq (outside code: the Go runtime bridge of the Xray core). It only
// keeps the Android context the app hands to the Go side.
package go;

public abstract class Seq {
    private static volatile Object context;

    public static void setContext(Object androidContext) {
        context = androidContext;
    }

    static Object context() {
        return context;
    }
}
