/*
 * Turns sound requests into Mobile Media API players and parses Standard MIDI File bytes. play and
 * playById only record a pending sound, and a later release call builds and starts the Player
 * through startPlayer, so nothing is heard until release runs. hold, unhold, stop and setVolume
 * all work on the same static player, pending, current and queued sound, repeat value and hold
 * count, and stop clears them unless a load is in progress. On the MIDI side, applyVolume rewrites
 * volume controllers, readChunk walks events one at a time for getTempo and getLength, and
 * mergeSequences interleaves several sequences into one track.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Audio subsystem: parses Standard MIDI Files ({@link TypedBytes} flag 1) and
 * wav data (flag 0) for the main {@code javax.microedition.media.Player},
 * scales MIDI volume controllers, and exposes play / hold / release
 * transport for gameplay sounds.
 */
public final class SoundManager implements PlayerListener {


   /**
    * Indexed by the TypedBytes flags byte: 0 gives wav, 1 MIDI and 3 AMR, while indices 2 and 4
    * hold null.
    */
   private static final String MIME_TYPES[] = { "audio/wav", "audio/midi", null, "audio/amr",
            null };
   /**
    * Mode 0 disables sound, because play, playById and startPlayer return early. Mode 1 snaps
    * volume to 0 or 100. Mode 2 uses stepped volume and rescales MIDI and wav data before playing.
    */
   public static int playMode = 2;
   /**
    * The single live Player: startPlayer replaces it, and stop closes it and sets it to null.
    */
   private static Player player;
   /**
    * pendingSound waits for the next release to start it; currentSound is what hold, unhold and
    * setVolume replay.
    */
   private static TypedBytes pendingSound, currentSound;
   /**
    * Id of the last recorded request, which play compares to detect a repeated request; it is -1
    * before any request.
    */
   private static int playId = -1;
   /**
    * Stored with each request. A nonzero value makes startPlayer attach a listener, and the values
    * 0 and 1 stop unhold from replaying.
    */
   private static int repeat;
   /**
    * Tracks the player state as set by stop, startPlayer and the end-of-media callback; release
    * checks it before starting a queued sound.
    */
   private static int playerState;
   /**
    * Set by readChunk as a side effect when it passes a set-tempo meta event (microseconds per
    * quarter note); getTempo resets it to -1 before scanning.
    */
   private static int tempo = -1;
   /**
    * Current percentage, which holds one of VOLUME_STEPS; at 0, startPlayer plays nothing.
    */
   private static int volume = 50;
   /**
    * Stored by play type 102 while another sound plays; release starts it once the player is no
    * longer started and nothing is pending.
    */
   private static TypedBytes queuedSound;
   private static int queuedRepeat;
   /**
    * setVolume rounds a percentage to one of these five levels.
    */
   private static int[] VOLUME_STEPS = { 0, 25, 50, 75, 100 };
   /**
    * True while startPlayer builds a player; during that time stop leaves the sounds and the
    * player alone.
    */
   private static boolean loading = false;


   /**
    * Nesting depth of hold calls. release does nothing while it is positive, and unhold resumes
    * only when it falls back to zero.
    */
   public static int holdCount = 0;


   /**
    * Maps a signed byte to the range 0..255; for example, -1 becomes 255.
    */
   private static int unsignedByte(byte b) {
      return b < 0 ? b + 256 : b;
   }


   /**
    * Copies a Standard MIDI File into a new buffer of the same length, chunk by chunk and event by
    * event, and scales the value of every main-volume controller (number 7) by volPerc percent;
    * all other bytes are copied unchanged. Returns null for null input, a missing MThd id or any
    * exception while parsing; otherwise it returns the new bytes flagged 1 (MIDI). For example,
    * volPerc 50 turns a volume value of 100 into 50.
    */
   public static TypedBytes applyVolume(TypedBytes midi, int volPerc) {
      if (midi == null) {
         return null;
      }
      int i = 0;
      byte b[], track[];
      b = midi.payload;
      try {
         track = new byte[b.length];
      } catch (Exception error) {
         return null;
      }
      byte status = 0;
      // Receives readVarLen results: [0] is the value and [1] the number of bytes consumed.
      int temp[] = new int[2];
      try {
         // The first four bytes must spell the MThd chunk id.
         int id = (unsignedByte(b[i]) << 24) + (unsignedByte(b[i + 1]) << 16) + (unsignedByte(b[i + 2]) << 8) + unsignedByte(b[i + 3]);
         i += 4;
         if (id != 0x4D546864) {
            return null;
         }
         // Skips the length and format, track-count and division fields, so all 14 header bytes
         // are copied verbatim.
         i += 10;
         System.arraycopy(b, 0, track, 0, 14);
         // Track count, taken from header bytes 10 and 11.
         int tracks = (b[10] << 8) + b[11];
         for (int k = 0; k < tracks; ++k) {
            // reading track
            id = (unsignedByte(b[i]) << 24) + (unsignedByte(b[i + 1]) << 16) + (unsignedByte(b[i + 2]) << 8) + unsignedByte(b[i + 3]);
            i += 4;
            int ll = (unsignedByte(b[i]) << 24) + (unsignedByte(b[i + 1]) << 16) + (unsignedByte(b[i + 2]) << 8) + unsignedByte(b[i + 3]);
            i += 4;
            // chunk header
            System.arraycopy(b, i - 8, track, i - 8, 8);
            // 0x4D54726B is MTrk; any other chunk is copied whole and skipped using its length.
            if (id != 0x4D54726B) {
               // non track
               System.arraycopy(b, i, track, i, ll);
               i += ll;
               continue;
            }
            // reading track data
            int end = i + ll;
            // Each pass handles one event: the delta time, an optional status byte, then data
            // whose length depends on the status.
            for (; i < end;) {
               readVarLen(b, i, temp);
               System.arraycopy(b, i, track, i, temp[1]);
               i += temp[1];
               // bytes read
               if ((b[i] & 0x80) != 0) {
                  // status
                  status = b[i];
                  // A byte with its top bit set is a new status and is kept for the following
                  // events. Without one, the previous status is reused (running status) and the
                  // byte is already data.
                  track[i++] = status;
               }
               // handling data
               switch (status) {
               // A sysex event has a variable-length count followed by that many bytes, and the
               // count and data are copied together.
               case (byte) 0xF0: // f0 : LLLLLL sysex event
               case (byte) 0xF7: // f7 : LLLLLL sysex event
                  readVarLen(b, i, temp);
                  System.arraycopy(b, i, track, i, temp[1] + temp[0]);
                  i += temp[1] + temp[0];
                  break;
               // A meta event has a type byte, a variable-length count and the data, so the count
               // is read one byte later and 1 + count size + data is copied.
               case (byte) 0xFF: // ff : FFLLLLDDDDD meta event
                  readVarLen(b, i + 1, temp);
                  System.arraycopy(b, i, track, i, 1 + temp[1] + temp[0]);
                  i += 1 + temp[1] + temp[0];
                  break;
               default:
                  // Program change and channel pressure carry a single data byte.
                  if ((status & 0xF0) == 0xC0 || (status & 0xF0) == 0xD0) {
                     // sc,dc : PP Program Change / Channel Pressure
                     track[i] = b[i++];
                  } else {
                     // Controllers have two data bytes, a controller number and a value.
                     if ((status & 0xF0) == 0xB0) {
                        // cc : CCVV Controller
                        if (b[i] == 0x7) {
                           // main volume controller
                           track[i] = b[i++];
                           // Scaled value: volPerc 75 and a value of 100 give 75. The break skips
                           // the generic two-byte copy below.
                           track[i] = (byte) ((volPerc * b[i++]) / 100);
                           break;
                        }

                     }
                     // 80,90,a0,b0,e0 : PPVV Note On, Note Off, After Touch,
                     // Pitch Wheel
                     track[i] = b[i++];
                     // The remaining channel messages carry two data bytes, copied unchanged.
                     track[i] = b[i++];
                  }
               }
            }
         }
      } catch (Exception e) {
         // Any parse error, including reading past the array, makes the method return null.
         e.printStackTrace();
         return null;
      }
      return new TypedBytes(track, (byte) 1);
   }


   /**
    * Decodes a MIDI variable-length quantity at offset: 7 bits per byte, most significant first,
    * where a set top bit means another byte follows. For example, 0x81 0x00 gives 128 in 2 bytes,
    * and 0x40 gives 64 in 1 byte.
    */
   private static void readVarLen(byte b[], int offset, int result[]) {
      int i = offset;
      int temp;
      if (((temp = b[i++]) & 0x80) != 0) {
         temp &= 0x7F;
         int c;
         do {
            temp = (temp << 7) + ((c = b[i++]) & 0x7F);
         } while ((c & 0x80) != 0);
      }
      result[0] = temp;
      result[1] = i - offset;
   }


   /**
    * Reads one event at pos into track and returns the offset after it; res[0] receives its size.
    * Meta events are skipped recursively and never returned; a skipped event's delta is added to
    * the delta of the event returned after it. Reading past the end makes it return -1, which ends
    * callers' loops.
    */
   private static int readChunk(byte b[], int pos, byte track[], int res[]) {
      // At offset 0 with an MThd id, skips the 14-byte header and the 8-byte chunk header, so
      // reading starts at the first event of the first track.
      if (pos == 0) {
         if (b[pos] == 'M' && b[pos + 1] == 'T' && b[pos + 2] == 'h' && b[pos + 3] == 'd') {
            pos += 14;
            pos += 8;
         }

      }
      int temp[] = new int[2], delta[] = new int[2];
      try {
         readVarLen(b, pos, delta);
      } catch (Exception error) {
         return -1;
      }
      int i = pos + delta[1];
      if (b[i] == (byte) 0xFF) {
         // meta
         i += 2;
         // Skips 0xFF and the meta type byte (so b[i - 1] is the type), then reads the data
         // length.
         readVarLen(b, i, temp);
         // Type 0x51 carries three big-endian tempo bytes, which are stored in the static tempo
         // field.
         if (b[i - 1] == 0x51) { // set tempo
            tempo = 0;
            for (int k = 0; k < 3; ++k) {
               // For example, bytes 07 A1 20 give 0x07A120, which is 500000.
               tempo |= (b[k + i + 1] & 0xFF) << 8 * (2 - k);
            }
         }
         int next = readChunk(b, i + temp[0] + temp[1], track, res);
         // Folds this meta event's delta into the event that is returned, re-encoding the sum in n
         // bytes and shifting the event so its delta prefix can change length. For example, a meta
         // delta of 100 plus an event delta of 50 gives 150, which needs n = 2 bytes: 0x81 0x16.
         if (next >= 0 && delta[0] != 0) {
            readVarLen(track, 0, temp);
            int rest = temp[0] + delta[0], n = 1;
            while ((rest >> 7 * n) != 0) {
               ++n;
            }
            System.arraycopy(track, temp[1], track, n, res[0] - temp[1]);
            res[0] += n - temp[1];
            for (int k = 0; k < n; ++k) {
               track[k] = (byte) ((rest >> 7 * (n - 1 - k)) & 0x7F | (k < n - 1 ? 0x80 : 0));
            }
         }
         return next;
      }
      // Moves pos back to the event start, since i minus the delta size is the original pos.
      pos = i - delta[1];
      int type = b[pos + delta[1]];
      if (type < 0) {
         type += 256;
      }
      // Event size is 3 bytes. It is 2 for program change and channel pressure (0xC0 to 0xDF), and
      // one less when the first byte is data (running status). The delta bytes are added on top.
      int size = 3;
      if ((type <= 0xDF) && (type >= 0xC0)) {
         size--;
      }
      if (type < 0x80) {
         size--;
      }
      size += delta[1];
      // res[0] and the copy both include the delta, so track always starts with the delta time.
      res[0] = size;
      System.arraycopy(b, pos, track, 0, size);
      return pos + size;

   }


   /**
    * Derives the duration of one tick in microseconds from the file's tempo and the division field
    * at header bytes 12 and 13. With ticks per quarter, it divides the tempo by the tick count;
    * for example, tempo 500000 and division 480 give 1041 (integer division). When the top bit is
    * set, it divides one million by frames per second times ticks per frame.
    */
   public static int getDuration(TypedBytes track) {
      byte b[] = track.payload;
      int tempo = getTempo(track);

      int duration;
      int value1 = b[12], value2 = b[13];
      if ((value1 & 0x80) == 0) {
         // ticks per beat
         duration = tempo / ((((value1) & 0x7F) << 8) + ((value2 < 0) ? 256 + value2 : value2));
      } else {
         // frames per second
         duration = (int) (1000000 / ((((value2 < 0) ? 256 + value2 : value2)) * -value1));
      }
      return duration;
   }


   /**
    * Walks every event with readChunk only to have it record the last set-tempo value. It returns
    * that value, or 0x7A120 (500000, the MIDI default of 120 beats per minute) when none is found
    * or the value is zero. It overwrites the static tempo field.
    */
   public static int getTempo(TypedBytes track) {
      int chunkResult[] = new int[1];
      byte chunk[] = new byte[8];
      byte b[] = track.payload;
      int pos = 0;
      tempo = -1;
      for (;;) {
         int nextpos;
         if ((nextpos = readChunk(b, pos, chunk, chunkResult)) < 0) {
            break;
         }
         pos = nextpos;
      }
      return tempo > 0 ? tempo : 0x7A120;
   }


   /**
    * Sums the delta times of every event returned by readChunk, giving the length in ticks. When
    * millis is set, it multiplies the sum by getDuration's per-tick duration; for example, 960
    * ticks at 1041 give 999360.
    */
   public static int getLength(TypedBytes track, boolean millis) {
      int chunkResult[] = new int[1];
      byte chunk[] = new byte[8];
      byte b[] = track.payload;
      int pos = 0;
      int duration = 0;
      int temp[] = new int[2];
      for (;;) {
         int nextpos;
         if ((nextpos = readChunk(b, pos, chunk, chunkResult)) < 0) {
            break;
         }
         pos = nextpos;
         // chunk holds the event with its delta first, and meta-event deltas are already folded
         // into it.
         readVarLen(chunk, 0, temp);
         duration += temp[0];
      }
      if (millis) {
         duration *= getDuration(track);
      }
      return duration;
   }


   /**
    * Merges sequences into one single-track file. params holds pairs of a seqs index and a start
    * time in getDuration's units, converted to ticks of the sequence with the smallest per-tick
    * duration. That sequence's header and tempo head the result. Events from all pairs are written
    * in time order, with each pair's channels remapped onto free output channels; channel 9
    * (percussion) is kept as is. Returns null when no output channel is free.
    */
   public static TypedBytes mergeSequences(TypedBytes seqs[], int params[]) {
      byte tracks[][] = new byte[seqs.length][];
      for (int i = 0; i < seqs.length; ++i) {
         tracks[i] = (seqs[i]).payload;
      }

      // find common tick delay

      final int durations[] = new int[tracks.length];
      int commonPeriod = -1;
      int fastest = -1;
      for (int i = 0; i < tracks.length; ++i) {
         if (tracks[i] == null) {
            durations[i] = -1;
            continue;
         }
         durations[i] = getDuration(seqs[i]);
         // The smallest per-tick duration wins: durations 1041 and 520 make the second sequence
         // the fastest and set the common period to 520. Null entries get -1 and are skipped.
         if (commonPeriod < 0 || durations[i] < commonPeriod) {
            commonPeriod = durations[i];
            fastest = i;
         }
      }

      // calculate final track length

      final int totalTracks = params.length / 2;
      int p[] = new int[params.length];
      int tlen = 0;
      for (int i = 0; i < totalTracks; ++i) {
         int index = i << 1;
         p[index] = params[index];
         int mlen = tracks[p[index]].length;
         // The initial output size is each input's length plus a third; the buffer still grows by
         // 50 bytes whenever fewer than 50 remain.
         tlen += mlen + mlen / 3;
         // Start time in common ticks: 1040000 with a period of 520 gives 2000. A negative result
         // is treated as 0 below.
         p[index + 1] = params[index + 1] / commonPeriod;
      }

      int time;
      byte next[] = new byte[8];
      byte status;

      {

         // copy header

         byte dest[] = new byte[tlen];
         int curoffset = 0;

         // The first 22 bytes of the fastest sequence are the MThd header and the MTrk header,
         // whose length is overwritten at the end. A set-tempo event with delta 0 follows.
         System.arraycopy(tracks[fastest], 0, dest, 0, curoffset += 22);
         dest[curoffset++] = 0; // delta time
         dest[curoffset++] = (byte) 0xff;
         dest[curoffset++] = 0x51; // set tempo
         dest[curoffset++] = 0x03; // 3 bytes
         // Bytes 26 to 28 are reserved for the tempo, which is written after the loop.
         curoffset += 3; // tempo, filled in below

         // Maps each output channel to the pair that owns it; -1 means free.
         int tracktotal[] = new int[16];
         for (int k = 0; k < 16; ++k) {
            tracktotal[k] = -1;
         }

         // values[pair][input channel] gives the output channel; 0xFF, read as -1, means none is
         // assigned yet.
         byte[][] values = new byte[totalTracks][16];
         for (int k = 0; k < totalTracks; ++k) {
            for (int i = 0; i < 16; ++i) {
               values[k][i] = (byte) ((1 << 8) - 1);
            }
         }

         int trackOffset[] = new int[totalTracks];
         int curtrack = 0;
         int trackTick[] = new int[totalTracks];
         byte nextstatus[] = new byte[totalTracks];
         int lasttrack = 0;
         byte trackData[][] = new byte[totalTracks][8];
         // first instants
         int trackTickPeek[] = new int[totalTracks];
         int trackPeekSize[] = new int[totalTracks];
         for (int i = 0; i < totalTracks; ++i) {
            int currTime;
            if ((currTime = p[(i << 1) + 1]) < 0) {
               currTime = 0;
            }
            trackTick[i] = currTime;
            trackPeekSize[i] = -1;
         }

         int treturn[] = new int[2];
         int ltime = 0, endtime = 0, trackSize[] = new int[1];
         // Each pass refills empty look-aheads and picks the buffered event with the earliest
         // tick, with the lower pair index winning ties, then writes it. The loop ends when no
         // pair has an event left.
         for (;;) {

            // get next table track wise
            endtime = -1;
            curtrack = -1;
            for (int i = 0; i < totalTracks; ++i) {
               int track = p[i << 1];
               if (trackPeekSize[i] < 0) {
                  // not found
                  if (trackOffset[i] > tracks[track].length - 1) {
                     // full track
                     // release all assigned channels
                     for (int k = 0; k < 16; ++k) {
                        // A finished pair frees its output channels so that other pairs can reuse
                        // them.
                        if (tracktotal[k] == i) {
                           tracktotal[k] = -1;
                        }
                     }

                     continue;
                  }
                  int nextOffset;
                  if ((nextOffset = readChunk(tracks[track], trackOffset[i], next, trackSize)) < 0) {
                     // A failed read marks the pair as finished.
                     trackOffset[i] = tracks[track].length;
                     continue;
                  }

                  readVarLen(next, 0, treturn);
                  int trackRelativeTick;
                  if (durations[track] == commonPeriod) {
                     trackRelativeTick = treturn[0];
                  } else {
                     // Rescales a slower sequence's delta into common ticks: 10 ticks at 1041 with
                     // a period of 520 gives 20.
                     trackRelativeTick = (treturn[0] * durations[track]) / commonPeriod;
                  }
                  trackOffset[i] = nextOffset;
                  trackTick[i] += trackRelativeTick;
                  System.arraycopy(next, 0, trackData[i], 0, trackSize[0]);
                  trackPeekSize[i] = trackSize[0];
                  trackTickPeek[i] = trackTick[i];
               }
               if (endtime > trackTickPeek[i] || endtime < 0) {
                  endtime = trackTickPeek[i];
                  curtrack = i;
               }
            }
            if (curtrack < 0) {
               break;
            }
            // found a track
            int chunkSize = trackPeekSize[curtrack];
            System.arraycopy(trackData[curtrack], 0, next, 0, chunkSize);
            time = trackTickPeek[curtrack];
            readVarLen(next, 0, treturn);
            int statusPos = treturn[1];
            int real = next[statusPos];
            if (real < 0) {
               real += 256;
            }
            // might be event
            if (real >= 0x80) {
               // event, reassign channels
               int chan = real & 0x0F;
               byte curchan;
               if (chan == 9) {
                  // special case percussion
                  curchan = 9;
                  // Percussion stays on channel 9, which is never recorded as owned.
                  tracktotal[9] = -1;
               } else {
                  // The first event on this input channel for the pair takes the lowest free
                  // output channel other than 9.
                  if (values[curtrack][chan] == -1) {
                     // new channel required
                     for (curchan = 0; curchan < 16;) {
                        if (tracktotal[curchan] >= 0 || curchan == 9) {
                           ++curchan;
                        } else {
                           break;
                        }
                     }
                     if (curchan == 16) {
                        // error because no more free channels
                        return null;
                     }
                     values[curtrack][chan] = curchan;
                     tracktotal[curchan] = curtrack;
                  } else {
                     curchan = values[curtrack][chan];
                  }
               }
               next[statusPos] = (byte) ((real & 0xF0) | curchan);
               // Remembered as the pair's last status, for its later running-status events.
               nextstatus[curtrack] = next[statusPos];
            } else {
               // running status: reinsert the status byte when the track changed
               status = nextstatus[curtrack];
               // If the previous written event came from another pair, running status would
               // inherit that pair's status, so this pair's own status byte is inserted.
               if (lasttrack != curtrack) {
                  System.arraycopy(next, statusPos, next, statusPos + 1, chunkSize - statusPos);
                  next[statusPos] = status;
                  ++chunkSize;
               }
            }
            // store track data

            time -= ltime;// calculate relative delay
            if (dest.length - curoffset < 50) {
               // expand buffer
               byte db[] = new byte[dest.length + 50];
               System.arraycopy(dest, 0, db, 0, curoffset);
               dest = db;
               System.gc();
            }

            // encode the delay as a variable length value

            int rest = time, k;
            // time is now the gap since the previous written event. k builds the variable-length
            // bytes with the first byte lowest: 200 gives k = 0x4881, and the loop below writes
            // 0x81 and then 0x48.
            k = rest & 0x7F;
            while ((rest >>= 7) != 0) {
               k <<= 8;
               k |= ((rest & 0x7F) | 0x80);
            }
            // dump
            for (; true; k >>= 8) {
               dest[curoffset++] = (byte) k;
               if ((k & 0x80) == 0) {
                  break;
               }
            }
            // store
            System.arraycopy(next, statusPos, dest, curoffset, chunkSize - statusPos);
            curoffset += chunkSize - statusPos;
            ltime = endtime;// reset time to next pos
            trackPeekSize[curtrack] = -1;
            lasttrack = curtrack;
         }

         byte tempoVal[] = new byte[3];
         // The fastest sequence's tempo goes into the reserved bytes 26 to 28.
         int temp = getTempo(seqs[fastest]);
         for (int k = 0; k < 3; ++k) {
            tempoVal[k] = (byte) (temp >> (8 * (2 - k)));
         }
         System.arraycopy(tempoVal, 0, dest, 26, 3);
         // get end sequence from seq1
         System.arraycopy(tracks[0], tracks[0].length - 4, dest, curoffset, 4);
         curoffset += 4;
         // The track length counts every byte after the 14-byte header and the 8-byte chunk
         // header, and is written big-endian at offsets 18 to 21.
         int trackLength = curoffset - 14 - 8;
         // reset length
         tempoVal = new byte[4];
         for (int k = 0; k < 4; ++k) {
            tempoVal[k] = (byte) (trackLength >> 8 * (3 - k));
         }
         System.arraycopy(tempoVal, 0, dest, 18, 4);
         // Trims the buffer to the bytes actually written.
         tempoVal = new byte[curoffset];
         System.arraycopy(dest, 0, tempoVal, 0, tempoVal.length);
         return new TypedBytes(tempoVal, (byte) 1);
      }
   }


   /**
    * set media volume
    * 
    * @param newVolumePerc
    *            : 0->100
    */
   public static void setVolume(int newVolumePerc) {
      if (newVolumePerc < 0) {
         newVolumePerc = 0;
      } else if (newVolumePerc > 100) {
         newVolumePerc = 100;
      }
      if (0 == playMode || 1 == playMode) {
         // Modes 0 and 1 only use full or no volume: 50 and above gives 100.
         if (newVolumePerc >= 50) {
            volume = 100;
         } else {
            volume = 0;
         }
         return;
      }
      // Mode 2 rounds to the nearest of the five steps. For example, 60 becomes 240, whose
      // remainder of 40 rounds down to index 2 (50), while 65 becomes 260, whose remainder of 60
      // rounds up to index 3 (75). A remainder of exactly 50 rounds down.
      newVolumePerc *= (VOLUME_STEPS.length - 1);
      int mod = newVolumePerc % 100;
      if (mod > 50) {
         newVolumePerc = 1 + (newVolumePerc / 100);
      } else {
         newVolumePerc = (newVolumePerc / 100);
      }
      volume = VOLUME_STEPS[newVolumePerc];
      System.out.println("Volume set to : " + volume);
      // restart playback at the new volume
      boolean playing = (player != null) && (player.getState() == player.STARTED);
      // stop clears currentSound and holdCount, so both are saved and put back. A sound that was
      // playing is recorded again with play type -1, which neither stops nor skips it, and it
      // plays again at the next release.
      TypedBytes sound = currentSound;
      int hold = holdCount;
      stop();
      holdCount = hold;
      currentSound = sound;
      if (playing) {
         play(sound, playId, -1, repeat);
      }

   }


   /**
    * requests a sound; depending on the play type it replaces the current sound,
    * is skipped while another sound plays, or is queued
    * 
    * @param sound
    *            : sound to play
    * @param id
    *            : id of played sound
    * @param playType
    *            : 100 stops the current sound first, 101 is skipped while playing,
    *            102 is queued while playing, 103 and 104 act as 100
    * @param numRepeat
    *            : stored repeat value, 0 plays without a listener
    */
   public static void play(TypedBytes sound, int id, int playType, int numRepeat) {
      if (0 == playMode || sound == null || id < 0) {
         return;
      }
      boolean playing = (player != null) && (player.getState() == player.STARTED);
      // A repeated request for the recorded id is ignored while it plays under type 101, 102 or
      // 105.
      if (playId == id) {
         // same sound requested again
         if (playing && (playType == 101 || playType == 105
                  || playType == 102)) {
            return;
         }
         // check if sound was stopped due to pause
         if (!playing && GameEngine.paused) {
            // If the sound is not playing because the game is paused, the old player is stopped
            // before the request is recorded again.
            stop();
         }
      }
      if (101 == playType && playing) {
         return;
      }
      if (102 == playType) {
         if (playing) {
            // queue sound
            queuedSound = sound;
            queuedRepeat = numRepeat;
            return;
         }
         // Type 102 with nothing playing is recorded like a normal request but leaves holdCount
         // unchanged.
         pendingSound = sound;
         repeat = numRepeat;
         currentSound = sound;
         playId = id;
         return;
      }

      // Together these two checks map 103 and 104 to 100 in every mode.
      if (1 == playMode && (103 == playType || 104 == playType)) {
         playType = 100;
      }
      if (103 == playType || 104 == playType) {
         playType = 100;
      }
      if (100 == playType) {
         stop();
      }

      // Only records the request, and release starts it; clearing holdCount keeps release from
      // being blocked.
      pendingSound = sound;
      repeat = numRepeat;
      currentSound = sound;
      playId = id;
      holdCount = 0;
   }


   /**
    * play a sound by id
    * 
    * @param id
    *            : resource id of the sound
    * @param soundType
    *            : play type, see {@link #play}
    * @param numRepeat
    *            : repeat value, see {@link #play}
    */
   public static void playById(int id, int soundType, int numRepeat) {
      if (0 == playMode) {
         return;
      }
      // The id used to fetch the sound from Registry is also the id the request is recorded under;
      // a null result makes play ignore it.
      TypedBytes sound = (TypedBytes) Registry.getObject(id);
      play(sound, id, soundType, numRepeat);
   }


   /**
    * stop current sound
    */
   public static synchronized void stop() {
      holdCount = 0;
      // While startPlayer is loading, only holdCount is cleared. Otherwise the requests are
      // forgotten and the player is stopped, deallocated and closed.
      if (!loading) {
         pendingSound = null;
         currentSound = null;
      }
      if (!loading && player != null) {
         try {
            player.stop();
            // Marked prefetched so that release treats the player as idle.
            playerState = player.PREFETCHED;
            player.deallocate();
         } catch (Exception error1) {
         }
         player.close();
         player = null;
      }
   }


   /**
    * starts the pending or queued sound unless sound is held or the game is paused
    */
   public static void release() {
      if (holdCount > 0 || GameEngine.paused) {
         return;
      }
      // A queued sound starts only when the player is not started and nothing is pending. Type 100
      // stops the old player and makes the queued sound pending for the step below.
      if (playerState != player.STARTED && queuedSound != null) {
         if (pendingSound == null) {
            play(queuedSound, 0, 100, queuedRepeat);
            queuedSound = null;
         }
      }
      if (pendingSound != null) {
         try {
            startPlayer();
         } catch (Exception ex) {
            System.out.println("Play Exception");
            // startPlayer leaves loading set when it throws, so it is cleared here.
            loading = false;
         }
         // Cleared whether or not the start succeeded.
         pendingSound = null; // release
      }
   }


   private static synchronized void startPlayer() throws IOException, MediaException {
      // At mode 0 or volume 0 nothing plays, and release then drops the pending sound.
      if (0 == playMode) {
         return;
      }
      if (volume <= 0) {
         return;
      }
      loading = true;
      byte type;
      ByteArrayInputStream stream;
      TypedBytes trackFile = pendingSound;

      // Only mode 2 rescales data: MIDI goes through applyVolume and wav samples are scaled
      // directly; other flags play unchanged.
      if (2 == playMode) {
         switch (pendingSound.flags) {
         case 1:
            trackFile = applyVolume(pendingSound, volume);
            break;
         case 0:
            // Wav data is skipped on two platforms, identified by the microedition.platform
            // property.
            if (System.getProperty("microedition.platform").startsWith("Nokia7370")
                     || System.getProperty("microedition.platform").startsWith("Nokia6270")) {
               pendingSound = null;
               loading = false;
               return;
            }
            // scale the 8 bit wav samples by the volume
            final TypedBytes byteSound = pendingSound;
            final int volume2 = volume;
            byte newBytes[] = new byte[byteSound.payload.length], b[] = byteSound.payload;
            trackFile = new TypedBytes(newBytes, byteSound.flags);
            System.arraycopy(b, 0, newBytes, 0, newBytes.length);
            // Samples start after a 44-byte header and are unsigned 8-bit values around 128. For
            // example, 228 at volume 50 becomes 100*50/100 + 128 = 178.
            for (int i = 44; i < newBytes.length; ++i) {
               // go from unsigned 8 bit to signed
               int currentVal = unsignedByte(newBytes[i]) - 128;
               currentVal *= volume2;
               currentVal /= 100;
               currentVal += 128;
               newBytes[i] = (byte) currentVal;
            }
            break;
         }
      }
      stream = new ByteArrayInputStream(trackFile.payload);
      type = trackFile.flags;
      pendingSound = null;
      System.out.println("PLAY REQUEST");
      if (player != null) {
         System.out.println("NULL");
         // Any previous player is closed before a new one is created.
         player.close();
         player = null;
      }
      // The MIME type is chosen by the flags byte.
      player = Manager.createPlayer(stream, MIME_TYPES[type]);
      player.realize();
      player.prefetch();
      // The listener is attached only for a nonzero repeat, and it only updates playerState at the
      // end of the media.
      if (repeat != 0) {
         player.addPlayerListener(new SoundManager());
      }
      // While the game is paused, the player is prefetched but not started, and playerState is
      // left unchanged.
      if (!GameEngine.paused) {
         player.start();
         playerState = player.STARTED;
      }
      loading = false;
   }


   public static synchronized void hold() {
      // Counts nested holds; only the first one stops playback, keeping currentSound so unhold can
      // replay it. stop resets holdCount, so it is set back to 1.
      if (holdCount++ > 0) {
         return;
      }
      TypedBytes sound = currentSound;
      stop();
      currentSound = sound;
      holdCount = 1;
   }


   public static void unhold() {
      // Counts down and clamps below zero. At zero, the current sound is recorded again with type
      // 100 unless its repeat is 0 or 1, and it plays at the next release.
      if (--holdCount != 0) {
         holdCount = (holdCount < 0) ? 0 : holdCount;
         return;
      }
      if (repeat == 0 || repeat == 1) {
         return;
      }

      if (currentSound == null) {
         return;
      }
      play(currentSound, playId, 100, repeat);
   }


   /**
    * callback for sound notification
    */
   public final void playerUpdate(Player p, String evt, Object data) {
      if (player == null) {
         return;
      }
      // Only end of media is handled, compared by reference to the constant. The state drops to
      // prefetched so that release can start a queued sound.
      if (evt == PlayerListener.END_OF_MEDIA) {
         // player has finished, mark it as no longer started
         playerState = player.PREFETCHED;
      }

   }


   /**
    * free loader
    */
   public static void reset() {
      // Forgets the player and the pending and queued sounds; currentSound, the hold count and the
      // settings are kept.
      player = null;
      pendingSound = null;
      queuedSound = null;
   }

}
