/*
 * Keeps the single player profile (name, funds, day and an optional owned horse) and stores it as
 * one record in the "ownerData" record store, together with the current calendar slot. getInstance
 * creates the instance on first use, which loads the stored record; clear saves and then drops the
 * instance, and reset deletes the store outright. The saved flag decides whether save writes the
 * record or deletes the store, and load and save share the record's field order.
 */
package app.race;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Owner {
	private static Owner instance = null;
	/**
	 * True once initialized or loaded; while false, save deletes the store instead of writing it.
	 */
	private boolean saved;
	public String name;
	public int funds;
	public int day;
	/**
	 * Horse compares against this reference to decide naming and idle-time syncing.
	 */
	public Horse horse;

	private Owner() {
		this.load();
	}

	public static final Owner getInstance() {
		if (instance == null) {
			instance = new Owner();
		}

		return instance;
	}

	public static final void reset() {
		instance = null;

		try {
			RecordStore.deleteRecordStore("ownerData");
		} catch (Exception e) {
		}

	}

	public final void initialize(String name, int funds, int day) {
		this.name = name;
		this.funds = funds;
		this.day = day;
		this.horse = null;
		// A new profile restarts the calendar at slot 1.
		CalendarMath.setCurrentSlot(1);
		this.saved = true;
	}

	public final boolean isSaved() {
		return this.saved;
	}

	public final void clear() {
		// Saves before wiping, and dropping the instance makes the next getInstance load from the
		// store again.
		this.save();
		this.name = null;
		this.funds = 0;
		this.day = 0;
		this.horse = null;
		this.saved = false;
		instance = null;
	}

	// Restores the owner from the record store; a broken record is discarded
	private void load() {

		RecordStore recordStore = null;

		try {
			// Opening without create throws when no store exists, which lands in the catch like a
			// short or broken record.
			recordStore = RecordStore.openRecordStore("ownerData", false);

			DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.enumerateRecords(null, null, false).nextRecord()));
			this.name = input.readUTF();
			this.funds = input.readInt();
			this.day = input.readInt();
			// A boolean flag tells whether a horse record follows, matching save.
			if (input.readBoolean()) {
				this.horse = new Horse();
				this.horse.readFrom(input);
			}

			CalendarMath.setCurrentSlot(input.readInt());
			this.saved = true;
			input.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			this.name = null;
			this.funds = 0;
			this.horse = null;
			this.saved = false;
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException closeError) {
				}
			}

			try {
				RecordStore.deleteRecordStore("ownerData");
			} catch (Exception deleteError) {
			}
		}
	}

	private void save() {
		RecordStore store = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);

		try {
			if (!this.saved) {
				RecordStore.deleteRecordStore("ownerData");
				return;
			}

			store = RecordStore.openRecordStore("ownerData", true);
			output.writeUTF(this.name);
			output.writeInt(this.funds);
			output.writeInt(this.day);
			output.writeBoolean(this.horse != null);
			if (this.horse != null) {
				this.horse.writeTo(output);
			}

			output.writeInt(CalendarMath.getCurrentSlot());
			byte[] bytes = buffer.toByteArray();
			// Keeps a single record: adds it to an empty store, otherwise overwrites the first
			// enumerated record.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bytes, 0, bytes.length);
			}

			output.close();
			store.closeRecordStore();
		} catch (Exception e) {
			// On any failure the store is closed and deleted, so the next load finds none.
			try {
				if (store != null) {
					store.closeRecordStore();
				}

				RecordStore.deleteRecordStore("ownerData");
			} catch (RecordStoreException cleanupError) {
			}
		}
	}
}
