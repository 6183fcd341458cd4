package app.race;

public class BetLayout
{
	private RaceSimulator race;
	private int totalStake;
	private int[] entries;
	private int size;

	public BetLayout(RaceSimulator race)
	{
		entries = new int[15];
		this.race = race;
	}

	// Adds the bet specified by kind, format, and selections to this layout.
	// Note that addEntry() will only read count entries from selections.
	public final void addEntry(int raceNumber, int stake, int kind, int format, int count, int[] selections)
	{
		if (size == entries.length)
		{
			int[] grown = new int[entries.length + 15];
			System.arraycopy(entries, 0, grown, 0, entries.length);
			entries = grown;
		}

		totalStake += stake;

		entries[size + 0] = raceNumber;
		entries[size + 1] = stake;
		entries[size + 2] = kind | format;

		// Sequential format packs 4-bit selections, eight per word: 0..7 go in word 3 and the rest
		// in word 4. The count sits at bit 24 of word 4, so more than 14 selections would overlap
		// it.
		for (int k = 0; k < count; k++)
		{
			entries[size + (k < 8 ? 3 : 4)] |= selections[k] << ((k % 8) << 2);
		}
		entries[size + 4] |= (count << 24);

		size += 5;
	}

	// Adds the bet specified by kind, with one selection group per entry of groups, to this layout.
	public final void addMultiEntry(int raceNumber, int stake, int kind, int[][] groups)
	{
		if (size == entries.length)
		{
			int[] grown = new int[entries.length + 15];
			System.arraycopy(entries, 0, grown, 0, entries.length);
			entries = grown;
		}

		totalStake += stake;
		entries[size + 0] = raceNumber;
		entries[size + 1] = stake;
		entries[size + 2] = kind | 16;

		for (int g = 0; g < groups.length; g++)
		{
			for (int s = 0; s < groups[g].length; s++)
			{
				// In-order format uses a 14-bit mask per group: groups 0 and 1 share word 3 (bits
				// 0 and 16), groups 2 and 3 share word 4. Selections are numbered from 1.
				entries[size + (g < 2 ? 3 : 4)] |= (1 << (groups[g][s] - 1)) << (g % 2 == 0 ? 0 : 16);
			}
		}
		size += 5;
	}

	public final int getTotalStake()
	{
		return totalStake;
	}

	public final int getEntryCount()
	{
		return size / 5;
	}

	// Returns the total number of combinations over all entries in this layout.
	public final int sumPayouts()
	{
		int sum = 0;
		for (int e = getEntryCount() - 1; e > -1; e--)
		{
			sum += getCombinations(e);
		}
		return sum;
	}

	// Returns the number of combinations covered by the i'th entry in this layout.
	public final int getCombinations(int index)
	{
		int groupCount;

		int[][] groups = null;

		int format = getFormat(index);
		int kind = getKind(index);

		if (format == 16)
		{
			groupCount = 1;
			if (kind == 3)
			{
				groupCount = 2;
			}
			else if (kind == 4)
			{
				groupCount = 3;
			}
			else if (kind == 5)
			{
				groupCount = 4;
			}
			groups = new int[groupCount][];

			for (int g = 0; g < groupCount; g++)
			{
				groups[g] = new int[countSelections(index, g)];
				readSelections(index, g, groups[g]);
			}
		}
		return countCombinations(kind, format, countSelections(index, 0), groups);
	}

	/**
	 * Win, place and show count each selection once. Boxed (format 8) counts ordered picks; a
	 * trifecta on 5 gives 3*4*5 = 60. Wheel (format 16) counts tuples with distinct runners across
	 * groups.
	 */
	public static final int countCombinations(int kind, int format, int count, int[][] groups)
	{
		int groupCount = 0;
		int result = 1;

		if (kind == 3)
		{
			groupCount = 2;
		}
		else if (kind == 4)
		{
			groupCount = 3;
		}
		else if (kind == 5)
		{
			groupCount = 4;
		}

		if (kind <= 2) // win, place, or show
		{
			result = count;
		}
		else if (format == 8) // any order
		{
			for (int a = count - groupCount + 1; a <= count; a++)
			{
				result *= a;
			}
		}
		else if (format == 16) // in order
		{
			// Return 0 if the groups are missing or any group is missing.
			if (groups == null || groups.length < groupCount)
			{
				return 0;
			}
			for (int a = 0; a < groupCount; a++)
			{
				if (groups[a] == null || groups[a].length < 0)
				{
					return 0;
				}
			}
			result = 0;
			for (int a = groups[0].length - 1; a > -1; a--)
			{
				for (int b = groups[1].length - 1; b > -1; b--)
				{
					if (groups[0][a] != groups[1][b])
					{
						if (groupCount > 2)
						{
							for (int c = groups[2].length - 1; c > -1; c--)
							{
								if (groups[2][c] != groups[0][a] &&
										groups[2][c] != groups[1][b])
								{
									if (groupCount > 3)
									{
										for (int d = groups[3].length - 1; d > -1; d--)
										{
											if (groups[3][d] != groups[0][a] &&
													groups[3][d] != groups[1][b] &&
													groups[3][d] != groups[2][c])
											{
												result++;
											}
										}
									}
									else
									{
										result++;
									}
								}
							}
						}
						else
						{
							result++;
						}
					}
				}
			}
		}
		return result;
	}

	public final int getRaceNumber(int index)
	{
		return entries[(index * 5) + 0];
	}

	// Returns the amount of money the i'th bet in this layout costs
	public final int getStake(int index)
	{
		return entries[(index * 5) + 1];
	}

	// Returns the kind of bet of the i'th entry in this layout.
	public final int getKind(int index)
	{
		return entries[(index * 5) + 2] & 7;
	}

	// Returns the format bits of the i'th entry in this layout (8 or 16 when set).
	public final int getFormat(int index)
	{
		return entries[(index * 5) + 2] & 24;
	}

	public final int countSelections(int index, int part)
	{
		int count = 0;

		if (getFormat(index) == 16)
		{
			int mask = (entries[(index * 5) + (part < 2 ? 3 : 4)] >>
					(part % 2 == 0 ? 0 : 16));
			for (int n = 0; n < 14; n++)
			{
				count += (mask >> n) & 1;
			}
		}
		else
		{
			// The count is read from bit 24 of word 4 and only holds for non-wheel entries.
			count = entries[(index * 5) + 4] >> 24;
		}
		return count;
	}

	public final int readSelections(int index, int part, int[] out)
	{
		int count = countSelections(index, part);

		if (getFormat(index) == 16)
		{
			int mask = (entries[(index * 5) + (part < 2 ? 3 : 4)] >>
					(part % 2 == 0 ? 0 : 16));
			for (int bit = 0, n = 0; bit < 14; bit++)
			{
				if (((mask >> bit) & 1) == 1)
				{
					out[n++] = bit + 1;
				}
			}
		}
		else
		{
			for (int k = 0; k < count; k++)
			{
				out[k] = (entries[(index * 5) + (k < 8 ? 3 : 4)] >>
						((k % 8) << 2)) & 15;
			}
		}
		return count;
	}

	// Returns the number of selection groups of the i'th entry in this layout.
	public final int getMultiplier(int index)
	{
		int multiplier = 1;
		int format = getFormat(index);
		int kind = getKind(index);

		if (format == 16)
		{
			if (kind == 3)
			{
				multiplier = 2;
			}
			else if (kind == 4)
			{
				multiplier = 3;
			}
			else if (kind == 5)
			{
				multiplier = 4;
			}
		}
		return multiplier;
	}

	public final String describe(int index, int part)
	{
		int count = countSelections(index, part);
		int[] selections = new int[count];
		readSelections(index, part, selections);
		return formatBet(getRaceNumber(index), getKind(index), getFormat(index), count, selections, part == 0);
	}

	public static final String formatBet(int raceNumber, int kind, int format, int count, int[] selections, boolean first)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append('$');
		buffer.append(raceNumber);
		buffer.append(' ');

		switch (kind)
		{
			default:
				break;
			case 0:
				buffer.append("WIN");
				break;
			case 1:
				buffer.append("PLC");
				break;
			case 2:
				buffer.append("SHW");
				break;
			case 3:
				buffer.append("EX");
				break;
			case 4:
				buffer.append("TRI");
				break;
			case 5:
				buffer.append("SUP");
				break;
		}
		if (format == 8)
		{
			buffer.append("B");
		}
		else if (format == 16)
		{
			buffer.append("W");
		}
		buffer.append(' ');

		if (!first)
		{
			// Blank out the prefix so following lines line up under the first one.
			for (int j = buffer.length() - 1; j > -1; j--)
			{
				buffer.setCharAt(j, ' ');
			}
		}
		// A straight exotic bet keeps the order picked. Other bets are sorted, in the caller's array,
		// and consecutive runs are then collapsed, so 1,2,3,5 prints as "1-3,5".
		if (kind <= 2 || format != 0)
		{
			sortSelections(count, selections);
		}
		for (int k = 0; k < count; k++)
		{
			if (k != 0)
			{
				if (format == 0 && kind > 2)
				{
					buffer.append('-');
				}
				else
				{
					buffer.append(',');
				}
			}
			buffer.append(selections[k]);
			if (kind <= 2 || format != 0)
			{
				int start = k;
				while (k < count - 1 && selections[k + 1] == selections[k] + 1)
				{
					k++;
				}
				if (selections[k] > selections[start] + 1)
				{
					buffer.append('-');
					buffer.append(selections[k]);
				}
				else if (k > start)
				{
					// A run of only two numbers steps back so the second prints on its own after a
					// comma.
					k--;
				}
			}
		}
		return buffer.toString();
	}

	private static void sortSelections(int count, int[] selections)
	{
		for (int i = 0; i < count - 1; i++)
		{
			for (int j = 0; j < count - 1 - i; j++)
			{
				if (selections[j + 1] < selections[j])
				{
					int tmp = selections[j];
					selections[j] = selections[j + 1];
					selections[j + 1] = tmp;
				}
			}
		}
	}
}
