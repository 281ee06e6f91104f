final class Cursor {
   int column;   // current column index
   int row;      // current row index
   Tween tween;  // tween that moves the cursor

   /**
    * The no-arg Tween leaves every field zero, including lastTime.
    */
   Cursor() {
      tween = new Tween();
   }
}
