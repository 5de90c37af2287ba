package com.Jalteria.djopus.bella.ciao.terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be fetched.
 */
final class Audioplayer_1603885347_e375018bd8$19 implements Runnable {
   final Audioplayer_1603885347_e375018bd8 owner;

   Audioplayer_1603885347_e375018bd8$19(Audioplayer_1603885347_e375018bd8 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
