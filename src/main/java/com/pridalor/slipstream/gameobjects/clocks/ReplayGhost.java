/*
 * Records one 16-bit input value per call into a fixed-size byte buffer whose first two bytes hold
 * the ghost's model and color, and saves or loads that buffer as a per-track file under "ghost/"
 * in external storage. Recording calls addToRecord after construction or clear; playback calls
 * load, then getFrame repeatedly. All of these share the buffer's position, so each call continues
 * from wherever the previous one stopped.
 */
package com.pridalor.slipstream.gameobjects.clocks;

import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.MemoryUtils;
import com.badlogic.gdx.files.FileHandle;

import java.nio.ByteBuffer;

public class ReplayGhost {
	/**
	 * Two header bytes plus shorts: positions 2, 4, … 107998 give room for 53999 recorded inputs
	 * before addToRecord stops writing.
	 */
	private static final int BUFFER_SIZE = 108000;

	private ByteBuffer record;
	private int model, color;

	public ReplayGhost(int model, int color) {
		record = ByteBuffer.allocate(BUFFER_SIZE);

		record.put((byte) (model & 0xFF));
		record.put((byte) (color & 0xFF));

		this.model = model;
		this.color = color;
	}

	public void clear() {
		record.clear();
		record.put((byte) (model & 0xFF));
		record.put((byte) (color & 0xFF));
	}

	private static String getGhostName(int track) {
		return FormatUtils.nameWithoutExtenstion(Globals.TRACK_FILES[track]) + "." + "boo";
	}

	public static boolean ghostExists(int track) {
		FileHandle f = MemoryUtils.getExternalPath("ghost/" + getGhostName(track));
		return f.exists();
	}

	public static void eraseGhost(int track) {
		if (ghostExists(track)) {
			FileHandle f = MemoryUtils.getExternalPath("ghost/" + getGhostName(track));
			f.delete();
		}
	}

	public void load(int track) {
		FileHandle f = MemoryUtils.getExternalPath("ghost/" + getGhostName(track));
		record.clear();
		record.put(f.readBytes());
		record.rewind();
		model = record.get();
		color = record.get();
	}

	public void save(int track) {
		// flip then get copies the header and every recorded short; afterwards position equals
		// limit, so addToRecord writes nothing more until clear.
		byte[] contents = new byte[record.position()];
		record.flip();
		record.get(contents);
		FileHandle f = MemoryUtils.getExternalPath("ghost/" + getGhostName(track));
		f.writeBytes(contents, false);
	}

	public int getModel() {
		return model;
	}

	public int getColor() {
		return color;
	}

	public void addToRecord(int input) {
		if (record.hasRemaining()) {
			record.putShort((short) (input & 0xFFFF));
		}
	}

	/**
	 * Once the buffer is exhausted, playback wraps back to position 0.
	 */
	public int getFrame() {
		if (!record.hasRemaining()) {
			record.rewind();
		}
		return record.getShort();
	}
}
