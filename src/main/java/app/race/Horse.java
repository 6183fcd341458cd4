/*
 * Models a racehorse as a fixed 35-byte record inside a byte array, read and changed in place
 * through an offset, with a few streak fields kept on the object. Single bytes hold age, sex,
 * style, track preference and the stats that training changes, while 4-byte big-endian words at
 * offsets 15, 19, 23, 27 and 31 hold totals and the last race slot. generate fills a record and
 * ages it through advance; train, applyRace and advance then change it, each stat step going
 * through adjustStat, with the main stats bounded by clampStats. getPrice, getRating and getScore
 * derive values from the bytes, and the owner's horse is saved with its streak fields through
 * writeTo and readFrom.
 */
package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class Horse {
	private static final int ACTION_REST = 0;
	private static final int ACTION_WORKOUT = 1;
	private static final int ACTION_WORKOUT_II = 2;
	private static final int ACTION_DIRT = 4;
	private static final int ACTION_TURF = 5;
	private static final int ACTION_CONDITION = 6;
	private static final int ACTION_STAMINA = 7;
	private static final int ACTION_RECOVERY = 8;
	public static final int[] levelCosts = new int[] { 0, 250, 350, 150, 350, 350, 500, 350, 100 };
	// Set on an action to start a new action streak instead of continuing the previous one
	private static final int ACTION_RACE = 16;
	/**
	 * Read only by updateRest; bind and readFrom set it and writeTo stores it.
	 */
	private int restCount = 0;
	/**
	 * Low four bits of the last action given to train; repeating the same kind lengthens the
	 * streak.
	 */
	private int lastAction = 0;
	/**
	 * Calendar slot of the last action or sync; writeTo and readFrom do not store it.
	 */
	private int lastTime;
	/**
	 * Length of the current action streak; adjustStat's modulo tests and the streak thresholds in
	 * train and relax read it.
	 */
	private int actionCount = 0;
	/**
	 * Record storage, possibly shared with other horses; bind points it at another record, while
	 * the copy constructor and the read methods give the horse its own 35-byte array.
	 */
	byte[] data;
	int offset;
	private String name;

	Horse() {
	}

	/**
	 * Takes its own copy of the other horse's 35 bytes, so changes to this horse never reach the
	 * shared array, and keeps the other horse's name.
	 */
	public Horse(Horse other) {
		this.data = new byte[35];
		this.offset = 0;
		System.arraycopy(other.data, other.offset, this.data, 0, 35);
		this.name = other.getName();
	}

	// Picks a value in [min, max), weighted towards the middle fifths of the range
	public static final int rollRange(int min, int max) {
		// max - min must be at least 5, since step is the divisor below. For rollRange(50, 75)
		// step is 5, and rolls 5 to 94 pick base 10, so the result is 60 to 64; roll 0 gives 50 to
		// 54 and roll 99 gives 70 to 74.
		int step = (max - min) / 5;
		int roll = (random.nextInt() & 0xff) % 100;
		int base;
		if (roll == 0) {
			base = 0;
		} else if (roll < 5) {
			base = step;
		} else if (roll < 95) {
			base = step * 2;
		} else if (roll < 99) {
			base = step * 3;
		} else {
			base = step * 4;
		}

		return base + (min + (random.nextInt() & 0xff) % step);
	}

	final void bind(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
		this.restCount = 0;
		this.lastAction = 0;
		this.actionCount = 0;
	}

	// Fills a 35-byte record with a random horse and ages it to the given age (random when not positive)
	static final void generate(byte[] buffer, int start, int targetAge) {
		// The static initializer already seeds random; this only reseeds it if it has been set to
		// null.
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}

		// Clears the whole record first so every byte not set below, including the word totals at
		// 15, 19, 27 and 31, starts at zero.
		for (int i = 0; i < 35; ++i) {
			buffer[start + i] = 0;
		}

		int years;
		if (targetAge > 0) {
			years = targetAge;
		} else {
			// Random age from 2 to 6.
			years = 2 + (random.nextInt() & 0xff) % 5;
		}

		// Every horse starts at age 2 and is aged by advance below; bytes 4 to 6 are the first,
		// second and third place counts that applyRace raises.
		buffer[start + 0] = 2;
		buffer[start + 1] = (byte)((random.nextInt() & 0xff) % 2);
		buffer[start + 2] = (byte)((random.nextInt() & 0xff) % 4);
		buffer[start + 4] = 0;
		buffer[start + 5] = 0;
		buffer[start + 6] = 0;
		buffer[start + 3] = (byte)rollRange(0, 100);
		buffer[start + 7] = (byte)rollRange(50, 75);
		buffer[start + 8] = (byte)rollRange(15, 35);
		buffer[start + 9] = (byte)rollRange(40, 60);
		buffer[start + 10] = (byte)rollRange(30, 40);
		// Raw roll 0 or 1 gives style 0, 2 or 3 gives 1, and 4 gives 2, so roughly 40, 40 and 20
		// percent.
		int style = (random.nextInt() & 0xff) % 5;
		buffer[start + 13] = (byte)(style < 2 ? 0 : (style < 4 ? 1 : 2));
		buffer[start + 11] = (byte)rollRange(40, 60);
		// Bytes 11 and 12 start as a split of 100, for example 47 and 53.
		buffer[start + 12] = (byte)(100 - buffer[start + 11]);
		buffer[start + 14] = (byte)((random.nextInt() & 0xff) % 10);
		// Only a raw roll of 2, stored as style 1, gets the extra 10 on byte 9 and on the larger
		// of bytes 11 and 12, with byte 12 taking it on a tie.
		if (style == 2) {
			buffer[start + 9] += 10;
			if (buffer[start + 11] > buffer[start + 12]) {
				buffer[start + 11] += 10;
			} else {
				buffer[start + 12] += 10;
			}
		}

		// Bytes 23 to 26 form the last race word; four 0xFF bytes read back as -1, the same value
		// advance writes.
		for (int i = 0; i < 4; ++i) {
			buffer[start + 23 + i] = -1;
		}

		// A horse older than 2 is brought forward one season per year by advance(true) through a
		// shared template bound to this buffer, so 5 years means three calls taking byte 0 from 2
		// to 5 with each season's stat gains.
		if (years > 2) {
			if (template == null) {
				template = new Horse();
			}

			// bind also clears the streak fields left on the template from an earlier call.
			template.bind(buffer, start);

			for (int i = 2; i < years; ++i) {
				template.advance(true);
			}
		}

	}

	public final int getPrice() {
		// Starts from 5000 plus 1500, 1000 and 500 for each first, second and third place counted
		// in bytes 4 to 6.
		int price = 5000 + this.getStat(4) * 1500 + this.getStat(5) * 1000 + this.getStat(6) * 500;
		int speed;
		// Byte 3 above 39 adds 1000 per point up to 60, then 5000 per point up to 80, then 100000
		// per point beyond; below 40 each missing point takes off 125. For byte 3 = 65 and no
		// places: 5000 + 20000 + 25000 = 50000.
		if ((speed = this.getStat(3)) > 39) {
			int bonus;
			if ((bonus = speed - 40) > 20) {
				bonus = 20;
			}

			price += bonus * 1000;
			if (speed > 59) {
				bonus = speed - 60;
				if (bonus > 20) {
					bonus = 20;
				}

				price += bonus * 5000;
			}

			if (speed > 79) {
				price += (speed - 80) * 100000;
			}
		} else {
			price -= (40 - speed) * 125;
		}

		// Bytes 8 and 9 add or remove 150 per point away from 25 and 50; the total never goes
		// below 1000.
		price = price + (this.getStat(8) - 25) * 150 + (this.getStat(9) - 50) * 150;
		if (price < 1000) {
			price = 1000;
		}

		return price;
	}

	/**
	 * Track type 1 (dirt) uses byte 12, any other type byte 11; byte 10 counts against the rating.
	 */
	public final int getRating(int trackType, int trackCondition) {
		// Sums the track byte, bytes 7 and 3, and 100 minus byte 10, then scales the sum by how
		// close byte 14 is to the track condition.
		int rating = this.data[this.offset + (trackType == 1 ? 12 : 11)] + this.data[this.offset + 7] + this.data[this.offset + 3] + (100 - this.data[this.offset + 10]);
		byte preference = this.data[this.offset + 14];
		// An exact match gives 110 percent and one step off gives 105 percent, while a larger gap
		// loses one percent per step: preference 2 on condition 6 keeps 96 percent.
		if (preference == trackCondition) {
			rating = rating * 110 / 100;
		} else if (preference == trackCondition + 1 || preference == trackCondition - 1) {
			rating = rating * 105 / 100;
		} else {
			int difference = trackCondition - preference;
			int percent = difference < 0 ? 100 + difference : 100 - difference;
			rating = rating * percent / 100;
		}

		// Multiplying before dividing keeps integer precision; the result equals the scaled sum
		// times 52, so 250 becomes 13000.
		return rating * 13000 / 250;
	}

	public final int getStamina() {
		byte stamina = this.data[this.offset + 8];
		// Byte 8 of 25 or less gives 50; above that each point adds 2, so 40 gives 80. The shift
		// binds looser than the subtraction, so it doubles stamina - 25.
		return 50 + (stamina < 25 ? 0 : stamina - 25 << 1);
	}

	public final int getScore(int trackType, int trackCondition) {
		byte stamina = this.data[this.offset + 8];
		// Five percent of the rating plus half of byte 8's excess over 25, the excess capped at
		// 50, so the bonus runs from 0 to 25: byte 8 of 60 adds 17.
		return this.getRating(trackType, trackCondition) * 5 / 100 + ((stamina > 25 ? (50 < stamina - 25 ? 50 : stamina - 25) : 0) >> 1);
	}

	// Lets the owner's horse relax once for every 7 time slots that passed since its last action
	public final void syncTime() {
		// Only the owner's horse catches up, and only once more than 7 slots have passed. From
		// lastTime 10 to slot 25, 15 / 7 gives two relax calls and lastTime ends at 24; relax uses
		// the streak count of the last action.
		if (Owner.getInstance().horse == this && CalendarMath.getCurrentSlot() > this.lastTime + 7) {
			for (int count = (CalendarMath.getCurrentSlot() - this.lastTime) / 7; count > 0; --count) {
				this.relax();
				// Each relaxed period is used up, so a later call only counts the slots after it.
				this.lastTime += 7;
			}
		}

	}

	public final void resetAction() {
		// Since lastAction becomes 0, the next train of any kind other than 0 starts a new streak.
		this.lastTime = CalendarMath.getCurrentSlot();
		this.lastAction = 0;
	}

	public final boolean train(int action) {
		// Bit 16 forces a new streak; the low four bits select the action.
		boolean restart = (action & ACTION_RACE) == ACTION_RACE;
		// Idle periods are relaxed away before lastTime moves to now; in the reverse order the
		// elapsed slots would be lost.
		this.syncTime();
		this.lastTime = CalendarMath.getCurrentSlot();
		int kind = action & 15;
		// A new kind restarts the streak at 1.
		if (!restart && this.lastAction == kind) {
			++this.actionCount;
		} else {
			this.lastAction = kind;
			this.actionCount = 1;
		}

		// Kinds 3 and 9 to 15 match no case and only clamp.
		switch(kind) {
		case ACTION_REST:
			this.relax();
			break;
		case ACTION_WORKOUT:
		case ACTION_WORKOUT_II:
			this.adjustStat(7, true);
			this.adjustStat(9, true);
			this.adjustStat(10, false);
			// From the fourth workout in a row, bytes 11 and 12 also drop.
			if (this.actionCount > 3) {
				this.adjustStat(11, false);
				this.adjustStat(12, false);
			}
			break;
		case ACTION_DIRT:
			this.adjustStat(7, false);
			// Horses under 4 lose byte 7 a second time on track work.
			if (this.getStat(0) < 4) {
				this.adjustStat(7, false);
			}

			this.adjustStat(10, true);
			this.adjustStat(11, false);
			this.adjustStat(12, true);
			break;
		case ACTION_TURF:
			this.adjustStat(7, false);
			if (this.getStat(0) < 4) {
				this.adjustStat(7, false);
			}

			this.adjustStat(10, true);
			this.adjustStat(11, true);
			this.adjustStat(12, false);
			break;
		case ACTION_CONDITION:
			this.adjustStat(7, true);
			this.adjustStat(7, true);
			this.adjustStat(10, false);
			this.adjustStat(9, false);
			if (this.actionCount > 2) {
				this.adjustStat(11, false);
				this.adjustStat(12, false);
			}
			break;
		case ACTION_STAMINA:
			this.adjustStat(8, true);
			this.adjustStat(7, true);
			this.adjustStat(10, false);
			if (this.actionCount > 2) {
				this.adjustStat(9, false);
				this.adjustStat(11, false);
				this.adjustStat(12, false);
			}
			break;
		case ACTION_RECOVERY:
			this.updateRest();
		}

		// Bounds bytes 7 and 9 to 12 after each action; true means byte 7 ended below 30.
		this.clampStats();
		return this.data[this.offset + 7] < 30;
	}

	// Changes a stat by one; how often it applies depends on the stat's level and the action streak
	private void adjustStat(int index, boolean increase) {
		// Below 60 an increase always applies and a decrease only on every fifth streak step; from
		// 60 to 79 either applies only on every third step; at 80 and up a decrease always applies
		// and an increase only on every fifth. For value 70 the change applies at actionCount 3
		// but not at 4.
		int value = this.getStat(index);
		boolean apply = false;
		if (value < 60) {
			if (increase) {
				apply = true;
			} else {
				apply = this.actionCount % 5 == 0;
			}
		} else if (value < 80) {
			apply = this.actionCount % 3 == 0;
		} else if (increase) {
			apply = this.actionCount % 5 == 0;
		} else {
			apply = true;
		}

		if (apply) {
			if (increase) {
				++this.data[this.offset + index];
			} else {
				--this.data[this.offset + index];
			}
		}

	}

	/**
	 * Rest raises byte 7 and lowers byte 10 under adjustStat's rules; a streak longer than 2 also
	 * lowers bytes 9, 11 and 12.
	 */
	private void relax() {
		this.adjustStat(7, true);
		if (this.actionCount > 2) {
			this.adjustStat(9, false);
		}

		this.adjustStat(10, false);
		if (this.actionCount > 2) {
			this.adjustStat(11, false);
			this.adjustStat(12, false);
		}

	}

	/**
	 * Keeps bytes 7, 9 and 10 within 0 to 99. While byte 3 is under 50, bytes 11 and 12 are capped
	 * at twice byte 3, so byte 3 = 30 limits them to 60; otherwise they are kept within 0 to 99.
	 */
	private void clampStats() {
		if (this.data[this.offset + 7] > 99) {
			this.data[this.offset + 7] = 99;
		} else if (this.data[this.offset + 7] < 0) {
			this.data[this.offset + 7] = 0;
		}

		if (this.data[this.offset + 9] > 99) {
			this.data[this.offset + 9] = 99;
		} else if (this.data[this.offset + 9] < 0) {
			this.data[this.offset + 9] = 0;
		}

		if (this.data[this.offset + 10] > 99) {
			this.data[this.offset + 10] = 99;
		} else if (this.data[this.offset + 10] < 0) {
			this.data[this.offset + 10] = 0;
		}

		if (this.data[this.offset + 3] < 50 && this.data[this.offset + 11] > (byte)(this.data[this.offset + 3] << 1)) {
			this.data[this.offset + 11] = (byte)(this.data[this.offset + 3] << 1);
		} else if (this.data[this.offset + 11] > 99) {
			this.data[this.offset + 11] = 99;
		} else if (this.data[this.offset + 11] < 0) {
			this.data[this.offset + 11] = 0;
		}

		if (this.data[this.offset + 3] < 50 && this.data[this.offset + 12] > (byte)(this.data[this.offset + 3] << 1)) {
			this.data[this.offset + 12] = (byte)(this.data[this.offset + 3] << 1);
		} else if (this.data[this.offset + 12] > 99) {
			this.data[this.offset + 12] = 99;
		} else {
			if (this.data[this.offset + 12] < 0) {
				this.data[this.offset + 12] = 0;
			}

		}
	}

	/**
	 * Acts only when the last race word equals the current slot: byte 8 rises while restCount is
	 * under 4, falls when it is over 6, and stays put from 4 to 6.
	 */
	private void updateRest() {
		int now = CalendarMath.getCurrentSlot();
		int lastRace = this.readWord(this.offset + 23);
		if (lastRace == now && this.restCount < 4) {
			this.adjustStat(8, true);
		} else if (lastRace == now && this.restCount > 6) {
			this.adjustStat(8, false);
		}

	}

	public final boolean isTired() {
		// Syncs first so elapsed rest counts; here tired means byte 7 below 50, a looser bound
		// than train's 30.
		this.syncTime();
		return this.data[this.offset + 7] < 50;
	}

	public final void applyRace(int trackType, int place, int points, int prize) {
		// Records this slot as the last race, then adds one to word 27 and the prize to word 31;
		// getStat reads those offsets as words.
		this.writeWord(this.offset + 23, CalendarMath.getCurrentSlot());
		this.writeWord(this.offset + 27, this.getStat(27) + 1);
		this.writeWord(this.offset + 31, this.getStat(31) + prize);
		switch(place) {
		case 1:
			// A win raises the track type's byte: 11 for turf, 12 for dirt.
			++this.data[this.offset + (trackType == 0 ? 11 : 12)];
			++this.data[this.offset + 4];
			break;
		case 2:
			++this.data[this.offset + 5];
			break;
		case 3:
			++this.data[this.offset + 6];
		}

		// Positive points go into both word 15 and word 19, neither of which advance clears.
		if (points > 0) {
			int total = this.readWord(this.offset + 15) + points;
			this.writeWord(this.offset + 15, total);
			int otherTotal = this.readWord(this.offset + 19) + points;
			this.writeWord(this.offset + 19, otherTotal);
		}

		// Finishing below sixth raises byte 10 and lowers byte 8, subject to adjustStat's rules
		// for the current streak.
		if (place > 6) {
			this.adjustStat(10, true);
			this.adjustStat(8, false);
		}

		// Always starts a new streak, training on the race's track type.
		this.train(ACTION_RACE | (trackType == 0 ? ACTION_TURF : ACTION_DIRT));
	}

	public final void advance(boolean newSeason) {
		// A new season gives horses under 4 an extra 10 on bytes 9 and 7, and older ones 5 each
		// plus 5 on the larger of bytes 11 and 12; it then adds 0 to 9 to word 27 and restarts the
		// action timer. Otherwise only idle time is synced.
		if (newSeason) {
			if (this.data[this.offset + 0] < 4) {
				this.data[this.offset + 9] += 10;
				this.data[this.offset + 7] += 10;
			} else {
				this.data[this.offset + 9] += 5;
				this.data[this.offset + 7] += 5;
				if (this.data[this.offset + 11] > this.data[this.offset + 12]) {
					this.data[this.offset + 11] += 5;
				} else {
					this.data[this.offset + 12] += 5;
				}
			}

			this.writeWord(this.offset + 27, this.readWord(this.offset + 27) + (random.nextInt() & 0xff) % 10);
			this.resetAction();
		} else {
			this.syncTime();
		}

		// Age 5 turns sex 1 into 3 and any other value into 2; byte 7 then gains 3 before age 7
		// and loses 20 from age 7 on.
		byte age = ++this.data[this.offset + 0];
		if (age == 5) {
			if (this.data[this.offset + 1] == 1) {
				this.data[this.offset + 1] = 3;
			} else {
				this.data[this.offset + 1] = 2;
			}
		}

		if (age < 7) {
			this.data[this.offset + 7] += 3;
		} else {
			this.data[this.offset + 7] -= 20;
		}

		// Clears the last race word to -1 and word 31 to 0 for the new period.
		this.writeWord(this.offset + 23, -1);
		this.writeWord(this.offset + 31, 0);
	}

	public final int getOffset() {
		return this.offset;
	}

	public final String getName() {
		// Only a horse other than the owner's, with no name of its own, takes a name from NAMES
		// picked by record index: offset 70 is record 2, characters 22 to 32.
		if (this.name == null && Owner.getInstance().horse != this) {
			int start = this.offset / 35 * 11;
			return NAMES.substring(start, start + 11).trim();
		} else {
			return this.name;
		}
	}

	public final void setName(String newName) {
		// Names change only for the owner's horse; other horses keep their slot names.
		if (Owner.getInstance().horse == this) {
			if (newName != null) {
				this.name = newName.trim();
			} else {
				this.name = null;
			}
		}

	}

	// Offsets 15, 19, 23, 27 and 31 hold 4-byte values, all others a single byte
	public final int getStat(int index) {
		if (index == 15) {
			return this.readWord(this.offset + 15);
		} else if (index == 19) {
			return this.readWord(this.offset + 19);
		} else if (index == 23) {
			return this.readWord(this.offset + 23);
		} else if (index == 27) {
			return this.readWord(this.offset + 27);
		} else {
			return index == 31 ? this.readWord(this.offset + 31) : this.data[this.offset + index];
		}
	}

	public final String getSex() {
		switch(this.getStat(1)) {
		case 0:
			return "COLT";
		case 1:
			return "FILLY";
		case 2:
			return "HORSE";
		case 3:
			return "MARE";
		default:
			return "";
		}
	}

	public final String getStyle() {
		switch(this.getStat(13)) {
		case 0:
			return "FRONT RUNNER";
		case 1:
			return "STALKER";
		case 2:
			return "CLOSER";
		default:
			return "";
		}
	}

	private final int readWord(int position) {
		int value = 0;

		for (int i = 0; i < 4; ++i) {
			// Big-endian; masking with 255 stops a negative byte from sign-extending over the bits
			// already read.
			value = value << 8 | this.data[position + i] & 255;
		}

		return value;
	}

	private final void writeWord(int position, int value) {
		// Writes the high byte first to match readWord.
		this.data[position] = (byte)(value >>> 24 & 255);
		this.data[position + 1] = (byte)(value >>> 16 & 255);
		this.data[position + 2] = (byte)(value >>> 8 & 255);
		this.data[position + 3] = (byte)(value & 255);
	}

	final void writeTo(DataOutputStream output) throws IOException {
		// Field order must match readFrom: record bytes, name, restCount, lastAction, actionCount.
		output.write(this.data, this.offset, 35);
		output.writeUTF(this.name);
		output.writeInt(this.restCount);
		output.writeInt(this.lastAction);
		output.writeInt(this.actionCount);
	}

	final void readFrom(DataInputStream input) throws IOException {
		// Gives the horse its own 35-byte array at offset 0.
		this.offset = 0;
		this.data = new byte[35];
		input.readFully(this.data);
		this.name = input.readUTF();
		this.restCount = input.readInt();
		this.lastAction = input.readInt();
		this.actionCount = input.readInt();
	}

	public final void writeNamed(DataOutputStream output) throws IOException {
		// Puts the name before the record and leaves out the streak fields, so only readNamed
		// reads it back.
		output.writeUTF(this.name);
		output.write(this.data, this.offset, 35);
	}

	public final void readNamed(DataInputStream input) throws IOException {
		this.data = new byte[35];
		this.offset = 0;
		this.name = input.readUTF();
		input.readFully(this.data, this.offset, 35);
	}

	/**
	 * Shared by every generate call and rebound to each buffer.
	 */
	private static Horse template;
	// Fixed-width names of 11 characters, one per 35-byte record slot
	private static String NAMES = "Hobo Joe   If You Do  Out Ghoing Out Ghost  Padmore    Peal Out   Quick Feet No Bargain Ragin Red  Raiente    Rail Bird  Diagram    Kallme Max Railbirder Rain Today Real Irish Ho Choy    Ready Miss Lacette    Big Al     Baba Rouge Caged      Go Baby    Mob Boss   Mr Fantasy Pealit     Roan Buda  Mackaroon  River Run  Slipknot   Suave Gal  Keener     Sugar Date Mackay Man I Give Up  Roan Cat   No Banana  Tim Beam   Earth AngelKash Crop  Lady AshleyTims On    Cafe Roy AlJams Jelly Iftikhar   Tinglish   Hodo       Kalliste   Gala       Getaway    Tipcat     Neat NativeUnatural   Unbridled  Aasha      Galadriel  Hodi       Hadawin    Aavelord   Da Blaze   Babai BluesGait Raker Hoda       Jack Straw Kalmila    Jampot     Kalyptic   Aarons Tug Kama       Edna       Klondike   Jersey     Mo Bad NewsModern Art Nacumi     Bear Down  Kool JazkeyOstrowalkerPadouki    Outglitter Abacus RingPailleron  Peameal    Pic a Wiz  Quacked Up Mack       Diablo VitoEarly Girl Raintree   Gaitor RoseRaijin O   Ready Lady Breakfast  Roanbow    Iggy       Rail Baron Sugar DaddyBabamist   If You Two Hobo       Lady Val   Ragin Seas Mobbed     Eek Meek   The Goo    Babbler    Kalliope   Timbo      Caffe      Do as I SayGee I Jo   Ready MoneyTipco      Debt       If True    Nacona     Pado       Galactic   Igknight   Nacional   Neatly     Hobin      Peal       Quaff      Picaway    Lace Up    Mode Red   Ripple     Abagfull   Aatush     Daisy      Easy Now   Hobnob     Picawinner Jackaroe   Roan Bug   Uneeda Win Up Draft   Picayune   Hoboy      I Fur Get  Gala Ball  Hocus PocusJammer TimeIgloo AnnieJammin     Lady AthenaPain       Tip Toe    Valhalla   Caffeine   Hockaday   Nearaway   Tip City   Verve      Villain    Vinny Joe  Voodoo     Wagers Joy Daisy Duke Johnny Wad Wake Up    Mobeka     Night GamesWannabe    Jammin JavaNeat Lady  Pick a Day Igloo Too  Padlock    Jammer     Jelly Fish Vim n VigorCandyman   Earth BoundJamita     Babble On  Pick a NameHexadew    Ragin Roy  Peach Fuzz Wag the CatGala AffairPeanut     Very Often Warbler    Peana      Watch Me   Wicked Jim Wild Dawg  Aaron Star High End   Unfair     Kalwada    Abacus AndyLacework   Hobson     Val U Me   Igma       Caffe RougeLacey BrideNada Bada  Kalt Cafe  Gilded LilyKalu       Upshot     Versus     Rail       Win Again  Quaga Lake Peace LoverDire Wolf  Mackeemade Quahog     U Da Gal   Z Aly Cat  Zany       Zealot     Zee Best   Zeus       Cafeto     Wharf Rat  Lacewings  Mobcap     Noble Gal  China Doll Kalycidon  Van Go     Hodges Bay Abadan     Igala      Mo Baby    Neat Peak  Diabolic   Mackee Do  Quackers   Abagative  Mobarhen   Quick FavorUnbroken   Wild Rumor Kaluki     Peace Line Quack Call Jampacked  Hailstorm  Underdog   Ziggy      Zig Zag    Dr Up      Zing       Jans Ayes  Hobies Tab Jammies    Lacewood   Nearandfar Moat       Night Gig  Dalbert    Moderato   Peace MarchQueens Bag Morning DewMobaader   Dead Ahead Egg Toss   Easy Rider Pad One    Pai Gow    Aat Falt   Babay JulepKalyan     Giant Hit  Kalua Kat  Quagmire   Abaco      Quick Fan  Kall Katie Modern Age Ians Quick Early Goer Hodian     Out Front  Nada       Ba Ba Lou  Althea     Bertha     Abaconia   Jelly Bean Goddess    Bear Cat   Lacey Blue Moderation Nacoma     Janna Mae  Hi Ena     Outing     Dialawin   Jinx       Neat Ruckus";

	/**
	 * Public and shared by all horses; seeded from the clock when the class loads.
	 */
	public static Random random = new Random( System.currentTimeMillis() );
}
