/*
 * Turns a loaded track description into a fixed-length array of road segments, places scenery
 * objects on them, and paints a matching road texture. The descriptor's sections are walked twice:
 * first to ease curve, height and distance from one section into the next, then to scatter each
 * section's patterns of objects with a generator seeded from the track. The colors must be copied
 * before the texture is painted, because painting reads color slots 2 to 6. The texture belongs to
 * the Track and is released by dispose.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.editor.TrackLoader;
import com.pridalor.slipstream.editor.TrackLoader.TrackDescriptor;
import com.pridalor.slipstream.editor.TrackLoader.TrackPattern;
import com.pridalor.slipstream.editor.TrackLoader.TrackSection;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;

import java.util.Random;

public class Track {

	private int background;
	private long seed;
	
	public TrackSegment[] segments;
	public Color[] colors;
	
	private Texture texture;
	
	/**
	 * One road slice: horizontal curve step, height and distance value, plus up to eight packed
	 * scenery entries.
	 */
	public static class TrackSegment {		
		public final float dx, y, dist; 
		public final int[] objects;
		
		public TrackSegment(float dx, float y, float dist) {
			this.dx = dx;
			this.y = y;
			this.dist = dist;
			
			// A slot holding zero counts as empty.
			objects = new int[8];
		}
		
		/**
		 * Packs the id into the high 16 bits and the offset into the low 16 bits of the first
		 * empty slot. For example, id 3 with offset -5 stores 0x0003FFFB. When all eight slots are
		 * taken, the object is dropped.
		 */
		public void addObject(short id, short offset) {
			int i = 0;
			do {
				if(objects[i] == 0) {
					objects[i] = (id & 0xFFFF) << 16;
					objects[i] |= (offset & 0xFFFF);
					break;
				}
				i++;
			} while (i < objects.length);
		}
	}
	
	/**
	 * Defaults to 4000 segments without mirroring.
	 */
	public Track(TrackDescriptor track) {		
		initialize(track, 4000, false);
	}
	
	public Track(String filename) {
		this(filename, 4000, false);
	}
	
	public Track(String filename, int size, boolean mirror) {
		
		TrackDescriptor base = TrackLoader.load(filename);
		initialize(base, size, mirror);
	}	
	
	private void initialize(TrackDescriptor track, int size, boolean mirror) {		
		background = track.getBackground();
		seed = track.getRandomSeed();
		generateSegments(track, size, mirror);
		
		colors = new Color[track.getColors().length];
		for(int i = 0; i < colors.length; i++)
			this.colors[i] = new Color(track.getColors()[i]);
		
		generateTexture();
	} 
	
	public String getName() {
		return "Tobin is gay :^)";
	}
	
	public int getBackground() {
		return background;
	}
	
	public Texture getTexture() {
		return texture;
	}
	
	private void generateSegments(TrackDescriptor track, int size, boolean mirror) {
				
		segments = new TrackSegment[size];
		int index = 0;
		
		for(int j = 0; j < track.getSections().size(); j++) {
			// Height and distance start from where the previous section ended, or from zero for
			// the first; a distance of 100 maps to 1500.
			int prevHeight = j == 0 ? 0 : track.getSections().get(j - 1).height; 
			float prevDist = j == 0 ? 0 : (track.getSections().get(j - 1).distance / 100f) * 1500f;
			
			for(int i = 0; i < track.getSections().get(j).length; i++) {
				final TrackSection t = track.getSections().get(j);
				float sdx, sy, sdist;
				
				// Curve ramps in over the first easing segments, holds, then ramps out. With
				// length 10, easing 2 and curve 4, segments 2 to 8 use 4, while segment 1 passes
				// fraction 0.5 from 0 and segment 9 passes 0.5 toward 0. With easing 0 only the
				// middle branch runs, so nothing divides by it.
				if(i < t.easing)
					sdx = Tween.linear(0, t.curve, (float) i/t.easing);
				else if (i < t.length - t.easing)
					sdx = t.curve;
				else
					sdx = Tween.linear(t.curve, 0, (float) (i - (t.length - t.easing))/t.easing);
				
				sy		= Tween.smooth(prevHeight, t.height, (float) i/t.length);
				sdist 	= Tween.smooth(prevDist, (t.distance/100f) * 1500f, (float) i/t.length);
				
				// Mirroring negates only the curve, not height or distance.
				segments[index] = new TrackSegment(sdx * (mirror ? -1 : 1), sy, sdist);
				index++;
				
				// Once the array is full, the rest of the descriptor is ignored.
				if(index >= segments.length)
					break;				
			}
			if(index >= segments.length)
				break;	
		}
		
		// Any unused tail becomes flat, straight segments.
		if(index < segments.length) {
			for(int i = index; i < segments.length; i++)
				segments[i] = new TrackSegment(0, 0, 0);
		}
		
		// Seeding makes the random offsets repeat for the same track.
		Random random = new Random(seed);
		
		int section_start = 0;
		int section_length = 0;
		int type_mod = 0;
		int placement = 0;
		
		for(int k = 0; k < track.getSections().size(); k++) {
			section_length = track.getSection(k).length;
			for(int j = 0; j < track.getSection(k).getPatterns().size(); j++) {
				TrackPattern pattern = track.getSection(k).getPattern(j);
				for(int i = 0; i < pattern.size; i++) {
					// Placements falling outside this section's own range, or past the array, are
					// skipped.
					placement = section_start + pattern.position + i * pattern.spacing;
					if(placement >= section_start && placement < section_start + section_length) {
						if(placement < segments.length)
							segments[placement].addObject((short)(pattern.type), (short)(pattern.x * (mirror ? -1 : 1) + (random.nextFloat() * pattern.variance) - (pattern.variance/2)));
					}
				}
				if(pattern.mirror) {
					// Scenery ids pair up so that odd means the normal image and the next even id
					// means the flipped one of the same element. Type 3 mirrors to 4 and type 4
					// mirrors to 3, and the x offset is negated.
					type_mod = (pattern.type % 2 == 0) ? -1 : 1;
					for(int i = 0; i < pattern.size; i++) {
						placement = section_start + pattern.position + i * pattern.spacing + pattern.mirror_offset;
						if(placement >= section_start && placement < section_start + section_length) {
							if(placement < segments.length)
								segments[placement].addObject((short)(pattern.type + type_mod), (short)(-pattern.x * (mirror ? -1 : 1) + (random.nextFloat() * pattern.variance) - (pattern.variance/2)));
						}						
					}
				}
			}
			// Advances by the declared length even when the segment array was truncated.
			section_start += section_length;
		}
	}
	
	private void generateTexture() {
		final int tex_width = 512;
		final int tex_height = 512;
		final int tex_strip_height = tex_height / 4;
		
		Pixmap pixmap = new Pixmap(tex_width, tex_height, Format.RGBA8888);
		int sidestrip = (int) (pixmap.getWidth() * 0.025f);
		int lanestrip = (int) (pixmap.getWidth() * 0.01f);
		
		//create the background color
			pixmap.setColor(colors[2]);
			pixmap.fillRectangle(0, 0, 				pixmap.getWidth(), 	tex_strip_height);
			pixmap.setColor(colors[3]);
			pixmap.fillRectangle(0, tex_strip_height,	pixmap.getWidth(),  tex_strip_height);
			
		//create the lane section strips
			pixmap.setColor(colors[6]);
			// Lane dividers sit at x 170 and 340, shifted left by 2 to center them.
			for(int j = 1; j < 3; j++)
				pixmap.fillRectangle(j * (pixmap.getWidth()/3) - lanestrip/2, 0, lanestrip, tex_strip_height);
			pixmap.fillRectangle(sidestrip, 0, lanestrip, tex_strip_height);
			pixmap.fillRectangle(pixmap.getWidth() - sidestrip - lanestrip, 0, lanestrip, tex_strip_height);
		
		//create dotting
			int noise_size = 2;
			// A fresh generator with the same seed makes the texture repeat for a track.
			Random r = new Random(seed);
			// 2048 rounds of two dots each, kept inside the side strips and within the upper 256
			// rows.
			for(int j = 0; j < pixmap.getWidth() * 4; j++) {
				pixmap.setColor(-0x1122F0);
				pixmap.fillRectangle((int)(r.nextFloat() * (pixmap.getWidth() - sidestrip*2) + sidestrip), (int)(r.nextFloat() * tex_strip_height * 2), noise_size, noise_size);
				pixmap.setColor(0x2218);
				pixmap.fillRectangle((int)(r.nextFloat() * (pixmap.getWidth() - sidestrip*2) + sidestrip), (int)(r.nextFloat() * tex_strip_height * 2), noise_size, noise_size);
			}
			
		//create stripes
			int stripe_size = 2;
			// 256 rounds of four full-strip-height stripes, two in each road strip.
			for(int j = 0; j < pixmap.getWidth()/2; j++) {
				pixmap.setColor(-0x1122F8);
				pixmap.fillRectangle((int)(r.nextFloat() * (pixmap.getWidth() - sidestrip*2) + sidestrip), 0, stripe_size, tex_strip_height);
				pixmap.fillRectangle((int)(r.nextFloat() * (pixmap.getWidth() - sidestrip*2) + sidestrip), tex_strip_height, stripe_size, tex_strip_height);
				pixmap.setColor(0x2208);
				pixmap.fillRectangle((int)(r.nextFloat() * (pixmap.getWidth() - sidestrip*2) + sidestrip), 0, stripe_size, tex_strip_height);
				pixmap.fillRectangle((int)(r.nextFloat() * (pixmap.getWidth() - sidestrip*2) + sidestrip), tex_strip_height, stripe_size, tex_strip_height);
			}
			
		//sidewalk
			pixmap.setColor(colors[4]);
			pixmap.fillRectangle(0, 				0, 				sidestrip, tex_strip_height);
			pixmap.fillRectangle(pixmap.getWidth() - sidestrip, 	0, 				sidestrip, tex_strip_height);
			pixmap.setColor(colors[5]);
			pixmap.fillRectangle(0, 				tex_strip_height, 	sidestrip, tex_strip_height);
			pixmap.fillRectangle(pixmap.getWidth() - sidestrip, 	tex_strip_height, 	sidestrip, tex_strip_height);

		//guardrail
			pixmap.setColor(-0x1);
			pixmap.fillRectangle(0, tex_strip_height * 2, pixmap.getWidth(), tex_strip_height * 2);
		
	    // The pixmap is disposed after upload since the texture keeps its own copy.
	    this.texture = new Texture(pixmap);
	    pixmap.dispose();
	}
	
	public void dispose() {
		texture.dispose();
	}
}
