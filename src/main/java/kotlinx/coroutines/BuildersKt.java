/*
 * Static entry points for the coroutine builders. launch starts a block in a scope and returns its
 * Job. withContext runs a block in another context for a suspended caller.
 */
package kotlinx.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class BuildersKt {
   /**
    * Each method passes its arguments unchanged to the method of the same name on
    * BuildersKt__Builders_commonKt and returns its result.
    */
   public static final Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
         Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
      return BuildersKt__Builders_commonKt.launch(scope, context, start, block);
   }

   public static Job b(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
      return BuildersKt__Builders_commonKt.b(scope, context, start, block, mask, marker);
   }

   /**
    * The caller's Continuation comes last, following the Kotlin suspend-function convention. That
    * is why the return type is Object rather than T.
    */
   public static final <T> Object withContext(CoroutineContext context,
         Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block,
         Continuation<? super T> continuation) {
      return BuildersKt__Builders_commonKt.withContext(context, block, continuation);
   }
}
