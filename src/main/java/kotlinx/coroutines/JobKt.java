package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public final class JobKt {
   /**
    * Each method passes its arguments unchanged to the method of the same name on JobKt__JobKt.
    */
   public static final CompletableJob Job(Job parent) {
      return JobKt__JobKt.Job(parent);
   }

   public static CompletableJob b(Job parent, int mask, Object marker) {
      return JobKt__JobKt.b(parent, mask, marker);
   }

   public static final void cancel(CoroutineContext context, CancellationException cause) {
      JobKt__JobKt.cancel(context, cause);
   }

   public static void d(CoroutineContext context, CancellationException cause, int mask, Object marker) {
      JobKt__JobKt.d(context, cause, mask, marker);
   }
}
