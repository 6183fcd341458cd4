package app.race;

import java.util.Random;

////////////////////////////////////////////////////////////////////////////////////////

// ScoreCalculator.java - Assigns table values to the runners of a race and computes
//                        the payouts for the race and for bet layouts.

////////////////////////////////////////////////////////////////////////////////////////

public class ScoreCalculator {
  /** <code>assignSlots()</code> - Sorts the runners by rating and assigns them the value
    *   pairs of a randomly chosen table row, the table being chosen by the runner count.
    * @param race    The running race.
    * @return A two-dimensional array of the value pairs for all runners; all zero when no
    *         table exists for the runner count. */
  public static final int[][] assignSlots(RaceSimulator race) {
    // A new Random per call, so each race draws its row independently of earlier boards.
    Random randomGenerator = new Random();
    int[][] scores = new int[race.runnerCount][2];
    int[] unsorted = new int[race.runnerCount];
    int[] raceSort = new int[race.runnerCount];
    byte[][] choiceArray;

    // The sort key weights stat 4 by 100 and stat 5 by 10 on top of the track rating, so a
    // one-point change in stat 4 outweighs a nine-point change in stat 5 unless the ratings differ
    // by more.
    for (int i = 0; i < unsorted.length; i++) {
      unsorted[i] = race.runners[i].getRating(race.trackType, 5);
      unsorted[i] += (race.runners[i].getStat(4) * 100);
      unsorted[i] += (race.runners[i].getStat(5) * 10);
      // raceSort starts as the identity so the sort reorders runner indices and leaves the keys in
      // place.
      raceSort[i] = i;
    } // for (int i = 0; i < unsorted.length; i++)
    // Bubble sort on indices, highest key first. The strict ">" never swaps equal keys, so tied
    // runners keep their race order.
    for (int i = 0; i < (unsorted.length - 1); i++) {
      for (int j = 0; j < (unsorted.length - i - 1); j++) {
        if (unsorted[raceSort[j + 1]] > unsorted[raceSort[j]]) {
          int temp = raceSort[j + 1];

          raceSort[j + 1] = raceSort[j];
          raceSort[j] = temp;
        } // if (unsorted[raceSort[j + 1]] > unsorted[raceSort[j]])
      } // for (int j = 0; j < (unsorted.length - i - 1); j++)
    } // for (int i = 0; i < (unsorted.length - 1); i++)
    // Each table row holds 2 * runnerCount bytes, so a table may only be used for the runner count
    // it was built for.
    switch (race.runnerCount) {
      case 8:  choiceArray = typeOneTable; break;
      case 9:  choiceArray = typeNineTable; break;
      case 10: choiceArray = typeTenTable; break;
      case 11: choiceArray = typeElevenTable; break;
      case 12: choiceArray = typeTwelveTable; break;
      case 13: choiceArray = typeThirteenTable; break;
      case 14: choiceArray = typeFourteenTable; break;
      // Other runner counts have no table, and every runner keeps the pair (0, 0).
      default: return scores;
    } // switch (race.runnerCount)
    // "& 255" gives 0 to 255 before the modulo, so the index is never negative. With five rows,
    // 256 % 5 leaves row 0 chosen 52 times in 256 and the others 51.
    byte[] selection = choiceArray[(randomGenerator.nextInt() & 255) % choiceArray.length];

    // Rank i takes bytes 2i and 2i+1 of the row, so the highest-keyed runner gets the first pair.
    // The second byte of each pair is the divisor, 1 or 2.
    for (int i = 0; i < raceSort.length; i++) {
      scores[raceSort[i]][0] = selection[(i * 2)];
      scores[raceSort[i]][1] = selection[(i * 2) + 1];
    } // for (int i = 0; i < raceSort.length; i++)
    return scores;
  } // public static final int[][] assignSlots(RaceSimulator race)

  /** <code>computeScores()</code> - Computes the payouts for the race from its finish order.
    *   Payouts below 210 are raised to 210, others are cut to a multiple of ten.
    * @param race    The running race.
    * @param scores   Value pairs obtained in <code>assignSlots()</code>.
    * @return An integer array of the nine payouts, or <code>null</code> without a finish order. */
  public static final int[] computeScores(RaceSimulator race, int[][] scores) {
    int[] finishOrder = race.getFinishOrder();

    // Without a finish order nothing is computed, and callers must handle the null.
    if (finishOrder == null) {
      return null;
    } else {
      long[] relayScores = new long[9];
      int[] payouts = new int[9];
      long scoreOne = 0;

      // Entries 0 to 5 price the first three finishers at a stake of 2 with the divisor of types
      // 0, 1 and 2. The first finisher gets all three, the second types 1 and 2, and the third
      // only type 2.
      relayScores[0] = computeRunnerValue(finishOrder[0], toTenths(2), scores, 0);
      relayScores[1] = computeRunnerValue(finishOrder[0], toTenths(2), scores, 1);
      relayScores[2] = computeRunnerValue(finishOrder[0], toTenths(2), scores, 2);
      relayScores[3] = computeRunnerValue(finishOrder[1], toTenths(2), scores, 1);
      relayScores[4] = computeRunnerValue(finishOrder[1], toTenths(2), scores, 2);
      relayScores[5] = computeRunnerValue(finishOrder[2], toTenths(2), scores, 2);
      // The two-place product is halved. For example, 70 * 35 / 10 = 245 becomes 122 after ">> 1",
      // which drops odd tenths.
      relayScores[6] = multiplyScaled(computeRunnerValue(finishOrder[0], toTenths(2), scores, 0), computeRunnerValue(finishOrder[1], toTenths(2), scores, 1)) >> 1;
      relayScores[7] = multiplyThreeScaled(computeRunnerValue(finishOrder[0], toTenths(2), scores, 0), computeRunnerValue(finishOrder[1], toTenths(2), scores, 1), computeRunnerValue(finishOrder[2], toTenths(2), scores, 2)) >> 1;
      // scoreOne applies the same halving for divisor 2 as computeRunnerValue. For value 20 with
      // divisor 2, it gives 200 >> 1 = 100, which counts as not above the 10.0 threshold.
      scoreOne = toTenths(scores[finishOrder[3]][0]);
      if (scores[finishOrder[3]][1] == 2) {
        scoreOne >>= 1;
      } // if (scores[finishOrder[3]][1] == 2)
      // The threshold agrees with isLongShot. Values up to 10 with divisor 1, or up to 20 with
      // divisor 2, get factor 5; higher values get factor 10.
      if (scoreOne <= toTenths(10)) {
        relayScores[8] = multiplyScaled(relayScores[7], toTenths(5));
      } else {
        relayScores[8] = multiplyScaled(relayScores[7], toTenths(10));
      } // else
      for (int i = 0; i < relayScores.length; i++) {
        // toTenths(100) then toWhole makes each payout ten times the tenths value. For example, 70
        // tenths gives 1000 * 70 / 10 = 7000, then 700.
        payouts[i] = toWhole(multiplyScaled(toTenths(100), relayScores[i]));
        // 210 is the floor for every payout.
        if (payouts[i] < 210) {
          payouts[i] = 210;
        } else if ((payouts[i] % 10) != 0) {
          // Drops the last digit, which equals (p / 10) * 10. For example, 347 becomes 340.
          payouts[i] = ((payouts[i] / 100) * 100) + (((payouts[i] % 100) / 10) * 10);
        } // else if ((payouts[i] % 10) != 0)
      } // for (int i = 0; i < relayScores.length; i++)
      return payouts;
    } // else
  } // public static final int[] computeScores(RaceSimulator race, int[][] scores)

  /** <code>evaluateActions()</code> - Evaluates the entries of a bet layout by checking their
    *   selected positions against the finish order.
    * @param layout      The bet layout holding the entries.
    * @param scores      Value pairs obtained in <code>assignSlots()</code>.
    * @param finishOrder The finish order from the race.
    * @return The payout of each entry of the layout. */
  public static final long[] evaluateActions(BetLayout layout, int[][] scores, int[] finishOrder) {
    // 14 slots match the largest runner count that has a table, and the same buffer is reused for
    // every entry.
    int[] positions = new int[14];
    int betCount = layout.getEntryCount();
    long payoutSum = 0;
    long[] racePays = new long[betCount];

    for (int i = 0; i < betCount; i++) {
      int kind = layout.getKind(i);
      int format = layout.getFormat(i);
      // The layout gives the stake in whole units, and it is held in tenths from here on.
      long stake = toTenths(layout.getRaceNumber(i));

      switch (kind) {
        case 0: {
          // Selections come in 1-based, and every branch decrements them to 0-based runner indices
          // before comparing them with finishOrder.
          int positionLength = layout.readSelections(i, 0, positions);

          // Kind 0 pays only on the winner. Each matching selection adds its own value, so a
          // runner listed twice pays twice.
          for (int j = 0; j < positionLength; j++) {
            positions[j]--;
            if (positions[j] == finishOrder[0]) {
              racePays[i] += computeRunnerValue(positions[j], stake, scores, kind);
            } // if (positions[j] == finishOrder[0])
          } // for (int j = 0; j < positionLength; j++)
          payoutSum += racePays[i];
        } break;
        case 1: {
          int positionLength = layout.readSelections(i, 0, positions);

          for (int j = 0; j < positionLength; j++) {
            positions[j]--;
          } // for (int j = 0; j < positionLength; j++)
          for (int j = 0; j < positionLength; j++) {
            // Kind 1 pays on either of the first two places, and kind 2 below pays on any of the
            // first three. Each uses its own kind as the divisor type.
            if (positions[j] == finishOrder[0] || positions[j] == finishOrder[1]) {
              racePays[i] += computeRunnerValue(positions[j], stake, scores, kind);
            } // if (positions[j] == finishOrder[0] || positions[j] == finishOrder[1])
          } // for (int j = 0; j < positionLength; j++)
          payoutSum += racePays[i];
        } break;
        case 2: {
          int positionLength = layout.readSelections(i, 0, positions);

          for (int j = 0; j < positionLength; j++) {
            positions[j]--;
          } // for (int j = 0; j < positionLength; j++)
          for (int j = 0; j < positionLength; j++) {
            if (positions[j] == finishOrder[0] || positions[j] == finishOrder[1]
            ||  positions[j] == finishOrder[2]) {
              racePays[i] += computeRunnerValue(positions[j], stake, scores, kind);
            } // if (positions[j] == finishOrder[0] || positions[j] == finishOrder[1] || positions[j] == finishOrder[2])
          } // for (int j = 0; j < positionLength; j++)
          payoutSum += racePays[i];
        } break;
        case 3: {
          switch (format) {
            // Format 0 requires the exact order, and only the first two selections are read.
            case 0: {
              layout.readSelections(i, 0, positions);
              positions[0]--;
              positions[1]--;
              if (positions[0] == finishOrder[0] && positions[1] == finishOrder[1]) {
                racePays[i] = multiplyScaled(stake, multiplyScaled(computeRunnerValue(positions[0], toTenths(2), scores, 0), computeRunnerValue(positions[1], toTenths(2), scores, 1)) >> 1);
                payoutSum += racePays[i];
              } // if (positions[0] == finishOrder[0] && positions[1] == finishOrder[1])
            } break;
            case 16: {
              racePays[i] = evaluateGroup(stake, i, layout, 2, scores, positions, finishOrder);
              payoutSum += racePays[i];
            } break;
            // Format 8 accepts the selections in any order. The else-if lets each selection fill
            // at most one place, and each place stays -1 until some selection matches it.
            case 8: {
              int positionLength = layout.readSelections(i, 0, positions);
              int firstFinish = -1;
              int secondFinish = -1;

              for (int j = 0; j < positionLength; j++) {
                positions[j]--;
              } // for (int j = 0; j < positionLength; j++)
              for (int j = 0; j < positionLength; j++) {
                if (positions[j] == finishOrder[0]) {
                  firstFinish = positions[j];
                } else if (positions[j] == finishOrder[1]) {
                    secondFinish = positions[j];
                } // else if (positions[j] == finishOrder[1])
              } // for (int j = 0; j < positionLength; j++)
              // A payout needs every place filled. Otherwise racePays[i] stays 0.
              if (firstFinish != -1 && secondFinish != -1) {
                racePays[i] = multiplyScaled(stake, multiplyScaled(computeRunnerValue(firstFinish, toTenths(2), scores, 0), computeRunnerValue(secondFinish, toTenths(2), scores, 1)) >> 1);
                payoutSum += racePays[i];
              } // if (firstFinish != -1 && secondFinish != -1)
            } break;
          } // switch (format)
        } break;
        case 4: {
          switch (format) {
            case 0: {
              layout.readSelections(i, 0, positions);
              positions[0]--;
              positions[1]--;
              positions[2]--;
              if (positions[0] == finishOrder[0] && positions[1] == finishOrder[1] && positions[2] == finishOrder[2]) {
                racePays[i] = multiplyScaled(stake, multiplyThreeScaled(computeRunnerValue(positions[0], toTenths(2), scores, 0), computeRunnerValue(positions[1], toTenths(2), scores, 1), computeRunnerValue(positions[2], toTenths(2), scores, 2)) >> 1);
                payoutSum += racePays[i];
              } // if (positions[0] == finishOrder[0] && positions[1] == finishOrder[1] && positions[2] == finishOrder[2])
            } break;
            case 16: {
              racePays[i] = evaluateGroup(stake, i, layout, 3, scores, positions, finishOrder);
              payoutSum += racePays[i];
            } break;
            case 8: {
              int positionLength = layout.readSelections(i, 0, positions);
              int[] finishPositions = new int[3];

              finishPositions[0] = finishPositions[1] = finishPositions[2] = -1;
              for (int j = 0; j < positionLength; j++) {
                positions[j]--;
              } // for (int j = 0; j < positionLength; j++)
              for (int j = 0; j < positionLength; j++) {
                if (positions[j] == finishOrder[0]) {
                  finishPositions[0] = positions[j];
                } else if (positions[j] == finishOrder[1]) {
                    finishPositions[1] = positions[j];
                } else if (positions[j] == finishOrder[2]) {
                    finishPositions[2] = positions[j];
                } // else if (positions[j] == finishOrder[2])
              } // for (int j = 0; j < positionLength; j++)
              if (finishPositions[0] != -1 && finishPositions[1] != -1 && finishPositions[2] != -1) {
                racePays[i] = multiplyScaled(stake,
                multiplyThreeScaled(computeRunnerValue(finishPositions[0], toTenths(2), scores, 0),
                                    computeRunnerValue(finishPositions[1], toTenths(2), scores, 1),
                                    computeRunnerValue(finishPositions[2], toTenths(2), scores, 2)) >> 1);
                payoutSum += racePays[i];
              } // if (finishPositions[0] != -1 && finishPositions[1] != -1 && finishPositions[2] != -1)
            } break;
          } // switch (format)
        } break;
        case 5: {
          switch (format) {
            case 0: {
              layout.readSelections(i, 0, positions);
              positions[0]--;
              positions[1]--;
              positions[2]--;
              positions[3]--;
              if (positions[0] == finishOrder[0] && positions[1] == finishOrder[1] && positions[2] == finishOrder[2] && positions[3] == finishOrder[3]) {
                // Four places take the three-place product halved, then the long-shot factor of
                // the fourth finisher, 5 or 10, then the stake. Each multiplyScaled truncates, so
                // changing this order can change the result by a tenth.
                racePays[i] = multiplyThreeScaled(computeRunnerValue(positions[0], toTenths(2), scores, 0), computeRunnerValue(positions[1], toTenths(2), scores, 1), computeRunnerValue(positions[2], toTenths(2), scores, 2)) >> 1;
                racePays[i] = multiplyScaled(racePays[i], toTenths((isLongShot(positions[3], scores) == true) ? 10 : 5));
                racePays[i] = multiplyScaled(racePays[i], stake);
                payoutSum += racePays[i];
              } // if (positions[0] == finishOrder[0] && positions[1] == finishOrder[1] && positions[2] == finishOrder[2] && positions[3] == finishOrder[3])
            } break;
            case 16: {
              racePays[i] = evaluateGroup(stake, i, layout, 4, scores, positions, finishOrder);
              payoutSum += racePays[i];
            } break;
            case 8: {
              int positionLength = layout.readSelections(i, 0, positions);
              int[] finishPositions = new int[4];

              finishPositions[0] = finishPositions[1] = finishPositions[2] = finishPositions[3] = -1;
              for (int j = 0; j < positionLength; j++) {
                positions[j]--;
              } // for (int j = 0; j < positionLength; j++)
              for (int j = 0; j < positionLength; j++) {
                if (positions[j] == finishOrder[0]) {
                  finishPositions[0] = positions[j];
                } else if (positions[j] == finishOrder[1]) {
                    finishPositions[1] = positions[j];
                } else if (positions[j] == finishOrder[2]) {
                    finishPositions[2] = positions[j];
                } else if (positions[j] == finishOrder[3]) {
                    finishPositions[3] = positions[j];
                } // else if (positions[j] == finishOrder[3])
              } // for (int j = 0; j < positionLength; j++)
              if (finishPositions[0] != -1 && finishPositions[1] != -1 && finishPositions[2] != -1
              &&  finishPositions[3] != -1) {
                long tempPays = multiplyThreeScaled(computeRunnerValue(finishPositions[0], toTenths(2), scores, 0),
                                                    computeRunnerValue(finishPositions[1], toTenths(2), scores, 1),
                                                    computeRunnerValue(finishPositions[2], toTenths(2), scores, 2)) >> 1;

                racePays[i] = multiplyScaled(tempPays, toTenths((isLongShot(finishPositions[3], scores) == true) ? 10 : 5));
                // Here the stake comes first in multiplyScaled. The product is the same, since the
                // truncation happens after the multiply.
                racePays[i] = multiplyScaled(stake, racePays[i]);
                payoutSum += racePays[i];
              } // if (finishPositions[0] != -1 && finishPositions[1] != -1 && finishPositions[2] != -1 && finishPositions[3] != -1)
            } break;
          } // switch (format)
        } break;
      } // switch (kind)
    } // for (int i = 0; i < betCount; i++)
    // Entries with an unknown kind or format, or with no match, pay 0.
    return racePays;
  } // public static final long[] evaluateActions(BetLayout layout, int[][] scores, int[] finishOrder)

  /** <code>evaluateGroup()</code> - Evaluates a grouped entry, each group holding the
    *   selections for one finish place.
    * @param stake  The stake of the entry in tenths.
    * @param actionIndex Index of the entry in the layout.
    * @param actions     The bet layout holding the entry.
    * @param arrayMax    The number of groups to check (2 to 4).
    * @param scores      Value pairs obtained in <code>assignSlots()</code>.
    * @param positions   Buffer for the selections of a group.
    * @param finishOrder The finish order from the race.
    * @return The payout of the entry, or -1 for an unsupported group count. */
  private static final long evaluateGroup(
    long stake, int actionIndex, BetLayout actions, int arrayMax, int[][] scores,
    int[] positions, int[] finishOrder) {
    // Unfilled entries stay 0, so a group that fails to match zeroes the whole product.
    long[] pays = new long[arrayMax];

    for (int i = 0; i < arrayMax; i++) {
      // Group i holds the selections allowed for finish place i.
      int positionLength = actions.readSelections(actionIndex, i, positions);

      for (int j = 0; j < positionLength; j++) {
        positions[j]--;
      } // for (int j = 0; j < positionLength; j++)
      int finishPosition = -1;

      // Only the first selection matching the place counts, so duplicates in a group do not add.
      for (int j = 0; j < positionLength; j++) {
        if (finishOrder[i] == positions[j]) {
          finishPosition = j;
          break;
        } // if (finishOrder[i] == positions[j])
      } // for (int j = 0; j < positionLength; j++)
      if (finishPosition != -1) {
        switch (i) {
          case 0: pays[i] = computeRunnerValue(positions[finishPosition], toTenths(2), scores, 0); break;
          case 1: pays[i] = computeRunnerValue(positions[finishPosition], toTenths(2), scores, 1); break;
          case 2: pays[i] = computeRunnerValue(positions[finishPosition], toTenths(2), scores, 2); break;
          // The fourth place takes no runner value, only the factor 5.0 or 10.0 (50 or 100
          // tenths).
          case 3: pays[i] = toTenths((isLongShot(positions[finishPosition], scores) == true) ? 10 : 5);
        } // switch (i)
      } else {
        // Once a place is missed, later groups are not read.
        break;
      } // else
    } // for (int i = 0; i < arrayMax; i++)
    switch (arrayMax) {
      case 2:  return multiplyScaled(stake, multiplyScaled(pays[0], pays[1]) >> 1);
      case 3:  return multiplyScaled(stake, multiplyThreeScaled(pays[0], pays[1], pays[2]) >> 1);
      // Four groups use the same order as the exact four-place entry: halve the three-place
      // product, apply the factor, then the stake.
      case 4:  return multiplyScaled(stake, multiplyScaled(multiplyThreeScaled(pays[0], pays[1], pays[2]) >> 1, pays[3]));
      default: return -1; // Invalid arrayMax passed to method
    } // switch (arrayMax)
  } // private static final long evaluateGroup(long stake, int actionIndex, BetLayout actions, int arrayMax, int[][] scores, int[] positions, int[] finishOrder)

  /** <code>toTenths()</code> - Returns a whole value as a long integer in tenths.
    * @param targetValue Value to convert to tenths.
    * @return The target value in tenths. */
  public static final long toTenths(int targetValue) {
    // The 10L literal keeps the multiply in long arithmetic.
    return (targetValue * 10L);
  } // public static final long toTenths(int targetValue)

  /** <code>isLongShot()</code> - Determines whether a specified position is considered a
    *   long shot. It is considered a long shot if its value is above 10 with a divisor of 1,
    *   or above 20 with a divisor of 2.
    * @param position The position to validate.
    * @param scores The value pairs of the runners.
    * @return <code>true</code> if the runner is considered a long shot; <code>false</code>
    *         otherwise. */
  private static final boolean isLongShot(int position, int[][] scores) {
    // The pair's second value is the divisor. A runner is a long shot above 10 with divisor 1, or
    // above 20 with divisor 2, so both cases mean more than 10 after dividing.
    if (scores[position][1] == 1 && scores[position][0] > 10) {
      return true;
    } else if (scores[position][1] == 2 && scores[position][0] > 20) {
        return true;
    } // else if (scores[position][1] == 2 && scores[position][0] > 20)
    return false;
  } // private static final boolean isLongShot(int position, int[][] scores)

  /** <code>multiplyScaled()</code> - Multiplies two tenths values.
    * @param firstNumber   First number to multiply.
    * @param secondNumber  Second number to multiply.
    * @return The product in tenths. */
  public static final long multiplyScaled(long firstNumber, long secondNumber) {
    // Two tenths values multiply to hundredths, and dividing by 10 returns tenths, truncated
    // toward zero. For example, 25 * 20 / 10 = 50.
    return ((firstNumber * secondNumber) / 10);
  } // public static final long multiplyScaled(long firstNumber, long secondNumber)

  /** <code>multiplyThreeScaled()</code> - Multiplies three tenths values.
    * @param firstNumber   First number to multiply.
    * @param secondNumber  Second number to multiply.
    * @param thirdNumber   Third number to multiply.
    * @return The product in tenths. */
  public static final long multiplyThreeScaled(long firstNumber, long secondNumber, long thirdNumber) {
    // Three tenths values give thousandths, and dividing by 10 twice returns tenths.
    return ((firstNumber * secondNumber * thirdNumber) / 10 / 10);
  } // public static final long multiplyThreeScaled(long firstNumber, long secondNumber, long thirdNumber)

  /** <code>toWhole()</code> - Returns a tenths-scale long integer as an integer in whole value,
    *   rounded toward zero.
    * @param targetValue Value to convert to a whole value.
    * @return The target value in whole units. */
  public static final int toWhole(long targetValue) {
    return (int)(targetValue / 10);
  } // public static final int toWhole(long targetValue)

  /** <code>divideScaled()</code> - Divides one tenths value by another.
    * @param firstNumber   The dividend.
    * @param secondNumber  The divisor.
    * @return The quotient in tenths, or 0 when the divisor is 0. */
  public static final long divideScaled(long firstNumber, long secondNumber) {
    if (secondNumber == 0) {
      return 0; // Division by zero yields zero
    } else {
      // The dividend is scaled by 10 first to keep the quotient in tenths. For example, 100 / 20
      // becomes 1000 / 20 = 50, that is 5.0.
      return ((10 * firstNumber) / secondNumber);
    } // else
  } // public static final long divideScaled(long firstNumber, long secondNumber)

  /** <code>computeRunnerValue()</code> - Computes the value of a runner from its value pair,
    *   scaled by the stake; types 1 and 2 are divided by 2 and 4 with a minimum of 21.
    * @param runner The runner whose value must be computed.
    * @param dollars The stake in tenths.
    * @param scores The value pairs of the runners.
    * @param typeOfBet The bet type selecting the divisor.
    * @return The computed value for that runner. */
  private static final long computeRunnerValue(int runner, long dollars, int[][] scores, int typeOfBet) {
    // Worked example for pair (5, 2) at a stake of 2: 50 is halved to 25, then 25 * 2.0 + 2.0
    // gives 70 tenths. Type 1 halves it to 35, and type 2 quarters it to 17, which is raised to
    // 21.
    long finishValue = toTenths(scores[runner][0]);

    if (scores[runner][1] == 2) {
      finishValue >>= 1; // Divide by 2
    } // if (scores[runner][1] == 2)
    // Doubles the value and adds 2.0, so even a (0, 0) pair yields 20 tenths.
    finishValue = multiplyScaled(finishValue, toTenths(2)) + toTenths(2);
    switch (typeOfBet) {
      case 1: {
        finishValue >>= 1; // Divide by 2
        if (finishValue < 21) {
          finishValue = 21;
        } // if (finishValue < 21)
      } break;
      case 2: {
        finishValue >>= 2; // Divide by 4
        if (finishValue < 21) {
          finishValue = 21;
        } // if (finishValue < 21)
      } break;
    } // switch (typeOfBet)
    // The result scales linearly with the stake relative to 2. A stake of 20 tenths gives a factor
    // of 10 (1.0), and 100 tenths gives 50, so 70 becomes 350.
    return (multiplyScaled(finishValue, divideScaled(dollars, toTenths(2))));
  } // private static final long computeRunnerValue(int runner, long dollars, int[][] scores, int typeOfBet)

  /**
   * Rows hold value/divisor pairs in rank order, one pair per runner. assignSlots picks one row
   * per race.
   */
  private static final byte[][] typeOneTable = {

{
  5,2,
  3,1,
  3,1,
  6,1,
  9,1,
  10,1,
  34,1,
  55,1
},

{
  3,2,
  2,1,
  5,1,
  8,1,
  10,1,
  18,1,
  30,1,
  33,1
},

{
  2,1,
  3,1,
  5,1,
  6,1,
  11,1,
  12,1,
  13,1,
  32,1
},

{
  1,1,
  3,1,
  3,1,
  5,1,
  5,1,
  13,1,
  32,1,
  42,1
},

{
  2,1,
  2,1,
  3,1,
  10,1,
  13,1,
  21,1,
  30,1,
  35,1
},

  }; // private static final byte[][] typeOneTable

  private static final byte[][] typeNineTable = {

{
  5,2,
  3,1,
  4,1,
  4,1,
  12,1,
  12,1,
  14,1,
  18,1,
  49,1
},

{
  1,1,
  2,1,
  6,1,
  7,1,
  17,1,
  21,1,
  24,1,
  89,1,
  103,1
},

{
  1,1,
  4,1,
  6,1,
  7,1,
  10,1,
  11,1,
  12,1,
  19,1,
  37,1
},

{
  2,1,
  3,1,
  6,1,
  6,1,
  7,1,
  8,1,
  12,1,
  26,1,
  70,1
},

{
  2,1,
  4,1,
  7,1,
  7,1,
  9,1,
  10,1,
  11,1,
  11,1,
  30,1
}

  }; // private static final byte[][] typeNineTable

  private static final byte[][] typeTenTable = {

{
  2,1,
  3,1,
  3,1,
  4,1,
  7,1,
  17,1,
  28,1,
  29,1,
  63,1,
  66,1
},

{
  1,1,
  4,1,
  4,1,
  7,1,
  9,1,
  19,1,
  19,1,
  22,1,
  87,1,
  99,1
},

{
  3,2,
  3,1,
  4,1,
  8,1,
  10,1,
  10,1,
  11,1,
  14,1,
  18,1,
  38,1
},

{
  2,1,
  2,1,
  6,1,
  6,1,
  6,1,
  9,1,
  14,1,
  19,1,
  20,1,
  65,1
},

{
  3,2,
  3,1,
  4,1,
  8,1,
  12,1,
  20,1,
  22,1,
  25,1,
  80,1,
  98,1
}

  }; // private static final byte[][] typeTenTable

  private static final byte[][] typeElevenTable = {

{
  5,2,
  3,1,
  3,1,
  9,1,
  10,1,
  11,1,
  14,1,
  17,1,
  19,1,
  32,1,
  94,1
},

{
  1,1,
  9,2,
  7,1,
  11,1,
  14,1,
  18,1,
  21,1,
  28,1,
  29,1,
  32,1,
  96,1
},

{
  2,1,
  3,1,
  5,1,
  6,1,
  10,1,
  12,1,
  17,1,
  18,1,
  26,1,
  78,1,
  95,1
},

{
  1,1,
  3,1,
  6,1,
  9,1,
  13,1,
  14,1,
  17,1,
  20,1,
  22,1,
  55,1,
  90,1
},

{
  2,1,
  3,1,
  4,1,
  10,1,
  10,1,
  15,1,
  20,1,
  34,1,
  35,1,
  36,1,
  43,1
}

  }; // private static final byte[][] typeElevenTable

  private static final byte[][] typeTwelveTable = {

{
  2,1,
  3,1,
  3,1,
  5,1,
  5,1,
  18,1,
  40,1,
  47,1,
  64,1,
  75,1,
  78,1,
  84,1
},

{
  1,1,
  4,1,
  8,1,
  9,1,
  12,1,
  15,1,
  18,1,
  21,1,
  24,1,
  24,1,
  52,1,
  93,1
},

{
  4,1,
  4,1,
  6,1,
  8,1,
  8,1,
  8,1,
  12,1,
  14,1,
  19,1,
  29,1,
  65,1,
  67,1
},

{
  2,1,
  4,1,
  5,1,
  6,1,
  13,1,
  15,1,
  29,1,
  31,1,
  35,1,
  39,1,
  39,1,
  43,1
},

{
  3,1,
  4,1,
  6,1,
  7,1,
  7,1,
  9,1,
  14,1,
  14,1,
  22,1,
  34,1,
  65,1,
  70,1
}

  }; // private static final byte[][] typeTwelveTable

  private static final byte[][] typeThirteenTable = {

{
  2,1,
  7,2,
  8,1,
  8,1,
  11,1,
  14,1,
  14,1,
  23,1,
  23,1,
  24,1,
  29,1,
  29,1,
  57,1
},

{
  5,2,
  4,1,
  6,1,
  8,1,
  12,1,
  13,1,
  14,1,
  16,1,
  17,1,
  20,1,
  28,1,
  31,1,
  36,1
},

{
  3,1,
  5,1,
  5,1,
  6,1,
  7,1,
  12,1,
  13,1,
  17,1,
  18,1,
  31,1,
  35,1,
  49,1,
  78,1
},

{
  2,1,
  3,1,
  6,1,
  9,1,
  12,1,
  12,1,
  17,1,
  22,1,
  25,1,
  27,1,
  31,1,
  34,1,
  59,1
},

{
  5,2,
  6,1,
  6,1,
  6,1,
  7,1,
  14,1,
  15,1,
  15,1,
  19,1,
  32,1,
  34,1,
  51,1,
  76,1
}

  }; // private static final byte[][] typeThirteenTable

  private static final byte[][] typeFourteenTable = {

{
  2,1,
  3,1,
  6,1,
  7,1,
  9,1,
  12,1,
  12,1,
  16,1,
  22,1,
  22,1,
  27,1,
  27,1,
  31,1,
  59,1
},

{
  5,2,
  3,1,
  5,1,
  6,1,
  10,1,
  10,1,
  14,1,
  15,1,
  17,1,
  19,1,
  22,1,
  32,1,
  33,1,
  56,1
},

{
  3,1,
  6,1,
  6,1,
  7,1,
  8,1,
  9,1,
  11,1,
  12,1,
  19,1,
  19,1,
  30,1,
  34,1,
  43,1,
  75,1
},

{
  2,1,
  5,1,
  5,1,
  10,1,
  10,1,
  13,1,
  15,1,
  19,1,
  21,1,
  24,1,
  26,1,
  30,1,
  39,1,
  62,1
},

{
  5,2,
  6,1,
  6,1,
  6,1,
  7,1,
  14,1,
  15,1,
  15,1,
  19,1,
  22,1,
  32,1,
  34,1,
  40,1,
  76,1
}
  }; // private static final byte[][] typeFourteenTable

}
