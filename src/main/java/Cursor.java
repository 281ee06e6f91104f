final class Cursor {
   int column;   // 현재 열 인덱스
   int row;      // 현재 행 인덱스
   Tween tween;  // 커서 이동 Tween

   /**
    * The no-arg Tween leaves every field zero, including lastTime.
    */
   Cursor() {
      tween = new Tween();
   }
}
