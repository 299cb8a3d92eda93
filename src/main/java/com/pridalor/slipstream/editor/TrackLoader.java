/*
 * Models an editable race track as a descriptor holding a background index, a random seed, eight
 * colors and an ordered list of sections, each with its own list of patterns, and moves it to and
 * from disk with Java serialization. A descriptor is built up with addSection and the setters,
 * turned into bytes with toBytes and written by save, while load reads a file back through
 * fromBytes. Deserialization accepts only the classes named in TRACK_CLASSES. Getters return the
 * live arrays and lists, so callers edit the descriptor in place.
 */
package com.pridalor.slipstream.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;

public class TrackLoader {
	
	public static class TrackDescriptor implements Serializable {
		
		/**
		 * Must stay fixed for stored track files to keep matching this class; changing it makes
		 * existing files fail to read.
		 */
		private static final long serialVersionUID = -4069792880627294772L;
		
		/**
		 * Stored as a byte, so only the low 8 bits survive and getBackground returns values from
		 * -128 to 127; for example, 200 reads back as -56.
		 */
		private byte background;
		private long random_seed;
		private int[] colors;
		private LinkedList<TrackSection> sections;
		
		public TrackDescriptor( String aName, int aBackground ) {
			this.background = (byte)aBackground;
			// Each new descriptor gets an unpredictable seed, and newRandomSeed draws another.
			random_seed = new Random().nextLong();
			colors = new int[8];
			// setColors writes into an existing array, which is why colors is allocated at length
			// 8 on the line above.
			this.setColors( new int[] { -1728052993, 10027263, 39423, -1728013825,
										-1718025985, 10066431, 255, 16777215 } );			
			sections = new LinkedList<TrackSection>();
		}
		
		/**
		 * Sums length over all sections; for example, sections of 10 and 25 give 35, and an empty
		 * list gives 0.
		 */
		public int getFilledSegments() {
			int s = 0;
			for (TrackSection t : sections) s += t.length;
			return s;
		}
		
		public byte[] toBytes() throws IOException { 
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(this);
			return buffer.toByteArray();
		}
		
		public void setColors( int[] c ) {
			// Copies element by element into the existing array instead of keeping c, so c must
			// hold at least eight values or an ArrayIndexOutOfBoundsException is thrown; any extra
			// entries are ignored.
			for (int i=0; i < colors.length; i++) colors[i] = c[i];
		}
		
		public void setColor( int index, int c ) {
			// Out-of-range indexes are silently ignored, unlike getColor, which throws.
			if (index >= 0 && index < colors.length) colors[index] = c;
		}
		
		public void addSection( int l, int c, int e, int h, int d ) {
			// Easing is capped at half the length using integer division; for example, l=9 and e=7
			// store an easing of 4.
			sections.add( new TrackSection( l, c, Math.min(e, l/2), h, d ) );
		}
		
		public void setBackground( int b ) {
			this.background = (byte)b;
		}
		
		public void newRandomSeed() {
			random_seed = new Random().nextLong();
		}
		
		public long getRandomSeed() { return random_seed; }
		
		public int getBackground() { return (int)background; }

		public int getColor(int index) { return colors[index]; }
		
		public int[] getColors() { return colors; }
		
		public LinkedList<TrackSection> getSections() {
			return sections;
		}
		
		public TrackSection getSection( int id ) {
			// An id at or past the end gives null, but a negative id still reaches LinkedList.get
			// and throws.
			if ( id < sections.size() )
				return sections.get( id );
			return null;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + background;
			result = prime * result + Arrays.hashCode(colors);
			result = prime * result + (int) (random_seed ^ (random_seed >>> 32));
			result = prime * result + ((sections == null) ? 0 : sections.hashCode());
			return result;
		}
	}
	
	public static class TrackSection implements Serializable {
		
		private static final long serialVersionUID = -3872310224446955399L;
		
		public LinkedList<TrackPattern> patterns;
		public int length;
		public int curve;
		public int easing;
		public int height;
		public int distance;
		
		public TrackSection( int l, int c, int e, int h, int d ) {
			length = l;
			curve = c;
			easing = e;
			height = h;
			distance = d;
			patterns = new LinkedList<TrackPattern>();
		}
		
		/**
		 * Makes a deep copy by copying each pattern, so later edits to the copy leave t untouched.
		 */
		public TrackSection( TrackSection t ) {
			length = t.length;
			curve = t.curve;
			easing = t.easing;
			height = t.height;
			distance = t.distance;
			patterns = new LinkedList<TrackPattern>();
			for (int i = 0; i < t.patterns.size(); i++) {
				patterns.add( new TrackPattern( t.patterns.get(i) ) );
			}
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + curve;
			result = prime * result + distance;
			result = prime * result + easing;
			result = prime * result + height;
			result = prime * result + length;
			result = prime * result + ((patterns == null) ? 0 : patterns.hashCode());
			return result;
		}

		public LinkedList<TrackPattern> getPatterns() { return patterns; }
		
		public TrackPattern getPattern( int id ) {
			if (id < patterns.size())
				return patterns.get(id);
			return null;
		}
	}
	
	public static class TrackPattern implements Serializable, Comparable<TrackPattern> {
		
		private static final long serialVersionUID = 6101249198993854133L;
		
		public int type;
		public int position;
		public int size;
		public int spacing;
		public int x;
		public int variance;
		public int mirror_offset;
		public boolean mirror;
		
		public TrackPattern(int t, int p, int s, int sp, int x, int v, boolean m, int mo) {
			type = t;
			position = p;
			size = s;
			spacing = sp;
			this.x = x;
			variance = v;
			mirror = m;
			mirror_offset = mo;
		}
		
		public TrackPattern( TrackPattern p ) {
			type = p.type;
			position = p.position;
			size = p.size;
			spacing = p.spacing;
			x = p.x;
			variance = p.variance;
			mirror = p.mirror;
			mirror_offset = p.mirror_offset;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (mirror ? 1231 : 1237);
			result = prime * result + mirror_offset;
			result = prime * result + position;
			result = prime * result + size;
			result = prime * result + spacing;
			result = prime * result + type;
			result = prime * result + variance;
			result = prime * result + x;
			return result;
		}
		
		@Override
		public int compareTo( TrackPattern other ) {
			// Orders patterns by ascending position; for example, 3 against 10 gives -7, so the
			// first sorts earlier.
			return this.position - other.position;
		}

	}
	
	public static TrackDescriptor load( String filename ) {
		TrackDescriptor t = null;
		// Reads from the internal file root, which is not the local root that save writes to. A
		// missing or unreadable file prints a stack trace and returns null.
		FileHandle f = Gdx.files.internal("tracks/" + filename);
		try {
			t = fromBytes(f);
		} catch (ClassNotFoundException | IOException e) { e.printStackTrace(); }
		
		return t;
	}
	
	public static void save( byte[] track, String filename ) {
		FileHandle f = Gdx.files.local("tracks/" + filename);
		// Passing false overwrites any existing file instead of appending to it.
		f.writeBytes( track, false );
	}
	
	/**
	 * Lists the class names permitted when reading a track; int[] appears here under its JVM name
	 * "[I".
	 */
	private static final Set<String> TRACK_CLASSES = new HashSet<String>( Arrays.asList(
			TrackDescriptor.class.getName(),
			TrackSection.class.getName(),
			TrackPattern.class.getName(),
			LinkedList.class.getName(),
			int[].class.getName() ) );
	
	public static TrackDescriptor fromBytes(FileHandle f) throws IOException, ClassNotFoundException { 
		ByteArrayInputStream buffer = new ByteArrayInputStream( f.readBytes() );
		ObjectInputStream in = new ObjectInputStream(buffer) {
			@Override
			protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
				// Every class descriptor in the stream passes through here before loading, so a
				// file naming any other type fails with InvalidClassException instead of being
				// instantiated.
				if ( !TRACK_CLASSES.contains( desc.getName() ) )
					throw new InvalidClassException( desc.getName(), "Unexpected class in track file" );
				return super.resolveClass( desc );
			}
		};
		// The cast throws ClassCastException if the root object is another allowed type, such as a
		// LinkedList.
		return (TrackDescriptor) in.readObject();
	}
	
}
