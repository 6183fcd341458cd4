/*
 * Models one race: which horses may enter, how the race and its runners are read from and written
 * to data streams, and a simulation in 100 ms ticks that produces finish times, split times and a
 * log of speed and lane changes. Runners join through addRunner, which checks isEligible, or
 * through readRunners. readRunners must run before readResults, because runnerCount decides how
 * many finish times are read. simulateRace writes its events into the static positionLog, which
 * every instance shares; readResults fills that same log by unpacking a bit-packed byte block in
 * decodePositions. getFinishOrder turns finishTimes into a ranking, and the simulation also uses
 * it to settle ties.
 */
package app.race;

import app.options.GameOptions;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class RaceSimulator
{
   /**
    * Shared by every instance and holding the last race simulated or decoded; logEnd tells how
    * many ints in it belong to this race.
    */
   public static int[] positionLog = new int[10000];
   /**
    * Count of ints simulateRace has written to positionLog so far; it is reset to zero at the
    * start of each run.
    */
   public static int logSize;

   /** array of main ingame events in race (in milliseconds) */
   private final static int timeTable[][] = {
      {21000,43000,68000},
      {21000,44000,68000,81000},
      {22000,45000,69000,94000},
      {23000,46000,70000,95000,107000},
      {23000,47000,71000,96000,120000},
      {24000,48000,72000,96000,120000,145000}
   };

   public int id;
   public Horse[] runners;
   public int runnerCount;
   public int track;
   public int trackType;
   public int trackCondition;
   public int distance;
   public int purse;
   public int winsRule;
   public int minAge;
   public int maxAge;
   public int sex;
   public int raceNumber;
   public int daySlot;
   /**
    * An absolute time in ms once readState has run; while it stays -1, isExpired falls back to
    * daySlot.
    */
   public long expiryTime;
   public int logEnd;
   /**
    * The index where addRunner put the newest runner, or the value read by readAssignedGate; -1
    * before either.
    */
   public int assignedGate;
   public boolean expired;
   /**
    * Five split times in ms, filled by readResults or by simulateRace for each even section the
    * field passes.
    */
   public int[] bonuses;
   /**
    * One finish time in ms per runner index, with 14 slots; slots past runnerCount stay 0, and
    * getFinishOrder leaves those in place.
    */
   public int[] finishTimes;
   /**
    * Runner indexes ordered by finish time; the array is kept between calls, so each sort starts
    * from the previous order.
    */
   public int[] finishOrder;
   public int[][] routes;
   public BetLayout layout;
   /**
    * Percentage of the expected race time simulated so far; simulateRace sets it to 100 when it
    * ends.
    */
   public int progress;

   /**
    * Packed position bytes, held only from readResults until decodePositions has consumed them.
    */
   private byte[] rawData;
   private int rawLength;

   /**
    * An expiryTime of 0 or more decides by the clock alone. Otherwise the race expires once
    * daySlot is before the current slot, and the flag then stays set.
    */
   public final boolean isExpired() 
   { 
      if(expiryTime > -1) return System.currentTimeMillis() > expiryTime;
      if(daySlot < CalendarMath.getCurrentSlot()) expired = true;
      return expired;
   }

   public final void markExpired() { expired = true; }

   /**
    * Refuses null, an expired race and a full field of 14 before it checks the horse's stats 4, 0
    * and 1 against winsRule, the age bounds and sex.
    */
   public final boolean isEligible(final Horse runner)
   {
      if(runner == null || isExpired() || runnerCount >= 14) return false;
      final int horseWins = runner.getStat(4);
      // winsRule 0 admits only horses without a win, while rules 1 and 2 admit only winners.
      // Other rules admit all.
      if((winsRule == 0 && horseWins > 0) || ((winsRule == 1 || winsRule == 2) && horseWins < 1)) return false;
      final int horseAge = runner.getStat(0);
      // An age bound of -1 means that side is unbounded.
      if((minAge != -1 && horseAge < minAge) || (maxAge != -1 && horseAge > maxAge)) return false;
      final int horseSex = runner.getStat(1);
      // With sex -1 every sex is allowed. Otherwise a horse with sex 0 or 2 is refused by sex 1
      // or 3, and a horse with sex 1 or 3 is refused by sex 0 or 2.
      if(sex == -1 || ((horseSex != 0 && horseSex != 2) || (sex != 1 && sex != 3)) 
         && ((horseSex != 1 && horseSex != 3) || (sex != 0 && sex != 2))) return true;
      return false;
   }

   /**
    * Leaves runners null and puts both age bounds and sex at -1, so a new race admits any age and
    * sex; winsRule keeps its default of 0.
    */
   public RaceSimulator()
   {
      runnerCount = 0;
      minAge = maxAge = sex = id = assignedGate = -1;
      expiryTime = -1;
      expired = false;
      bonuses = new int[5];
      finishTimes = new int[14];
      progress = 0;
   }

   public final boolean addRunner(final Horse runner) 
   {
      if(!isEligible(runner)) return false;
      // Inserts the runner at a random position among the current runners, or after the last,
      // and remembers that position in assignedGate.
      final int i = Math.abs(GameOptions.random.nextInt()%(runnerCount + 1));
      // nextInt % (runnerCount + 1) lies between -runnerCount and runnerCount, so its absolute
      // value is an index from 0 to runnerCount.
      assignedGate = i;
      // Builds a copy one slot longer; with three runners and i = 1, [A,B,C] becomes [A,new,B,C].
      // While runnerCount is 0, runners may still be null, so both copies are skipped.
      final Horse[] horses = new Horse[runnerCount + 1];
      if(runnerCount > 0) System.arraycopy(runners,0,horses,0,i);
      horses[i] = runner;
      if(runnerCount > 0) System.arraycopy(runners,i,horses,i + 1,runnerCount - i);
      ++runnerCount;
      runners = horses;
      return true;
   }

   public final int[][] getRoutes() 
   { 
      // Computes routes through loadRoutes on the first call and returns the cached array after
      // that.
      return (routes == null) ? loadRoutes() : routes;
   }

   public final int[][] loadRoutes() 
   {
      // Always recomputes the routes and replaces the cached array.
      routes = ScoreCalculator.assignSlots(this);
      return routes;
   }

   /**
    * Bubble-sorts runner indexes by ascending finish time, so equal times keep their current
    * order. A zero time never moves, and with non-negative times nothing passes it, so empty slots
    * after the last runner stay at the end. For example, times [70100, 69800, 0] turn the order
    * [0,1,2] into [1,0,2]. The method returns null when finishTimes is null.
    */
   public final int[] getFinishOrder() {
      if(finishTimes == null) return null;
      if(finishOrder == null) {
         finishOrder = new int[finishTimes.length];
         for(int i = 0;i < finishOrder.length;++i) finishOrder[i] = i;
      }

      for(int i = 0;i < finishOrder.length - 1;++i) {
        for(int j = 0;j < (finishOrder.length - 1) - i;++j) {
          if(finishTimes[finishOrder[j + 1]] != 0 && finishTimes[finishOrder[j + 1]] < finishTimes[finishOrder[j]]) {
            final int swap = finishOrder[j];
            finishOrder[j] = finishOrder[j + 1];
            finishOrder[j + 1] = swap;
          }
        }
      }

      return finishOrder;
   }

   public final void readState(final DataInputStream dataInputStream) throws IOException 
   {
      // Reads a fixed sequence that the writer must match: an int id, then a long of ms until
      // expiry, made absolute against the current clock, then eleven ints in the order below.
      this.id = dataInputStream.readInt();
      this.expiryTime = dataInputStream.readLong() + System.currentTimeMillis();
      this.track = dataInputStream.readInt();
      this.trackType = dataInputStream.readInt();
      this.trackCondition = dataInputStream.readInt();
      this.distance = dataInputStream.readInt();
      this.purse = dataInputStream.readInt();
      this.winsRule = dataInputStream.readInt();
      this.raceNumber = dataInputStream.readInt();
      this.daySlot = dataInputStream.readInt();
      this.minAge = dataInputStream.readInt();
      this.maxAge = dataInputStream.readInt();
      this.sex = dataInputStream.readInt();
   }

   public final void writeId(final DataOutputStream dataOutputStream) throws IOException { dataOutputStream.writeInt(this.id); }

   public final void readRunners(final DataInputStream in) throws IOException
   {
      final int count = in.readInt();
      // A count above 14, the length of finishTimes, is refused, because each runner needs a
      // finish-time slot.
      if(count < 0 || count > finishTimes.length) throw new IOException("Invalid runner count: " + count);
      runnerCount = count;
      // Existing Horse objects are reused. An array shorter than count, such as the exact-size one
      // addRunner builds, is widened to 14 slots.
      if(runners == null) runners = new Horse[14];
      else if(runners.length < runnerCount) runners = Arrays.copyOf(runners, finishTimes.length);
      for(int i = 0;i < runnerCount;++i) {
         if(runners[i] == null) runners[i] = new Horse();
         runners[i].readNamed(in);
      }
   }

   public final void readResults(final DataInputStream dataInputStream) throws IOException 
   {
      // Reads five bonuses, then one finish time for each of runnerCount runners, so readRunners
      // or addRunner must have set the count first.
      for(int i = 0;i < bonuses.length;++i) this.bonuses[i] = dataInputStream.readInt();
      for(int j = 0;j < runnerCount;++j) this.finishTimes[j] = dataInputStream.readInt();
      final int entries = dataInputStream.readInt();
      if(entries < 0) throw new IOException("Invalid position count: " + entries);
      final int length = dataInputStream.readInt();
      if(length < 0) throw new IOException("Invalid position data length: " + length);
      // Each entry packs two halves of at least 5 bits each, so it needs 10 bits or more. For
      // example, 100 entries need at least 1000 bits, and a length below 125 bytes is refused. The
      // long arithmetic keeps large counts from overflowing.
      if((long)entries * 10L > (long)length * 8L) throw new IOException("Position count exceeds data: " + entries);
      final byte[] data = readBytes(dataInputStream, length);

      logEnd = entries;
      // The shared log grows only when it is too small; a larger log is reused and overwritten
      // from the start.
      if(logEnd > positionLog.length) positionLog = new int[logEnd];
      rawLength = length;
      rawData = data;
      decodePositions();
   }

   private static byte[] readBytes(final DataInputStream in, final int length) throws IOException
   {
      // Reads exactly length bytes in chunks of at most 8192 and throws EOFException if the stream
      // ends early. The output buffer starts no bigger than one chunk, so a large declared length
      // takes memory only as bytes arrive.
      final byte[] buffer = new byte[8192];
      final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
      int left = length;
      while(left > 0) {
         final int n = in.read(buffer, 0, Math.min(left, buffer.length));
         if(n < 0) throw new EOFException();
         out.write(buffer, 0, n);
         left -= n;
      }
      return out.toByteArray();
   }

   public final void write(final DataOutputStream dataOutputStream) throws IOException {
      // Writes this race's id, followed by the horse held by Owner.getInstance().
      dataOutputStream.writeInt(this.id);
      Owner.getInstance().horse.writeNamed(dataOutputStream);
   }

   public final void readAssignedGate(final DataInputStream dataInputStream) throws IOException { assignedGate = dataInputStream.readInt(); }

   // ===================================================================
   // SIMULATION
   // ===================================================================

   public final void simulateRace()
   {
      // Energy drain is scaled by this factor of 256. Speeds are distance units per 100 ms tick,
      // so a pace is a distance per second divided by 10.
      final int desiredRate = 1 << 8;

      final int segmentLength = 100;
      // length of one track section in distance units
      final int sectionLength = 168960;
      // Each distance unit is 84480, half a section, so distance 12 finishes after six sections.
      // The multiplication happens before the shift.
      final int finishDistance = distance * 330 << 8;
      final int trackWidth = 11200;
      final int laneMargin = 80;
      // Starts one step early, so the first tick runs at time 0.
      int checkpointTime = -segmentLength;
      int lastLogTime = -1;
      // Used as a per-lane loss factor, so running wide costs more when trackType is 0.
      final int laneSlowdown = (trackType == 0) ? 128 : 64;
      int currentCheckpoint = 0;
      int leader = 0;
      int paceSpeed = 0;
      // Each pair of distances shares a table row, starting from distance 12 at row 0. Distances
      // above 21 use the last row, and an odd distance up to 21 moves one row down.
      int tableRow = ((distance >> 1) <= 10) ? ((distance >> 1) - 6) : (RaceSimulator.timeTable.length - 1);
      if(distance % 2 == 1 && (distance >> 1) <= 10) ++tableRow;

      // A runnerCount below 1 falls back to the array length, so runners must be set here.
      if(runnerCount < 1) runnerCount = runners.length;
      // Resets the shared log, so entries from an earlier race are overwritten.
      RaceSimulator.logSize = 0;

      int[] sampleSpeed = new int[runnerCount];
      int[] baseSpeed = new int[runnerCount];
      int[] maxSpeed = new int[runnerCount];
      int[] curSpeed = new int[runnerCount];
      int[] desiredSpeed = new int[runnerCount];
      int[] lateralSpeed = new int[runnerCount];
      int[] targetLateral = new int[runnerCount];
      int[] curTrack = new int[runnerCount];
      int[] curEnergy = new int[runnerCount];
      int[] maxAccelerate = new int[runnerCount];
      int[] curCondition = new int[runnerCount];
      int[] curTactic = new int[runnerCount];
      int[] curPosition = new int[runnerCount];
      int[] runStyle = new int[runnerCount];

      int[] state = new int[runnerCount];
      int[] rank = new int[runnerCount];
      int total = 0;
      // The expected finish time of the race, used as the base for progress.
      final int finalTotal = timeTable[tableRow][timeTable[tableRow].length - 1];

      for(int i = 0;i < runnerCount;++i) {
         sampleSpeed[i] = runners[i].getRating(trackType, trackCondition);
         total += sampleSpeed[i];
      }

      // Divides by runnerCount, so at least one runner is needed.
      final int averageRating = total / runnerCount;
      final int ratingOffset = 14080 - averageRating;
      for(int j = runnerCount - 1;j > -1;--j) {
         curCondition[j] = runners[j].getScore(trackType, trackCondition)/10;
         // Halves each rating's distance from the average and centres the field near 1408. Ratings
         // 14000 and 15000 give an average of 14500 and an offset of -420, so the horses get
         // (14250-420)/10 = 1383 and (14750-420)/10 = 1433.
         sampleSpeed[j] = (sampleSpeed[j] + averageRating) >> 1;
         sampleSpeed[j] = (sampleSpeed[j] + ratingOffset) / 10;
         maxSpeed[j] = sampleSpeed[j] + curCondition[j];
         baseSpeed[j] = sampleSpeed[j] * 3 >> 2;
         runStyle[j] = runners[j].getStat(13);
         // Starting speed depends on run style (1000, 950 or 900), adjusted by -20 to +10 through
         // the low two bits of the condition.
         curSpeed[j] = (runStyle[j] == 0) ? 1000 : ((runStyle[j] == 1) ? 950 : 900);
         curSpeed[j] += ((curCondition[j] & 0x3) - 2) * 10;
         maxAccelerate[j] = runners[j].getStamina() / 10;
         curEnergy[j] = runners[j].getStat(9) << 8;
         // Runners start 800 lateral units apart, index 0 at position 0.
         curPosition[j] = j * 800;
         lateralSpeed[j] = 0;
         state[j] = 0;
      }

      int favourite = 0;
      // If any runner already has run style 0, favourite becomes -1 and nothing changes; otherwise
      // the highest sampleSpeed wins.
      for(int k = 0;k < runnerCount;++k) {
         if(runStyle[k] == 0) {
            favourite = -1;
            break;
         }
         if(sampleSpeed[k] > sampleSpeed[favourite]) favourite = k;
      }
      if(favourite > -1) {
         // no front runner yet: the highest rated horse takes the lead
         runStyle[favourite] = 0;
         curSpeed[favourite] = 950;
      }

      int remaining = runnerCount;
      while(remaining > 0) {
         checkpointTime += segmentLength;
         // This is time-based, so it can pass 100 if the race runs longer than expected.
         progress = (checkpointTime)*100 / finalTotal;

         for(int l = runnerCount - 1;l > -1;--l) {
            if(state[l] != 5) {
               // Each runner moves forward by its speed and sideways by lateralSpeed once per
               // tick.
               curTrack[l] += curSpeed[l];
               curPosition[l] += lateralSpeed[l];

               // currentCheckpoint is shared, so it advances when the first runner crosses each
               // section boundary. At every even section before the last, the crossing time is
               // backed off by the overshoot and then stepped by 500 into the window from the
               // table entry to 2000 above it. For example, 19800 against 21000 becomes 21300.
               if(curTrack[l] >= (currentCheckpoint + 1) * sectionLength) {
                  ++currentCheckpoint;
                  if(currentCheckpoint % 2 == 0 && currentCheckpoint < (distance >> 1)) {
                     bonuses[(currentCheckpoint >> 1) - 1] = checkpointTime - (curTrack[l] - currentCheckpoint * sectionLength) / curSpeed[l];
                     while(bonuses[(currentCheckpoint >> 1) - 1] < RaceSimulator.timeTable[tableRow][(currentCheckpoint >> 1) - 1]) {
                        bonuses[(currentCheckpoint >> 1) - 1] += 500;
                     }
                     while(bonuses[(currentCheckpoint >> 1) - 1] > RaceSimulator.timeTable[tableRow][(currentCheckpoint >> 1) - 1] + 2000) {
                        bonuses[(currentCheckpoint >> 1) - 1] -= 500;
                     }
                  }
               }
               // Keeps the lateral position between 0 and trackWidth.
               if(curPosition[l] < 0) curPosition[l] = 0;
               else if(curPosition[l] > trackWidth) curPosition[l] = trackWidth;

               if(curTrack[l] > curTrack[leader]) leader = l;
               // Every 1500 ms, energy drops by 256 plus a share for running above sampleSpeed.
               // Between the second section and the second-last section, a wide lane adds to that
               // share. For example, speed 1500 with sampleSpeed 1400 in lane 0 gives 100*256/1400
               // = 18, so the drain is 274. Once energy reaches 0, only the base 256 is taken.
               if(checkpointTime % 1500 == 0) {
                  int extraDrain = 0;
                  if(curEnergy[l] > 0) {
                     int conditionAdj = curSpeed[l] - sampleSpeed[l];
                     if(curTrack[l] > sectionLength * 2 && curTrack[l] < finishDistance - sectionLength * 2) {
                        final int laneLoss = curSpeed[l] * (curPosition[l] / 800 * laneSlowdown) >> 8;
                        conditionAdj += laneLoss / 100;
                     }
                     conditionAdj = conditionAdj * desiredRate / sampleSpeed[l];
                     extraDrain = conditionAdj;
                  }
                  curEnergy[l] -= 256 + extraDrain;
               }
            }
         }

         int leading = -1;
         for(int l = 0;l < runnerCount;++l) {
            // Rank 1 is the runner furthest along. On equal track distance, the lower index ranks
            // ahead.
            rank[l] = 1;
            final int refPosition = curTrack[l];

            for(int other = runnerCount - 1;other > -1;--other) if((curTrack[other] > refPosition) || (curTrack[other] == refPosition && other < l)) ++rank[l];

            // leading is the furthest runner with run style 2, or index 0 if there is none.
            if(runStyle[l] == 2) {
               if(leading == -1 || curTrack[leading] < refPosition) leading = l;
            }
         }
         if(leading == -1) leading = 0;

         // While the leader is still running, the pace is set by the distance to the next
         // double-section boundary and the seconds left until that table entry; 21 is used once
         // that time has passed. At the start of row 0 this gives 337920/21/10 = 1609.
         if(curTrack[leader] < finishDistance) {
            int cycle = sectionLength * 2 - curTrack[leader] % (sectionLength * 2);
            int secondsLeft = (timeTable[tableRow][curTrack[leader] / (sectionLength * 2)] - checkpointTime) / 1000;
            if(secondsLeft < 1) secondsLeft = 21;
            paceSpeed = cycle / secondsLeft / 10;
         }

         for(int l = 0;l < runnerCount;++l) {
            if(state[l] != 5) {
               int changed = 0;
               final int currentTrack = curTrack[l];
               final int currentPosition = curPosition[l];
               // The crossing time is backed off by the overshoot. The runner is then frozen at
               // state 5 and the loop ends when remaining reaches 0.
               if(currentTrack >= finishDistance && state[l] != 5) {
                  finishTimes[l] = checkpointTime - (currentTrack - finishDistance) / curSpeed[l];
                  state[l] = 5;
                  --remaining;
               }
               // bits: 1 = neighbour on the lower side, 2 = runner directly ahead,
               // 4 = neighbour on the higher side, 8 = runner just ahead on the lower side
               int blocked = 0;
               for(int other = runnerCount - 1;other > -1;--other) {
                  if(other != l) {
                     final int trackPos2 = curTrack[other];
                     final int position2 = curPosition[other];
                     // Another runner within 2048 along the track sets bit 1 if it is up to 800
                     // lower sideways, or bit 4 if it is up to 800 higher.
                     if(trackPos2 >= currentTrack - 2048 && trackPos2 <= currentTrack + 2048) {
                        if(position2 >= currentPosition - 800 && position2 < currentPosition) blocked |= 1;
                        else if(position2 <= currentPosition + 800 && position2 > currentPosition) blocked |= 4;
                     }
                     // A runner overlapping within 800 sideways and up to 2048 ahead sets bit 2,
                     // and a faster runner behind it has its target capped at that runner's speed.
                     if(position2 > currentPosition - 800 && position2 < currentPosition + 800) {
                        if(trackPos2 <= currentTrack + 2048 && trackPos2 >= currentTrack) {
                           blocked |= 2;
                           if(curSpeed[l] > curSpeed[other]) {
                              desiredSpeed[l] = curSpeed[other];
                           }
                        }
                     }
                     if(trackPos2 > currentTrack && trackPos2 <= currentTrack + 800 && position2 < currentPosition && position2 >= currentPosition - 800) blocked |= 8;
                  }
               }

               // Near either edge, the side toward the edge counts as blocked.
               if(currentPosition - laneMargin < 0) {
                  blocked |= 0x1 | 0x8;
               } 
               else if(currentPosition + laneMargin > trackWidth) {
                  blocked |= 0x4;
               }

               // Tactics are revised only every 2000 ms; between revisions the last targets stay
               // in force.
               if(checkpointTime % 2000 == 0) {
                  int behind = -1;
                  int ahead = -1;
                  for(int other = runnerCount - 1;other > -1;--other) {
                     // Neighbours are found by rank, one place behind and one place ahead.
                     if(rank[other] == rank[l] + 1) behind = other;
                     else if(rank[other] == rank[l] - 1) ahead = other;
                  }
                  // A lone runner has nobody behind and goes by its own pace.
                  if(behind == -1) behind = l;

                  switch(state[l]) {
                     case 0:
                        desiredSpeed[l] = paceSpeed;
                        // A runner leaves the start phase when the clock-based check passes (5 of
                        // 16 values) or after half a section.
                        if((System.currentTimeMillis() >> 1 & 0xFL) < 5L || currentTrack >= sectionLength >> 1) {
                           state[l] = 1;
                           targetLateral[l] = -80;
                        }
                        break;
                     case 1:
                     case 2:
                        // A front-runner in first place holds at least the pace. It matches a
                        // faster runner within 8192, eases when 1600 or more sideways, and eases
                        // when more than 16384 ahead of the leading style-2 runner. Otherwise it
                        // adjusts to the runner just behind according to the gap. A front-runner
                        // not in first place closes on the leader.
                        if(runStyle[l] == 0) {
                           if(rank[l] == 1) {
                              int rival = -1;
                              for(int k = 0;k < runnerCount;++k) {
                                 if(currentTrack < curTrack[k] + 8192 && curSpeed[k] > curSpeed[l] && (rival == -1 || curSpeed[rival] < curSpeed[k])) rival = k;
                              }
                              if(desiredSpeed[l] < paceSpeed) {
                                 desiredSpeed[l] = paceSpeed;
                              } 
                              else if(rival > -1) {
                                 desiredSpeed[l] = curSpeed[rival];
                              }
                              else if(currentPosition >= 1600) {
                                 desiredSpeed[l] = curSpeed[l] - maxAccelerate[l];
                              }
                              else if(currentTrack > curTrack[leading] + 16384) {
                                 desiredSpeed[l] = curSpeed[leading] - maxAccelerate[l];
                              }
                              else if(runStyle[behind] == 0 && currentTrack > curTrack[behind] + 2048) {
                                 desiredSpeed[l] = curSpeed[behind];
                              }
                              else if (currentTrack > curTrack[behind] + 8192) {
                                desiredSpeed[l] = curSpeed[behind] - maxAccelerate[l];
                              } 
                              else if (currentTrack < curTrack[behind] + 2048) {
                                 desiredSpeed[l] = curSpeed[behind] + maxAccelerate[l];
                              }
                              else if (currentTrack < curTrack[behind] + 4096) {
                                 desiredSpeed[l] = desiredSpeed[behind];
                              }
                           } 
                           else {
                              if(desiredSpeed[l] < paceSpeed) {
                                 desiredSpeed[l] = paceSpeed;
                              } 
                              else if(currentPosition >= 1600) {
                                 desiredSpeed[l] = curSpeed[l] - maxAccelerate[l];
                              } 
                              else if(curTrack[leader] > currentTrack + 8192) {
                                 desiredSpeed[l] = maxSpeed[l];
                              } 
                              else {
                                 desiredSpeed[l] = curSpeed[leader] + maxAccelerate[l] * ((curTrack[leader] - currentTrack) / 2048);
                              }
                           }
                        } 
                        else if(runStyle[l] == 1) {
                           if((System.currentTimeMillis() >> 1 & 0xFL) < 5L) {
                              runStyle[l] = 0;
                           }

                           if(currentPosition >= 1600) {
                              desiredSpeed[l] = curSpeed[l] - maxAccelerate[l];
                           } 
                           else if(rank[l] == 1) {
                              desiredSpeed[l] = desiredSpeed[behind] - (maxAccelerate[l] >> 1);
                           } 
                           else if(curTrack[leader] > currentTrack + 8192) {
                              desiredSpeed[l] = curSpeed[leader] + maxAccelerate[l];
                           } 
                           else if(curTrack[leader] > currentTrack + 2048) {
                              desiredSpeed[l] = curSpeed[leader];
                           }

                        } 
                        else {
                           if(((System.currentTimeMillis() >> 1) & 0xFL) < 5L) {
                              runStyle[l] = 1;
                           }

                           if(curTrack[leader] > currentTrack + 12288) {
                              desiredSpeed[l] = curSpeed[leader] + maxAccelerate[l];
                           } 
                           else if(rank[l] > 1 && curTrack[leader] > currentTrack + 8192) {
                              desiredSpeed[l] = curSpeed[leader];
                           } 
                           else {
                              desiredSpeed[l] = desiredSpeed[leader] - (maxAccelerate[l] >> 1);
                           }
                        }

                        // A free lower side moves the runner inward at -80. Otherwise, a clear
                        // path ahead holds the lane. Otherwise, a free higher side moves it out at
                        // +40. Tactic 4 blocks the inward move until the runner has passed through
                        // tactic 2.
                        if ((blocked & 0x1) == 0 && (blocked & 0x8) == 0 && curTactic[l] != 4) {
                           curTactic[l] = 1;
                           targetLateral[l] = -80;
                        } 
                        else if((blocked & 0x2) == 0) {
                           curTactic[l] = 2;
                           targetLateral[l] = 0;
                        } 
                        else if((blocked & 0x2) > 0 && (blocked & 0x4) == 0 && curTactic[l] != 4) {
                           curTactic[l] = 4;
                           targetLateral[l] = 40;
                        }

                        // For distance 12, state 2 starts at 3 sections, which also turns the
                        // runner into a front-runner. State 3 starts at 4 sections, and the finish
                        // is at 6.
                        if(state[l] == 1 && currentTrack >= (distance >> 2) * sectionLength) {
                           state[l] = 2;
                           runStyle[l] = 0;
                        }
                        else if(state[l] == 2 && currentTrack >= (distance * 3 >> 3) * sectionLength) {
                           state[l] = 3;

                           // final sprint streak
                           final int sprintReserve = (curEnergy[l] - (finishDistance - currentTrack) / sampleSpeed[l] * 100 / 1500 * desiredRate) * sampleSpeed[l] / desiredRate >> 8;
                           // The reserve is the energy left after the estimated drain to the
                           // finish at sampleSpeed (ticks left × 100 ms ÷ 1500 × 256), scaled by
                           // sampleSpeed/256 and shifted down by 8. The sprint bonus is the
                           // reserve, capped at the condition.
                           if(sprintReserve > 0) {
                              desiredSpeed[l] = sampleSpeed[l] + ((curCondition[l] < sprintReserve) ? curCondition[l] : sprintReserve);
                              maxSpeed[l] = desiredSpeed[l];
                           }
                        }
                        break;
                     case 3:
                        if(currentTrack < finishDistance) {
                           // Distance 17 uses a fixed target of 100500 ms instead of the last table
                           // entry.
                           int finishTime = (distance == 17) ? 100500 : timeTable[tableRow][timeTable[tableRow].length - 1];
                           final int distanceLeft = finishDistance - currentTrack;
                           int finishTimeDiff = (finishTime - checkpointTime) / 1000;
                           if(finishTimeDiff < 1) finishTimeDiff = 21;
                           paceSpeed = distanceLeft / finishTimeDiff / 10;
                        }
                        // This can only lower maxSpeed.
                        if(paceSpeed < maxSpeed[l]) maxSpeed[l] = paceSpeed;
                        desiredSpeed[l] = maxSpeed[l];
                        // A leader more than 2048 clear matches the runner behind; the others
                        // steer around a runner ahead when it blocks them.
                        if(rank[l] == 1 && currentTrack > curTrack[behind] + 2048) desiredSpeed[l] = curSpeed[behind];
                        else if((blocked & 0x2) == 0) targetLateral[l] = 0;
                        else if(lateralSpeed[l] == 0) {
                           if((blocked & 0x1) == 0) targetLateral[l] = -80;
                           else targetLateral[l] = 80;
                        }
                        break;
                     case 4:
                        desiredSpeed[l] = maxSpeed[l] = sampleSpeed[l];
                        if((blocked & 0x2) == 0) targetLateral[l] = 0;
                        else if(lateralSpeed[l] == 0) {
                           if((blocked & 0x1) == 0) targetLateral[l] = -80;
                           else targetLateral[l] = 80;
                        }
                        break;
                     case 5:
                        // Reached when the runner crossed the line on this tick.
                        desiredSpeed[l] = 0;
                        break;
                  }
               }
               // Sideways motion stops, and the target is dropped, when the side it heads toward
               // is blocked.
               if((lateralSpeed[l] < 0 && (blocked & 0x1) > 0) || (lateralSpeed[l] > 0 && (blocked & 0x4) > 0)) {
                  lateralSpeed[l] = 0;
                  changed = 1;
               }

               if((targetLateral[l] < 0 && (blocked & 0x1) > 0) || (targetLateral[l] > 0 && (blocked & 0x4) > 0)) targetLateral[l] = 0;

               // The target is kept between baseSpeed (three quarters of sampleSpeed) and
               // maxSpeed.
               if(desiredSpeed[l] > maxSpeed[l]) desiredSpeed[l] = maxSpeed[l];
               else if(desiredSpeed[l] < baseSpeed[l]) desiredSpeed[l] = baseSpeed[l];

               // In the middle part of the race, each 800 lateral units costs a percentage;
               // position 4000 with factor 128 gives 5*128>>8 = 2, so the target becomes 98%.
               if(currentTrack > sectionLength * 2 && currentTrack < finishDistance - sectionLength * 2) {
                  final int laneLoss = currentPosition / 800 * laneSlowdown >> 8;
                  desiredSpeed[l] = desiredSpeed[l] * (100 - laneLoss) / 100;
               }

               if(curSpeed[l] < desiredSpeed[l]) {
                  // Acceleration is doubled in the start phase, and each step stops at the target.
                  curSpeed[l] += ((state[l] == 0) ? (maxAccelerate[l] << 1) : maxAccelerate[l]);
                  changed = 1;
                  if(curSpeed[l] > desiredSpeed[l]) curSpeed[l] = desiredSpeed[l];
               } 
               else if(curSpeed[l] > desiredSpeed[l]) {
                  curSpeed[l] -= maxAccelerate[l];
                  changed = 1;
                  if(curSpeed[l] < desiredSpeed[l]) curSpeed[l] = desiredSpeed[l];
               }
               if(targetLateral[l] != lateralSpeed[l]) {
                  lateralSpeed[l] = targetLateral[l];
                  changed = 1;
               }
               // Each change is logged as the time (only when it differs from the last logged
               // time), the runner index and a packed int: lateral×10 in the upper 16 bits and
               // speed×10 in the lower. For example, -80 and 1500 give (-800 << 16) | 15000.
               if (changed != 0) {
                  // One tick adds up to three ints, so the log grows by 2000 when fewer than four
                  // slots remain.
                  if(RaceSimulator.logSize + 4 > RaceSimulator.positionLog.length) {
                     final int[] tmpPositionLog = new int[RaceSimulator.logSize + 2000];
                     System.arraycopy(RaceSimulator.positionLog,0,tmpPositionLog,0,RaceSimulator.logSize);
                     positionLog = tmpPositionLog;
                  }

                  if(checkpointTime != lastLogTime) {
                     lastLogTime = checkpointTime;
                     positionLog[RaceSimulator.logSize++] = checkpointTime;
                  }
                  positionLog[RaceSimulator.logSize++] = l;
                  positionLog[RaceSimulator.logSize++] = lateralSpeed[l] * 10 << 16 | curSpeed[l] * 10;
               }
            }
         }
      }
      logEnd = RaceSimulator.logSize;

      int maxFinishTime = 0;
      // Despite its name, maxFinishTime ends up as the index of the earliest finisher.
      for(int i = 1;i < runnerCount;++i) {
         if(finishTimes[i] < finishTimes[maxFinishTime]) maxFinishTime = i;
      }
      // Moves the winner to the expected finish time plus 0 to 998 ms taken from the clock; winner
      // 60000, target 68000 and 300 give a shift of 8300 and a winner at 68300. If the winner is
      // already later than that, no shift is made.
      final int timeShift = (int)((((distance == 17) ? 100500 : timeTable[tableRow][timeTable[tableRow].length - 1])) - finishTimes[maxFinishTime] + System.currentTimeMillis()%999L);
      if(timeShift > 0) {
         for(int i = 0;i < runnerCount;++i) {
            finishTimes[i] += timeShift;
         }
      }
      getFinishOrder();
      for(int i = 0;i < runnerCount - 1;++i) {
         // Of two equal times, the runner with the lower sampleSpeed, or the first one when the
         // speeds are equal, loses 10 ms. The order is rebuilt after each change.
         if(finishTimes[finishOrder[i]] == finishTimes[finishOrder[i + 1]]) {
            if(sampleSpeed[finishOrder[i]] > sampleSpeed[finishOrder[i + 1]]) {
               finishTimes[finishOrder[i + 1]] += 10;
            }
            else {
               finishTimes[finishOrder[i]] += 10;
            }
            // Rechecks the same position after the re-sort, since the added 10 ms can create a new
            // tie.
            --i;
            getFinishOrder();
         }
      }
      progress = 100;
      // Drops any packed data left over from readResults.
      rawData = null; rawLength = 0;
   }

   private void decodePositions()
   {
      // bits holds unread data aligned to its top bit, and bitsAvail counts its free low bits,
      // starting at 32 for an empty buffer. Past rawLength no bytes are added, so later codes read
      // as zero.
      int bits = 0;
      int bitsAvail = 32;
      int byteIdx = 0;

      for(int l = 0;l < logEnd; ++l) {
         // The shared log may hold an earlier race, so each entry starts from zero.
         positionLog[l] = 0;
         // Fills the upper 16-bit half first, then the lower half.
         for(int half = 1;half > -1;--half) {
            // Refills a byte at a time while at least 8 bits are free, so at least 25 bits are
            // held before a 5-bit code is taken.
            while(bitsAvail > 7 && byteIdx < rawLength) {
               final int rawByte = rawData[byteIdx++] & 0xFF;
               bits |= rawByte << bitsAvail - 8;
               bitsAvail -= 8;
            }
            int decoded = bits >>> 27;
            bits <<= 5;
            bitsAvail += 5;

            // Codes 14 and 15 map to fixed constants, and 31 escapes to the next 16 raw bits; any
            // other code is its own value.
            if(decoded == 14) decoded = 800;
            else if(decoded == 15) decoded = 64736;
            else if(decoded == 31) {
               decoded = bits >>> 16;
               bits <<= 16;
               bitsAvail += 16;
            }
            positionLog[l] |= decoded << (half << 4);
         }
      }
      rawData = null;
   }

}
