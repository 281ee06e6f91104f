// Tween 두 개와 정수 값 세 개를 묶는 구조체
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
