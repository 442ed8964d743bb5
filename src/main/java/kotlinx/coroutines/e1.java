package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

public final class e1 {
   /**
    * Each method passes its arguments unchanged to the method of the same name on f1.
    */
   public static final l a(a1 parent) {
      return f1.a(parent);
   }

   public static l b(a1 parent, int mask, Object marker) {
      return f1.b(parent, mask, marker);
   }

   public static final void c(g.p.g_2 context, CancellationException cause) {
      f1.c(context, cause);
   }

   public static void d(g.p.g_2 context, CancellationException cause, int mask, Object marker) {
      f1.d(context, cause, mask, marker);
   }
}
