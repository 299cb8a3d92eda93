/*
 * Renders text through the Canvas sprite batch, using bitmap fonts loaded once by initialize,
 * which must run before any other call. draw measures a string with a shared GlyphLayout and
 * shifts it for vertical alignment. drawWithKeys splits a string at three-character <X> tags and
 * draws key icons between the text pieces. debug collects tag/value rows that drawDebug prints as
 * two columns. The shared layout and colour objects mean calls must not overlap.
 */
package com.pridalor.slipstream.utils;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TextDraw {
	/**
	 * These values match libGDX Align constants, so the horizontal flag is passed straight to
	 * GlyphLayout.
	 */
	public static final int 
		CENTER = 1, 
		TOP = 2, 
		BOTTOM = 4, 
		LEFT = 8, 
		RIGHT = 16;
	
	/**
	 * A font's index, as used by callers, is its position in font_names.
	 */
	private static ArrayList<BitmapFont> fonts;
	private static int[] lineHeights;
	private static Color tmp;
	private static GlyphLayout layout;
	private static LinkedHashMap<String,String> debugQueue;
	private static SpriteBatch batch;
	private static HashMap<Character, Integer> keyChars;
	
	public static void initialize(){
		batch = Canvas.getSpriteBatch();
		String[] font_names = new String[]{
				"born2bsportycherokee",
				"frontier",
				"12x12font",
				"vcrfont",
				"pixellcd"
				
		};
		
		fonts = new ArrayList<BitmapFont>();
		for(String s : font_names)
			fonts.add(new BitmapFont(Assets.getFile("font/" + s + ".fnt"), Assets.bitmapfonts.findRegion(s)));
		for(BitmapFont f : fonts){
			// Fixed-width digits keep changing numbers from shifting sideways.
			f.setFixedWidthGlyphs("0123456789");
			f.getData().markupEnabled = true;
			f.setUseIntegerPositions(true);
		}
		
		lineHeights = new int[fonts.size()];
		for(int i = 0; i < lineHeights.length; i++){
			fonts.get(i).getData().setScale(1);
			// Line heights are cached at scale 1, so getLineHeight ignores any scale used when
			// drawing.
			lineHeights[i] = (int)fonts.get(i).getData().lineHeight;
		}
		
		//Key icon ids for each character used in <X> tags
		keyChars = new HashMap<Character, Integer>();
		// Maps a tag letter to the id passed to Assets.getKeyIcon; letters not listed here draw no
		// icon.
		keyChars.put('A', 4);
		keyChars.put('B', 8);
		keyChars.put('O', 1);
		keyChars.put('X', 2);
		keyChars.put('P', 256);
		keyChars.put('F', 512);
		keyChars.put('U', 128);
		keyChars.put('D', 64);
		keyChars.put('L', 32);
		keyChars.put('R', 16);
		
		tmp = new Color();
		layout = new GlyphLayout();
		debugQueue = new LinkedHashMap<String,String>();
	}
	
	public static void draw(Object text, float x, float y, int font, int color, float scaleX, float scaleY, int horizontalAlign, int verticalAlign, boolean relative){
		if(scaleX <= 0 || scaleY <= 0) return;
		// color is packed RGBA8888.
		tmp.set(color);
		BitmapFont f = fonts.get(font);
		f.setColor(tmp);
		f.getData().setScale(scaleX, scaleY);
		layout.reset();
		
		// With a target width of 0 and no wrapping, the horizontal alignment is applied around x:
		// centred on x or ending at x.
		layout.setText(f, String.valueOf(text), tmp, 0, horizontalAlign, false);
				
		if(relative){
			// Relative coordinates map 0..1 onto the 480×270 screen.
			x *= 480f;
			y *= 270f;
		}
		
		// TOP leaves y as the top edge; BOTTOM raises it by the full height; any other value
		// raises it by half. For example, a 12 px tall centred label at y 100 is drawn from 106.
		y = verticalAlign == TOP ? y : y + layout.height / (verticalAlign == BOTTOM ? 1 : 2);
		f.draw(batch, layout, x, y);
		// Fonts are shared, so the scale is restored for later callers.
		f.getData().setScale(1);
	}
	
	public static void draw(Object text, float x, float y, int font, int color, float scale, int horizontalAlign, int verticalAlign, boolean relative){
		draw(text, x, y, font, color, scale, scale, horizontalAlign, verticalAlign, relative);
	}
	
	public static void drawWithKeys(Object text, float x, float y, int font, int color, float scaleX, float scaleY, int hzAlign, int vtAlign){
		String keyRegex = "<[A-Z]>";
		int keySize = 16, padding = 0, drawStart = 0, drawEnd = 0;
		// This removes the two-character sequence backslash-n, not real newline characters.
		String msg = String.valueOf(text).replace("\\n", "");
		// The total width is the text without tags plus 16 px per tag. The −1 limit keeps trailing
		// empty pieces, so "Jump <A>" still counts one tag.
		float totalWidth = getWidth(msg.replaceAll(keyRegex, ""), font) * scaleX +
							(msg.split(keyRegex, -1).length - 1) * (padding * 2 + keySize);
		
		// LEFT starts at x, RIGHT starts a full width earlier, and anything else starts half a
		// width earlier: a 100 px line centred at 240 starts at 190.
		float currentX = x - (hzAlign == LEFT ? 0 : totalWidth) / (hzAlign == RIGHT ? 1 : 2);
		float iconY =  y - (vtAlign == BOTTOM ? 0 : fonts.get(font).getLineHeight()) / (vtAlign == TOP ? 1 : 2);
		
		while(drawStart < msg.length()){
			
			//Printing parts prior to keys
			while(drawEnd < msg.length() && msg.charAt(drawEnd) != '<'){
				drawEnd++;
				if(drawEnd == msg.length())
					break;
			}
			
			String sub = msg.substring(drawStart, drawEnd);
			// Each piece is left-aligned at the running x so the pieces join end to end.
			draw(sub, currentX, y, font, color, scaleX, scaleY, LEFT, vtAlign, false);
			currentX += getWidth(sub, font) * scaleX;
			drawStart = drawEnd;
			
			//Controller icons
			if(drawStart + 3 <= msg.length() && msg.substring(drawStart, drawStart + 3).matches(keyRegex)){
				char key = msg.charAt(drawStart + 1);
				if(keyChars.keySet().contains(key)){
					// The icon takes its alpha from the low byte of the RGBA text colour.
					Canvas.setColor(1, 1, 1, (color & 0xff) / 255f);
					Canvas.draw(Assets.getKeyIcon(keyChars.get(key)), (int)currentX + padding, iconY, keySize, keySize);
					Canvas.setColor(0xffffffff);
				}
				
				currentX += keySize + padding * 2;
				drawStart += 3;
				drawEnd += 3;
			}else{
				// A '<' that is not a tag stays at drawStart, so it is printed with the following
				// text on the next pass.
				drawEnd++;
			}
		}
	}
	
	/**
	 * Measured at the font's current scale, which is 1 between draw calls; callers multiply by
	 * their own scale.
	 */
	public static float getWidth(Object text, int font){
		layout.reset();
		layout.setText(fonts.get(font), String.valueOf(text));
		return layout.width;
	}
	
	public static float getHeight(Object text, int font){
		layout.reset();
		layout.setText(fonts.get(font), String.valueOf(text));
		return layout.height;
	}
	
	public static int getLineHeight(int font){
		return lineHeights[font];
	}
	
	public static void debug(Object tag, Object text){
		// Reusing a tag overwrites its value but keeps its original row. Entries are never removed
		// here, so rows persist.
		debugQueue.put(String.valueOf(tag), String.valueOf(text));
	}
	
	public static void drawDebug(float x, float y){
		float scale = 1;
		// Tags are drawn at x and values 128 px to the right, with each row 12 px below the
		// previous one.
		int font = 1, lineHeight = 12, spacing = 128, currentLine = 0;
		for(String s : debugQueue.keySet()){
			draw(s, x, y - currentLine * lineHeight, font, 0xffffffff, scale, LEFT, BOTTOM, false);
			draw(debugQueue.get(s), x + spacing, y - (currentLine++) * lineHeight, font, 0xffffffff, scale, LEFT, BOTTOM, false);
		}
	}
}
