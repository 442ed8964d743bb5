package kotlinx.coroutines;

public final class c_2 {
   /**
    * Each method passes its arguments unchanged to the method of the same name on d_2 and returns
    * its result.
    */
   public static final a1 a(z scope, g.p.g_2 context, c0 start,
         g.s.b.p<? super z, ? super g.p.d_2<? super g.m>, ? extends Object> block) {
      return d_2.a(scope, context, start, block);
   }

   public static a1 b(z scope, g.p.g_2 context, c0 start, g.s.b.p block, int mask, Object marker) {
      return d_2.b(scope, context, start, block, mask, marker);
   }

   public static final <T> Object c(g.p.g_2 context,
         g.s.b.p<? super z, ? super g.p.d_2<? super T>, ? extends Object> block,
         g.p.d_2<? super T> continuation) {
      return d_2.c(context, block, continuation);
   }
}
