package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * Forwards track task results for one item to the owner and keeps only some messages as the error
 * text.
 */
final class Audioplayer_1603885347_e375018bd8$16 implements TrackTask.Callback {
   final Audioplayer_1603885347_e375018bd8 owner;
   final AudioItem val$item;

   Audioplayer_1603885347_e375018bd8$16(Audioplayer_1603885347_e375018bd8 owner, AudioItem item) {
      this.owner = owner;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      Audioplayer_1603885347_e375018bd8.access$3300(this.owner, this.val$item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only codes -3 and -1 are kept as the owner's error message; other codes are ignored.
      if(code == -3 || code == -1) {
         this.owner.errorMessage = message;
      }
   }
}
