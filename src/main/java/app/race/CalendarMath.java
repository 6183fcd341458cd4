/*
 * Maps a ten-month calendar onto running day numbers. Each slotData entry packs three fields for
 * one month: the day count in bits 0-4, the weekday of day 1 in bits 5-7, and the day number of
 * day 1 in bits 8-16; the lookups unpack those fields. The static block sets the current day to
 * the first day of month 0 and maxSlot to day 29 of month 9, and setCurrentSlot keeps later values
 * within 1..maxSlot.
 */
package app.race;

public class CalendarMath
{
	private static final int[] slotData =
	{
		479, 8284, 15455, 23486, 31007,	39038, 46783, 54591, 62622, 70367
	};

	private static int currentSlot;
	public static int maxSlot;

	static
	{
		currentSlot = getDayNumber(0, 1);
		maxSlot = getDayNumber(9, 29);
	}

	// Returns the current day number.
	public static final int getCurrentSlot()
	{
		return currentSlot;
	}

	// Sets the current day number, clamped to 1..maxSlot.
	public static final void setCurrentSlot(int slot)
	{
		if (slot < 1)
		{
			slot = 1;
		}
		else if (slot > maxSlot)
		{
			slot = maxSlot;
		}
		currentSlot = slot;
	}

	public static final int getDayCount(int month)
	{
		return (slotData[month] >> 0) & 31;
	}

	public static final int getWeekday(int month, int day)
	{
		return (((slotData[month] >> 5) & 7) + day - 1) % 7;
	}

	public static final int getDayNumber(int month, int day)
	{
		return ((slotData[month] >> 8) & 511) + day - 1;
	}

	public static final int findMonthIndex(int dayNum)
	{
		if (dayNum > 0)
		{
			for (int m = 0; m < 10; m++)
			{
				// Month m holds dayNum when dayNum falls before the first day of month m + 1;
				// dayNum 0 or less, or past the last month, gives -1.
				if (getDayNumber(m, 1) + getDayCount(m) > dayNum)
				{
					return m;
				}
			}
		}
		return -1;
	}

	public static final int toDayOfMonth(int dayNum)
	{
		int month = findMonthIndex(dayNum);
		if (month != -1)
		{
			return dayNum - getDayNumber(month, 1) + 1;
		}
		return -1;
	}

	public static final String getMonthName(int month)
	{
		switch (month)
		{
			default:
				return "";
			case 0:
				return "Jan";
			case 1:
				return "Feb";
			case 2:
				return "Mar";
			case 3:
				return "Apr";
			case 4:
				return "May";
			case 5:
				return "Jun";
			case 6:
				return "Jul";
			case 7:
				return "Aug";
			case 8:
				return "Sep";
			case 9:
				return "Oct";
		}
	}
}
