package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * Shows dialog 2 with only the item's title and location, leaving the other info fields empty.
 */
final class Audioplayer_1603885347_e375018bd8$18 implements Runnable {
   final Audioplayer_1603885347_e375018bd8 owner;
   final AudioItem val$item;

   Audioplayer_1603885347_e375018bd8$18(Audioplayer_1603885347_e375018bd8 owner, AudioItem item) {
      this.owner = owner;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before dialog 2 is shown in its place.
      this.owner.removeDialog(3);
      Audioplayer_1603885347_e375018bd8.access$5300(this.owner);
      Audioplayer_1603885347_e375018bd8.access$5500(this.owner);
      this.owner.infoTitle = this.val$item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoLocation = this.val$item.location;
      Audioplayer_1603885347_e375018bd8.access$5100(this.owner);
      this.owner.trackInfoShown = true;
      this.owner.showDialog(2);
   }
}
