package com.pridalor.slipstream.utils;

import java.nio.charset.Charset;
import java.util.Random;

public class FormatUtils {
	
	private static final Charset CHARSET = Charset.forName("UTF-8");
	/**
	 * Shared by splitIntoLines and binaryString. Calls from several threads at once would mix
	 * their output.
	 */
	private static StringBuilder sb = new StringBuilder();
	
	//String formatting
	public static byte[] encode(byte[] data, long seed){
		// A fixed seed always yields the same byte stream. Running encode twice with the same seed
		// XORs the stream out again and restores the input.
		Random r = new Random(seed);
		byte[] b = new byte[data.length];
		byte p;
		for(int i = 0; i < data.length; i++){
			p = (byte)r.nextInt();
			b[i] = (byte)(data[i] ^ p);
		}
		return b;
	}
	
	public static byte[] encode(String data, long seed){
		return encode(data.getBytes(CHARSET), seed);
	}
	
	public static String splitIntoLines(String text, int lineLength){
		sb.setLength(0);
		int lineStart = 0, lineEnd = 0, charactersLeft = lineLength;
		while(lineStart < text.length()){
			while(lineEnd < text.length() && text.charAt(lineEnd) != ' ' && text.charAt(lineEnd) !='\n') lineEnd++;
			// A word at the start of a line is always taken, even if longer than lineLength, so
			// the loop keeps moving.
			if(lineEnd - lineStart - 1 < charactersLeft || charactersLeft == lineLength){
				sb.append(text.substring(lineStart,lineEnd).replaceAll(" ", ""));
				sb.append(" ");
				if(text.charAt(lineStart) == '\n')
					charactersLeft = lineLength;
				else
					charactersLeft -= (lineEnd-lineStart);
				// lineStart lands on the separator. A leading space is stripped by replaceAll, but
				// a leading '\n' is kept and resets the count.
				lineStart = lineEnd++;
				
			}else{
				sb.append('\n');
				charactersLeft = lineLength;
			}
		}
		return sb.toString();
	}
	
	public static String limitCharsTo(String msg, int maxChars){
		// Truncates only when at least four characters would go, so the result is never longer
		// than msg. With maxChars 5, "abcdefghi" becomes "abcde...".
		return (msg.length() > maxChars + 3) ? msg.substring(0, maxChars) + "..." : msg;
	}
	
	public static String nameWithoutExtenstion(String filename){
		if (filename == null) return null;
		int pos = filename.lastIndexOf(".");
		if (pos < 0)              return filename;
		return filename.substring(0,pos);
	}
	
	public static String binaryString(int value, int length){
		sb.setLength(0);
		for(int i = 0; i < Math.min(32, length); i++)
			sb.append(((value >> i) & 1) == 1 ? 1 : 0);
		return sb.toString();
	}
	
	//Returns a suffix for the given position number
	// Ex: A 1st, a 2nd or a 3rd place
	public static String getOrdinal(int p){
		// Teens take "th": 11th, 112th, 213th.
		if (p % 10 == 1 && p % 100 != 11) return "st";
		else if(p % 10 == 2 && p % 100 != 12) return "nd";
		else if(p % 10 == 3 && p % 100 != 13) return "rd";
		else return "th";
	}
	
	//Returns time in minute:second:hundredths format
	public static String formatTime(double time){
		boolean neg = time < 0;
		time = Math.abs(time);
		// The sign is added separately because the fields are built from the absolute value.
		// 75.256 gives "01:15:25".
		return (neg ? "-" : "") + String.format("%02d", (int)time / 60) + 
				":" +
				String.format("%02d", (int)time % 60) + 
				":" +
				String.format("%02d", (int)((time % 1) * 100) % 100);
	}
	
	//Takes speed in m/s
	public static String formatSpeed(double mps, boolean metric){
		
		double result = mps;
		
		//Convert to km/h
		result = result * 3.6;
		
		if(metric)
			return (int)result + " km/h";
		else
			return (int)(result * 0.621371) + " MPH";
	}
	
	//Takes time in seconds and returns a formatted string
	public static String formatSeconds(double time){
		// Truncates to milliseconds instead of rounding: 1.2349 gives "1.234s".
		return String.format("%.3f", ((int)(time * 1000) / 1000f)) + "s";
	}
	
	//Takes a value in game distance units and formats it according to the 
	// specified standard, returning the result in a formatted string
	public static String formatDistance(double value, boolean metric){
		//Convert from game units to meters
		double meters = value / 225f;
		
		if(metric){ //If we're calculating according to a metric standard
			//Not km range
			if(meters < 1000)
				return (int)meters + "m";
			
			//Km range
			// Convert to km
			double kilometers = meters / 1000f;
			
			return String.format("%.2f", (int)(kilometers * 100)/100f) + "km";
		}else{ //If we're using the imperial units
			//Convert to feet
			double feet = meters * 3.28084;
			
			//Feet range
			if(feet < 5280)
				return (int)feet + "ft";
			
			//Mile range
			double miles = meters * 0.00062137;
			return String.format("%.2f", (int)(miles * 100)/100f) + "mi";
		}
	}
}
