package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * Fills the owner's info fields for an item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1603885347_e375018bd8$17 implements TrackInfoCallback {
   final Audioplayer_1603885347_e375018bd8 owner;
   final AudioItem val$item;

   Audioplayer_1603885347_e375018bd8$17(Audioplayer_1603885347_e375018bd8 owner, AudioItem item) {
      this.owner = owner;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audioplayer_1603885347_e375018bd8.access$5300(this.owner);
      this.owner.infoTitle = this.val$item.title;
      // With no track info, artist, album and year become empty strings, while title and location
      // still come from the item.
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoYear = info.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoComment = "";
      this.owner.infoLocation = this.val$item.location;
      Audioplayer_1603885347_e375018bd8.access$5100(this.owner);
      // The flag is set before dialog 2 is shown.
      this.owner.trackInfoShown = true;
      Audioplayer_1603885347_e375018bd8.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}
