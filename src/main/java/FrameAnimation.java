/*
 * Plays and draws frame animations stored as flat short arrays, where each sequence begins with
 * origin, size, frame count and a loop flag, then six shorts per frame from index 7 (element
 * offset, duration, ARGB colour split into two halves), followed by element lists. Building or
 * copying an animation adds a reference in Assets to each of its sequences, and release removes
 * them again. advance moves the frame and time counters that paint and paintAt read. Tinted
 * drawing goes through one ImageTransformer shared by every instance, with a static record of the
 * last frame rendered so an unchanged frame is not redrawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
   private short[][] sequences;
   private short[] sequence;
   private int frameIndex;
   private int frameTime;
   private boolean resetTime;
   /**
    * -1 repeats forever, 1 plays once, and -2 lets short 5 of the current sequence decide (see
    * setFrameIndex).
    */
   private int repeatCount;
   /**
    * Decremented on each wrap while positive; 0 means finished, and -1 never reaches 0.
    */
   private int remainingRepeats;
   /**
    * Element 0 is the shared transformer; lastSequence and lastFrameIndex name the frame it
    * currently holds, whichever instance drew it.
    */
   private static Vector renderStates;
   private static short[] lastSequence;
   private static int lastFrameIndex;

   private FrameAnimation(short[][] sequences) {
      this.setSequences(sequences, -2);
   }

   public FrameAnimation(short[] sequence) {
      this(new short[][]{sequence});
   }

   public FrameAnimation(short[][] sequences, boolean repeatForever) {
      this.setSequences(sequences, repeatForever?-1:1);
   }

   public FrameAnimation(short[] sequence, boolean repeatForever) {
      this(new short[][]{sequence}, repeatForever);
   }

   public FrameAnimation() {
   }

   private void setSequences(short[][] sequences, int repeats) {
      this.sequences = sequences;
      int index = sequences.length;

      while(--index >= 0) {
         Assets.adjustReferences(sequences[index], 1);
      }

      this.setSequence(0, repeats, true);
   }

   /**
    * The target gets the same sequences and repeat mode but starts at sequence 0, frame 0, and
    * adds its own references, so both objects must be released.
    */
   public final void copyStateTo(FrameAnimation target) {
      target.setSequences(this.sequences, this.repeatCount);
   }

   public final int getFrameCount() {
      return this.sequence[4];
   }

   /**
    * Durations are read unsigned, so a stored short of -5536 counts as 60000; durations of 100 and
    * 60000 give 60100.
    */
   public final int getTotalDuration() {
      int total = 0;
      int offset = 8;
      int remaining = this.sequence[4];

      while(--remaining >= 0) {
         total += this.sequence[offset] & 65535;
         offset += 6;
      }

      return total;
   }

   public final short[] getSequence() {
      return this.sequence;
   }

   public final int getElementOffset() {
      return this.sequence[7 + this.frameIndex * 6] & 32767;
   }

   /**
    * Example: durations 100 and 100, frame 0 at time 0, elapsed 250: 150 left on frame 1, then 50
    * left on frame 0 after a wrap.
    */
   public final void advance(int elapsed) {
      int duration = this.sequence[8 + this.frameIndex * 6] & 65535;

      for(this.frameTime += elapsed; this.frameTime >= duration; duration = this.sequence[8 + this.frameIndex * 6] & 65535) {
         this.frameTime -= duration;
         if(this.resetTime) {
            // With resetTime set the leftover time is dropped, so each new frame starts at zero
            // instead of carrying the overshoot.
            this.frameTime = 0;
         }

         short count = this.sequence[4];
         ++this.frameIndex;
         if(this.frameIndex >= count) {
            if(this.remainingRepeats > 0) {
               --this.remainingRepeats;
            }

            this.frameIndex = 0;
            if(this.remainingRepeats == 0) {
               // Finishing parks on the last frame one tick before its end, so isFinished holds
               // and later calls step no further.
               this.frameIndex = count - 1;
               this.frameTime = duration - 1;
               return;
            }
         }
      }

   }

   /**
    * unusedA and unusedB are ignored; scale is used on both axes with no rotation.
    */
   public final void paint(Graphics g, int x, int y, int unusedA, int unusedB, int scale) {
      this.drawFrameState(g, null, 0, x, y, -8355712, 0, scale, scale);
   }

   private void drawFrameState(Graphics g, Image image, int anchor, int x, int y, int tint, int angle, int scaleX, int scaleY) {
      // A tint whose top byte is zero draws nothing.
      int alpha = tint & -16777216;
      if(alpha != 0) {
         short[] frame = this.sequence;
         short width = frame[2];
         short height = frame[3];
         int originX = frame[0];
         int originY = frame[1];
         // cached starts true when this exact frame array and index were the last ones rendered
         // into the transformer.
         boolean cached = frame == lastSequence && lastFrameIndex == this.frameIndex;
         Image frameImage = null;
         short flipFlags = 0;
         int offset = this.sequence[7 + this.frameIndex * 6] & 32767;
         // The first short at the element offset counts five-short records that drawing skips to
         // reach the element count.
         int skipped = frame[offset++] * 5;
         int elements = offset + skipped;
         // a frame made of one single image element is drawn from that image directly
         if(frame[elements] == 1 && frame[elements + 1] == 1) {
            originX -= frame[elements + 2];
            originY -= frame[elements + 3];
            short imageIndex = frame[elements + 4];
            frameImage = (Image)Assets.images.elementAt(imageIndex);
            flipFlags = frame[elements + 5];
         }

         ImageTransformer transformer;
         // The transformer is made once on first use and kept for every later draw.
         if(renderStates != null && 0 < renderStates.size()) {
            transformer = (ImageTransformer)renderStates.elementAt(0);
         } else {
            if(renderStates == null) {
               renderStates = new Vector();
            }

            transformer = new ImageTransformer();
            renderStates.addElement(transformer);
            DChocMIDlet.getInstance().resetTimer();
         }

         // A true result from resize or setImage means the transformer's content was replaced, so
         // the cache record is cleared.
         if(frameImage == null && transformer.resize(width, height, originX, originY, !cached) || frameImage != null && transformer.setImage(frameImage, originX, originY)) {
            lastSequence = null;
            lastFrameIndex = -1;
            cached = false;
         }

         // Each stage reuses earlier work only while cached holds: same frame, then same tint,
         // then same angle; once one differs, every later stage is redone.
         if(cached) {
            cached = transformer.getTint() == tint;
         } else {
            if(frameImage == null) {
               this.drawElements(transformer.getGraphics(), originX, originY, true);
            } else if(flipFlags != 0) {
               transformer.flip(flipFlags);
            }

            lastSequence = frame;
            lastFrameIndex = this.frameIndex;
         }

         if(cached) {
            cached = transformer.getAngle() == angle;
         } else {
            transformer.setTint(tint);
         }

         if(!cached) {
            transformer.rotate(angle);
         }

         // Scale is applied on every draw because it is not part of the cache check.
         transformer.setScale(scaleX, scaleY);
         transformer.draw(g, null, 0, x, y);
      }
   }

   public final void paintAt(Graphics g, int x, int y) {
      this.drawElements(g, x, y, false);
   }

   private void drawElements(Graphics g, int x, int y, boolean untinted) {
      if(!untinted) {
         short[] frame = this.sequence;
         int nextIndex;
         // Past the last frame the blend aims at frame 0, except once finished, when it stays on
         // the current frame and no fading back occurs.
         if((nextIndex = this.frameIndex + 1) == frame[4]) {
            nextIndex = 0;
            if(this.remainingRepeats == 0) {
               nextIndex = this.frameIndex;
            }
         }

         // The low half is masked so its sign bit does not spill into the high half.
         int color = ((frame[9 + this.frameIndex * 6] & 65535) << 16) | (frame[10 + this.frameIndex * 6] & 65535);
         int nextOffset = nextIndex * 6;
         int nextColor = ((frame[nextOffset + 9] & 65535) << 16) | (frame[nextOffset + 10] & 65535);
         int tint;
         if(color == nextColor) {
            tint = color;
         } else {
            // blend each ARGB channel toward the next frame's colour by the time spent in this frame
            int duration = frame[8 + this.frameIndex * 6] & 65535;
            // Example: alpha 255 fading to 0 over duration 100 at frameTime 25 gives (255*75 +
            // 0*25)/100 = 191.
            int remaining = duration - this.frameTime;
            tint = ((color >>> 24) * remaining + (nextColor >>> 24) * this.frameTime) / duration << 24
                  | ((color >> 16 & 255) * remaining + (nextColor >> 16 & 255) * this.frameTime) / duration << 16
                  | ((color >> 8 & 255) * remaining + (nextColor >> 8 & 255) * this.frameTime) / duration << 8
                  | ((color & 255) * remaining + (nextColor & 255) * this.frameTime) / duration;
         }

         // Only the same constant tint that paint passes draws straight onto g; any other tint is
         // rendered through drawFrameState at scale 1024.
         if(tint != -8355712) {
            this.drawFrameState(g, null, 0, x, y, tint, 0, 1024, 1024);
            return;
         }
      }

      // Element coordinates are relative to the frame's top-left corner, found by subtracting the
      // origin from the given point.
      short[] frame = this.sequence;
      int left = x - frame[0];
      int top = y - frame[1];
      int offset = frame[7 + this.frameIndex * 6] & 32767;
      int skipped = frame[offset++] * 5;
      int position = offset + skipped;
      int remaining = frame[position++];

      while(--remaining >= 0) {
         short type;
         // An image element holds x, y, image index and flip flags; every other type holds two
         // colour shorts first.
         if((type = frame[position++]) == 1) {
            int imageX = frame[position++] + left;
            int imageY = frame[position++] + top;
            short imageIndex = frame[position++];
            Image image = (Image)Assets.images.elementAt(imageIndex);
            short flipFlags;
            if((flipFlags = frame[position++]) != 0) {
               // bit 0 mirrors horizontally, bit 1 mirrors vertically
               int transform = 0;
               if((flipFlags & 1) != 0) {
                  transform = 2;
               }

               if((flipFlags & 2) != 0) {
                  transform |= 1;
               }

               // Transform 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180, so both flags give 3,
               // TRANS_ROT180; anchor 20 is TOP|LEFT.
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, imageX, imageY, 20);
               continue;
            }

            g.drawImage(image, imageX, imageY, 20);
            continue;
         }

         g.setColor(frame[position++] << 16 | frame[position++] & 65535);
         if(type == 4) {
            g.drawLine(left + frame[position++], top + frame[position++], left + frame[position++], top + frame[position++]);
         } else if(type == 3) {
            g.drawRect(left + frame[position++], top + frame[position++], frame[position++], frame[position++]);
         } else if(type == 2) {
            g.fillRect(left + frame[position++], top + frame[position++], frame[position++], frame[position++]);
         } else if(type == 5) {
            Assets.fillEllipse(g, left + frame[position++], top + frame[position++], frame[position++], frame[position++]);
         } else {
            // Any other type is a triangle list: a count, then six shorts per triangle, skipped
            // here once drawn.
            short count = frame[position++];
            Assets.fillTriangles(g, left, top, frame, position, count);
            position += count * 6;
         }
      }
   }

   /**
    * resetTime is stored for advance; the new sequence always starts at frame 0 with its repeat
    * count restored.
    */
   public final void setSequence(int sequence, int repeats, boolean resetTime) {
      this.sequence = this.sequences[sequence];
      this.repeatCount = repeats;
      this.resetTime = resetTime;
      this.setFrameIndex(0);
   }

   public final int getSequenceIndex() {
      int index;
      // Returns the index by identity; the current sequence always comes from this array, so the loop
      // terminates.
      for(index = 0; this.sequence != this.sequences[index]; ++index) {
         ;
      }

      return index;
   }

   public final int getSequenceCount() {
      return this.sequences.length;
   }

   /**
    * With mode -2, a nonzero short 5 means repeat forever (-1) and zero means play once (1).
    */
   public final void setFrameIndex(int index) {
      this.frameIndex = index;
      this.remainingRepeats = this.repeatCount;
      if(this.repeatCount == -2) {
         this.remainingRepeats = -1;
         if(this.sequence[5] == 0) {
            this.remainingRepeats = 1;
         }
      }

      this.frameTime = 0;
   }

   public final int getFrameIndex() {
      return this.frameIndex;
   }

   /**
    * Time left inside the found frame is dropped because setFrameIndex zeroes frameTime; with
    * durations 100 and 50, a time of 320 wraps twice and lands on frame 0.
    */
   public final void seekToTime(int time) {
      short[] frame = this.sequence;
      short count = frame[4];

      // wraps around the sequence until the time falls inside a frame
      while(true) {
         int offset = 8;

         for(int index = 0; index < count; ++index) {
            int duration = frame[offset] & 65535;
            offset += 6;
            if(time < duration) {
               this.setFrameIndex(index);
               return;
            }

            time -= duration;
         }
      }
   }

   public final boolean isFinished() {
      return this.remainingRepeats == 0;
   }

   public final int getOriginX() {
      return this.sequence[0];
   }

   public final int getOriginY() {
      return this.sequence[1];
   }

   public final int getWidth() {
      return this.sequence[2];
   }

   public final int getHeight() {
      return this.sequence[3];
   }

   /**
    * Clearing the sequences makes a second call do nothing, so references are dropped only once.
    */
   public final void release() {
      if(this.sequences != null) {
         int index = this.sequences.length;

         while(--index >= 0) {
            // Each decrement matches the increment made in setSequences, after which
            // Assets.releaseUnused is called.
            Assets.adjustReferences(this.sequences[index], -1);
         }

         Assets.releaseUnused();
         this.sequences = null;
      }
   }

   public final boolean isLoaded() {
      return this.sequences != null;
   }

   /**
    * Unlike the constructors, this keeps overshoot time between frames, since resetTime is false.
    */
   public final void reset(boolean repeatForever) {
      this.setSequence(0, repeatForever?-1:1, false);
   }
}
