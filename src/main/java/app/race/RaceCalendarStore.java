/*
 * Generates a ten-month race calendar and hands out one day's races as RaceSimulator objects. A
 * month sits in the shared records buffer as a table of big-endian two-byte offsets, one per day
 * plus a closing one, followed by 12-byte race entries; getRaces slices a day's entries between
 * its offset and the next. buildRecords fills that buffer with randomly generated races, and
 * resetStore saves each month as one record of RaceCalDB so loadSlot can read it back. When the
 * store lacks space or an access fails, useStore is cleared and each load regenerates the month
 * instead.
 */
package app.race;

import app.options.GameOptions;
import javax.microedition.rms.RecordStore;

public class RaceCalendarStore
{
	/**
	 * Holds the month named by cachedSlot, which is -1 until the first load; getRaces calls
	 * loadSlot whenever the cached month differs.
	 */
	private static final byte[] records;
	private static int cachedSlot;

	static
	{
		// Buffer for one month of the calendar: day offset table followed by 12-byte race entries.
		records = new byte[3100];
		cachedSlot = -1;
	}

	private RecordStore store;
	private static RaceCalendarStore instance;
	/**
	 * Cleared when the store has too little space or a read or write fails; once false, months are
	 * generated in memory each time they are loaded.
	 */
	private boolean useStore = true;

	/**
	 * dayNum must fall inside the calendar, because its month indexes slotData before any check.
	 * Each race is read from its 12 bytes, then numbered by position from 1 and given dayNum; null
	 * comes back for a day without races or when reading throws.
	 */
	public final RaceSimulator[] getRaces(int dayNum)
	{
		RaceSimulator[] races = null;
		int day = CalendarMath.toDayOfMonth(dayNum);
		int month = CalendarMath.findMonthIndex(dayNum);
		int days = CalendarMath.getDayCount(month);

		if (cachedSlot != month)
		{
			loadSlot(month);
		}
		// Day d starts at the offset in bytes 2(d-1) and 2(d-1)+1 and ends where day d+1 starts,
		// so day 3 reads bytes 4-5 and 6-7; equal offsets mean no races.
		int start = (((records[(day - 1) << 1] << 8) & 0xff00) |
				(records[((day - 1) << 1) + 1] & 0xff));
		int end = (((records[day << 1] << 8) & 0xff00) |
				(records[(day << 1) + 1] & 0xff));

		if (start == end)
		{
			return null;
		}
		try
		{
			if (day <= days && start < records.length)
			{
				races = new RaceSimulator[(end - start) / 12];

				for (int k = 0; k < races.length; k++)
				{
					races[k] = new RaceSimulator();
					readRace(races[k], records, start + k * 12);
					races[k].raceNumber = k + 1;
					races[k].daySlot = dayNum;
				}
			}
		}
		catch (Exception e)
		{
			races = null;
		}
		return races;
	}

	/**
	 * Discards any saved calendar and starts over; failures of the close and delete are ignored so
	 * a missing store does not stop the rebuild. The reopened store is filled only if it has room
	 * for ten full buffers, and month 0 is loaded either way.
	 */
	public final void resetStore()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		try
		{
			RecordStore.deleteRecordStore("RaceCalDB");
		}
		catch (Exception e)
		{
		}
		try
		{
			store = RecordStore.openRecordStore("RaceCalDB", true);
			if (store.getSizeAvailable() < records.length * 10)
			{
				useStore = false;
				try
				{
					store.closeRecordStore();
					RecordStore.deleteRecordStore("RaceCalDB");
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				fillRecords();
			}
			loadSlot(0);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Generates the ten months in order and appends each as a record; a new store numbers them 1
	 * to 10, which is why loadSlot reads month m as record m + 1. Any failure, Error included,
	 * turns off and deletes the store.
	 */
	private void fillRecords()
	{
		try
		{
			for (int i = 0; i < 10; i++)
			{
				int offset = buildRecords(i);
				store.addRecord(records, 0, offset);
			}
		}
		catch (Throwable e)
		{
			if (store != null)
			{
				try
				{
					useStore = false;
					store.closeRecordStore();
					RecordStore.deleteRecordStore("RaceCalDB");
				}
				catch (Exception e2)
				{
				}
			}
		}
	}

	// Fills `records` with a simulated calendar for one month and returns the
	// number of bytes used.
	private int buildRecords(int month)
	{
		int kind2Left;
		int kind1Left;
		int kind0Left;
		int races;
		int breed;
		int purseHigh = 0;
		int purseLow = 0;
		int purseStep = 0;
		int offset;
		int[] raceArray = { 12, 14, 16, 17, 18, 20, 24 };
		RaceSimulator race = new RaceSimulator();
		int weekday = CalendarMath.getWeekday(month, 1);
		int dayCount = CalendarMath.getDayCount(month);
		// Races begin after the day table of one two-byte start per day plus a closing entry, so a
		// 31-day month starts its races at byte 64.
		offset = (dayCount << 1) + 2;

		int index = 0;
		while (index < dayCount)
		{
			// Each day's start is written before its races, so the next day's start, or the
			// closing entry, marks where they end.
			records[index << 1] = (byte) ((offset >> 8) & 0xff);
			records[(index << 1) + 1] = (byte) (offset & 0xff);
			int dayNum = CalendarMath.getDayNumber(month, index + 1);
			// Days past the last calendar day keep the current offset and so read as empty.
			if (dayNum > CalendarMath.maxSlot)
			{
				index++;
				continue;
			}
			// The last calendar day gets a fixed card of eight races at track 14, all with
			// winsRule 2, where only the track condition is random.
			if (dayNum == CalendarMath.maxSlot)
			{
				int raceTotal = 8;
				for (int raceIdx = 0; raceIdx < raceTotal; raceIdx++)
				{
					race.track = 14;
					race.daySlot = dayNum;
					race.raceNumber = raceIdx + 1;
					race.winsRule = 2;
					race.trackCondition = Math.abs(GameOptions.random.nextInt() % 10);
					switch (race.raceNumber)
					{
						default:
							break;
						case 1:
							race.trackType = 1;
							race.purse = 2000000;
							race.distance = 18;
							race.minAge = 3;
							race.maxAge = 10;
							race.sex = 1;
							break;
						case 2:
							race.trackType = 1;
							race.purse = 1000000;
							race.distance = 17;
							race.minAge = 2;
							race.maxAge = 2;
							race.sex = 1;
							break;
						case 3:
							race.trackType = 1;
							race.purse = 1500000;
							race.distance = 16;
							race.minAge = 3;
							race.maxAge = 10;
							race.sex = -1;
							break;
						case 4:
							race.trackType = 1;
							race.purse = 1000000;
							race.distance = 12;
							race.minAge = 3;
							race.maxAge = 10;
							race.sex = -1;
							break;
						case 5:
							race.trackType = 0;
							race.purse = 1000000;
							race.distance = 20;
							race.minAge = 3;
							race.maxAge = 10;
							race.sex = 1;
							break;
						case 6:
							race.trackType = 1;
							race.purse = 1500000;
							race.distance = 17;
							race.minAge = 2;
							race.maxAge = 2;
							race.sex = 0;
							break;
						case 7:
							race.trackType = 0;
							race.purse = 2000000;
							race.distance = 24;
							race.minAge = 3;
							race.maxAge = 10;
							race.sex = -1;
							break;
						case 8:
							race.trackType = 1;
							race.purse = 4000000;
							race.distance = 20;
							race.minAge = 3;
							race.maxAge = 10;
							race.sex = -1;
							break;
					}
					writeRace(records, offset, race);
					offset += 12;
				}
			}
			else
			{
				int track = nextTrack(month, index);
				// Weekdays 1 and 2, and days whose track is 0, get no races.
				if (weekday == 1 || weekday == 2 || track == 0)
				{
					purseHigh = 0;
					purseStep = 0;
					purseLow = 0;
					kind2Left = 0;
					kind0Left = 0;
					kind1Left = 0;
					races = 0;
				}
				else if (weekday < 3 || weekday > 5)
				{
					// nextInt() % 2 can be -1, so this gives 10..12 races, and kind2Left (the count
					// of kind-2 races) is 1..3.
					races = 11 + GameOptions.random.nextInt() % 2;
					kind2Left = 2 + GameOptions.random.nextInt() % 2;
					kind1Left = (races - kind2Left >> 1) + ((GameOptions.random.nextInt() & 0x7fffffff) % 3);
					kind0Left = races - kind1Left - kind2Left;
				}
				else
				{
					// Weekdays 3 to 5 give 8..10 races and kind2Left 0..2, and kind1Left is half
					// of the rest plus -1..1.
					races = 9 + GameOptions.random.nextInt() % 2;
					kind2Left = 1 + GameOptions.random.nextInt() % 2;
					kind1Left = (races - kind2Left >> 1) + GameOptions.random.nextInt() % 2;
					kind0Left = races - kind1Left - kind2Left;
				}
				// Number of races on this day that still may get track type 0.
				int zeroTrackLeft = 2 + ((GameOptions.random.nextInt() & 0x7fffffff) % 2);
				if (races > 0)
				{
					for (int r = 0; r < races; r++)
					{
						race.track = track;
						race.daySlot = dayNum;
						race.raceNumber = r + 1;
						race.distance = raceArray[Math.abs(GameOptions.random.nextInt() % raceArray.length)];

						boolean done;
						int kind;
						// Kind 2 is forced once the kind-2 races left equal the races after this
						// one: with 11 races and kind2Left 2, r = 8 sees 11 - 8 - 1 = 2, and r = 9
						// then sees 1.
						if (kind2Left > 0 && kind2Left == races - r - 1)
						{
							kind = 2;
						}
						else
						{
							done = false;
							kind = (GameOptions.random.nextInt() & 0x7fffffff) % 3;

							if (r < 5 && kind == 2)
							{
								kind = 0;
							}

							// Steps kind downward, 2 to 1 to 0 and back to 2, until a kind with
							// races left is found; kind 2 is accepted only from the sixth race on.
							while (!done)
							{
								if (kind == 2 && kind2Left > 0 && r > 4 || kind == 1 && kind1Left > 0 || kind == 0 && kind0Left > 0)
								{
									done = true;
								}
								else
								{
									kind = (kind + 3 - 1) % 3;
								}
							}
						}

						if (kind == 2)
						{
							kind2Left--;
							race.winsRule = 2;
							breed = (GameOptions.random.nextInt() & 0x7fffffff) % 100;
							// Weekdays 3 to 5 shift breed down by 25, pushing more of these races
							// into the lowest purse band.
							if (weekday >= 3 && weekday <= 5)
							{
								breed -= 25;
							}
							if (month > 5)
							{
								if (breed < 50)
								{
									purseLow = 100;
								}
								else if (breed < 85)
								{
									purseLow = 250;
								}
								else
								{
									purseLow = 400;
								}
								purseHigh = purseLow + 150;
								purseStep = 50;
							}
							else
							{
								if (breed < 80)
								{
									purseLow = 100;
								}
								else if (breed < 95)
								{
									purseLow = 250;
								}
								else
								{
									purseLow = 400;
								}
								purseHigh = purseLow + 150;
								purseStep = 25;
							}
							// Only the last kind-2 race on weekday 6 or 0 can get this 1-in-4
							// raise of 200 on both purse bounds.
							if (kind2Left == 0 && (weekday == 6 || weekday == 0) && ((GameOptions.random.nextInt() & 0x7fffffff) % 4) == 0)
							{
								purseLow += 200;
								purseHigh += 200;
								purseStep = 50;
							}
						}
						if (kind == 1)
						{
							kind1Left--;
							race.winsRule = 1;
							purseLow = month > 5 ? 50 : 40;
							purseHigh = 90;
							purseStep = 5;
						}
						if (kind == 0)
						{
							kind0Left--;
							race.winsRule = 0;
							purseLow = month > 5 ? 25 : 10;
							purseHigh = month > 5 ? 50 : 40;
							purseStep = 5;
							if (race.distance > 18)
							{
								race.distance = 18;
							}
						}
						// The range always divides evenly by purseStep. For kind 2 in later
						// months: (250 - 100) / 50 = 3 steps, giving 100, 150 or 200, which is
						// then scaled by 1000.
						race.purse = purseLow + purseStep * ((GameOptions.random.nextInt() & 0x7fffffff) % ((purseHigh - purseLow) / purseStep));
						race.purse *= 1000;
						race.minAge = 2 + (GameOptions.random.nextInt() & 0x7fffff) % 2;
						// maxAge is 2 when minAge is 2. Otherwise it is 10, except kind-0 races,
						// which have a 1-in-3 chance of maxAge 3.
						race.maxAge = race.minAge == 2 ? race.minAge : (race.winsRule == 0 ? (GameOptions.random.nextInt() & 0x7fffff) % 3 == 0 ? race.minAge : 10 : 10);
						if (race.winsRule == 0)
						{
							// breed maps to sex as 0 to -1, 1 to 1 and 2 to 0: kind-0 races for
							// ages 3 to 10 always get -1, ages 3 only choose -1 or 1, and races
							// opening at age 2 may take any of the three.
							breed = race.minAge == 3 ? (race.maxAge == 3 ? (GameOptions.random.nextInt() & 0x7fffff) % 2 : 0) :
									(GameOptions.random.nextInt() & 0x7fffff) % 3;
						}
						else
						{
							breed = race.minAge == 3 ? (GameOptions.random.nextInt() & 0x7fffff) % 2 : (GameOptions.random.nextInt() & 0x7fffff) % 3;
						}
						if (breed == 0)
						{
							race.sex = -1;
						}
						else if (breed == 1)
						{
							race.sex = 1;
						}
						else if (breed == 2)
						{
							race.sex = 0;
						}
						// The first three races are type 1, as are all races once zeroTrackLeft
						// reaches 0. Later races are forced to 0 when the races left, counting
						// this one, are no more than zeroTrackLeft; with 10 races and 2 left, r =
						// 8 gives 0. Otherwise a coin flip decides.
						race.trackType = r >= 3 && zeroTrackLeft != 0 ? (races - r <= zeroTrackLeft ? 0 : GameOptions.random.nextInt() % 2 == 0 ? 1 : 0) : 1;
						if (race.trackType == 0)
						{
							zeroTrackLeft--;
						}
						race.trackCondition = Math.abs(GameOptions.random.nextInt() % 10);
						writeRace(records, offset, race);

						offset += 12;
					}
				}
			}

			index++;
			weekday = (weekday + 1) % 7;
		}
		// The closing entry bounds the last day, and the returned offset is the number of bytes in
		// use.
		records[index << 1] = (byte) ((offset >> 8) & 0xff);
		records[(index << 1) + 1] = (byte) (offset & 0xff);
		return offset;
	}

	/**
	 * Track id of the races on a day, chosen by month and zero-based day index.
	 * Return 0 means no races that day.
	 */
	private static int nextTrack(int month, int index)
	{
		switch (month)
		{
			default:
				return 0;
			case 0:
				if (index < 15)
				{
					return 16;
				}
				return 13;
			case 1:
				if (index < 15)
				{
					return 13;
				}
				return 2;
			case 2:
				if (index < 7)
				{
					return 2;
				}
				return 3;
			case 3:
				if (index < 24)
				{
					return 4;
				}
				return 17;
			case 4:
				return 17;
			case 5:
				return 14;
			case 6:
				if (index < 20)
				{
					return 6;
				}
				return 15;
			case 7:
				if (index < 16)
				{
					return 15;
				}
				return 8;
			case 8:
				if (index < 13)
				{
					return 8;
				}
				return 9;
			case 9:
				if (index < 2)
				{
					return 9;
				}
				if (index < 14)
				{
					return 4;
				}
				if (index < 29)
				{
					return 14;
				}
				return 0;
		}
	}

	/**
	 * A record count other than ten is not taken as a full calendar, so the store is rebuilt;
	 * otherwise the month of the current day is loaded.
	 */
	private void checkStore()
	{
		try
		{
			if (store.getNumRecords() != 10)
			{
				resetStore();
			}
			else
			{
				loadSlot(CalendarMath.findMonthIndex(CalendarMath.getCurrentSlot()));
			}
		}
		catch (Exception e)
		{
		}
	}

	private void loadSlot(int slot)
	{
		// cachedSlot is set before the read. If the read fails, or there is no store, the buffer
		// is rebuilt below, so the cache still matches.
		cachedSlot = slot;
		try
		{
			if (useStore)
			{
				// getRecord copies the month's record to the start of the buffer; bytes past it
				// may keep an older month's data, but this month's offsets never point there.
				store.getRecord(slot + 1, records, 0);
			}
		}
		catch (Exception e)
		{
			useStore = false;
		}

		if (!useStore)
		{
			buildRecords(slot);
		}
	}

	/**
	 * Each field but the purse is stored as one byte, in the order readRace expects, so those
	 * values must fit -128..127; the purse spans four bytes, high byte first.
	 */
	private void writeRace(byte[] data, int pos, RaceSimulator race)
	{
		if (data.length - pos >= 12)
		{
			data[pos] = (byte) race.track;
			data[pos + 1] = (byte) race.winsRule;
			data[pos + 2] = (byte) race.minAge;
			data[pos + 3] = (byte) race.maxAge;
			data[pos + 4] = (byte) race.sex;
			data[pos + 5] = (byte) race.trackCondition;
			data[pos + 6] = (byte) race.trackType;
			data[pos + 7] = (byte) race.distance;

			data[pos + 8] = (byte) (race.purse >> 24);
			data[pos + 9] = (byte) (race.purse >> 16);
			data[pos + 10] = (byte) (race.purse >> 8);
			data[pos + 11] = (byte) race.purse;
		}
	}

	private void readRace(RaceSimulator race, byte[] data, int pos)
	{
		if (race != null && data != null && data.length >= pos + 12)
		{
			race.track = data[pos];
			race.winsRule = data[pos + 1];
			race.minAge = data[pos + 2];
			race.maxAge = data[pos + 3];
			race.sex = data[pos + 4];
			race.trackCondition = data[pos + 5];
			race.trackType = data[pos + 6];
			race.distance = data[pos + 7];

			// The purse is stored big-endian across four bytes. The other fields are single signed
			// bytes, so -1 sex survives the round trip.
			race.purse = ((data[pos + 8] & 0xff) << 24) |
					((data[pos + 9] & 0xff) << 16) |
					((data[pos + 10] & 0xff) << 8) |
					(data[pos + 11] & 0xff);
		}
	}

	public static final RaceCalendarStore getInstance()
	{
		if (instance == null)
		{
			instance = new RaceCalendarStore();
		}
		return instance;
	}

	/**
	 * Closes and deletes the store and drops the instance, so the next getInstance finds no
	 * records and generates a new calendar.
	 */
	public static final void destroy()
	{
		if (instance != null && instance.store != null)
		{
			try
			{
				instance.store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			RecordStore.deleteRecordStore("RaceCalDB");
		}
		catch (Exception e)
		{
		}
		instance = null;
	}

	private RaceCalendarStore()
	{
		try
		{
			store = RecordStore.openRecordStore("RaceCalDB", true);
			checkStore();
		}
		catch (Exception e)
		{
		}
	}

}
