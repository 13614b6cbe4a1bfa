/*
 * Plays one sound through an MMAPI Player, built from soundData when that is set and otherwise
 * from the resource path, with MIME type "audio/" plus the FORMATS entry at formatIndex. play
 * creates or re-prefetches the player and starts it. After each failed start it closes the player
 * and waits two seconds, for at most three attempts. onReset and update both stop, deallocate,
 * close and clear the player, so the next play builds a new one.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Updatable implements PlayerListener {
   private static final String[] FORMATS = new String[]{"midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"};
   private int formatIndex;
   private byte[] soundData;
   private String resourcePath;
   /**
    * Level handed to VolumeControl, whose scale runs from 0 to 100.
    */
   private int volume = 50;
   /**
    * Applied only when a new player is created, so changing it does not affect an existing player.
    */
   private int loopCount;
   private Player player;

   public SoundPlayer(int formatIndex, String resourcePath) {
      this.formatIndex = formatIndex;
      this.resourcePath = resourcePath;
      Updatable.register(this);
   }

   public final void playerUpdate(Player source, String event, Object eventData) {
   }

   public final void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
   }

   public final void play() {
      int attempts = 0;
      boolean failed;
      // retry starting playback up to three times, pausing between attempts
      do {
         this.createPlayer();
         // A null player means creation or prefetch failed, and play then gives up without
         // retrying.
         if (this.player == null) {
            return;
         }

         failed = false;

         try {
            this.player.start();
         } catch (Exception e) {
            failed = true;
         }

         if (failed) {
            ++attempts;
            // Clearing the player makes the next attempt build it anew from the data instead of
            // reusing the one that failed.
            this.onReset();
            AppUtil.sleep(2000);
         }
      } while(failed && attempts < 3);

      if (failed) {
         return;
      }
   }

   private void createPlayer() {
      if (this.player != null) {
         try {
            // An existing player is only prefetched again and given the current volume; if that
            // fails, the reference is cleared and play returns.
            this.player.prefetch();
            this.applyVolume();
         } catch (Exception e) {
            this.player = null;
         }
      } else {
         InputStream stream;
         if (this.soundData != null) {
            stream = new ByteArrayInputStream(this.soundData, 0, this.soundData.length);
         } else {
            stream = this.getClass().getResourceAsStream(this.resourcePath);
         }

         try {
            try {
               // For example, formatIndex 1 gives "audio/x-wav"; an index outside 0 to 5 throws
               // inside this try and is caught below.
               this.player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(FORMATS[this.formatIndex]).toString());
               this.player.realize();
               this.player.prefetch();
               this.player.setLoopCount(this.loopCount);
               this.applyVolume();
            } catch (Exception e) {
               // Any failure from creation through applying the volume closes a partly built
               // player and clears it.
               if (this.player != null) {
                  try {
                     this.player.close();
                  } catch (Exception closeError) {
                  }

                  this.player = null;
               }
            }
         } finally {
            // Runs whether the player was built or abandoned; a null stream from a missing
            // resource only throws here, and the catch swallows it.
            try {
               stream.close();
            } catch (Exception closeError) {
            }

         }

      }
   }

   public final void onReset() {
      if (this.player == null) {
         return;
      } else {
         try {
            this.player.stop();
         } catch (Exception e) {
         }

         try {
            this.player.deallocate();
         } catch (Exception e) {
         }

         try {
            this.player.close();
         } catch (Exception e) {
         }

         this.player = null;
      }
   }

   /**
    * Performs the same teardown as onReset, so each update call stops any playing sound.
    */
   public final void update() {
      if (this.player == null) {
         return;
      } else {
         try {
            this.player.stop();
         } catch (Exception e) {
         }

         try {
            this.player.deallocate();
         } catch (Exception e) {
         }

         try {
            this.player.close();
         } catch (Exception e) {
         }

         this.player = null;
      }
   }

   private void applyVolume() {
      VolumeControl control;
      // getControl returns null when the player has no volume control, and the level is then left
      // unchanged.
      if ((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
         control.setLevel(this.volume);
      }

   }
}
