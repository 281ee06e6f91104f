// Holds two tweens and three int values
final class SlotPair {
   Tween xTween;
   Tween yTween;
   int startX;
   int startY;
   int stepCount;

   /**
    * Both tweens are created here, and the three ints start at zero.
    */
   SlotPair() {
      this.xTween = new Tween();
      this.yTween = new Tween();
   }
}
