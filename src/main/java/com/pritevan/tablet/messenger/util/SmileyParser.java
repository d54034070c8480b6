/*
 * Replaces smiley text sequences in editable text with small image spans. init builds the single
 * shared parser on a low-priority background thread, and until that finishes getInstance returns
 * null. The constructor loads the smiley strings from a string array resource, pairs each one by
 * position with a drawable id in a map, and compiles one alternation regex over them.
 * addSmileySpans then looks up each regex match in that map, scales the drawable to the configured
 * emoji size and attaches it over the matched range.
 */
package com.pritevan.tablet.messenger.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {

	/**
	 * Set once by refresh; read by getInstance.
	 */
	private static SmileyParser sInstance;

	public static SmileyParser getInstance() {
		return sInstance;
	}

	/**
	 * Returns immediately; the parser becomes available only after the background thread has run
	 * the constructor.
	 */
	public static void init(final Context context) {
		Runnable init = new Runnable() {
			public void run() {
				SmileyParser.refresh(context);
			}
		};

		Thread thread = new Thread(init, "SmileyParser.init");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private final Context mContext;
	private final String[] mSmileyTexts;
	private final Pattern mPattern;
	/**
	 * Maps each smiley text to its drawable resource id, boxed as Integer, which addSmileySpans
	 * unboxes.
	 */
	private final HashMap mSmileyToRes;

	/**
	 * Holds the drawable ids in a fixed order, with named constants used as indexes into that
	 * order.
	 */
	static class Smileys {
		private static final int[] sIconIds = { R.drawable.emo_im_happy, R.drawable.emo_im_sad,
				R.drawable.emo_im_winking, R.drawable.emo_im_tongue_sticking_out,
				R.drawable.emo_im_surprised, R.drawable.emo_im_kissing, R.drawable.emo_im_yelling,
				R.drawable.emo_im_cool, R.drawable.emo_im_embarrassed, R.drawable.emo_im_angel,
				R.drawable.emo_im_crying, R.drawable.emo_im_laughing, R.drawable.emo_im_wtf,
				R.drawable.emo_im_heart, R.drawable.emo_im_mad, R.drawable.emo_im_smirk,
				R.drawable.emo_im_pokerface, R.drawable.emo_im_undecided, R.drawable.emo_im_money_mouth,
				R.drawable.emo_im_foot_in_mouth, R.drawable.emo_im_lips_are_sealed };

		public static int HAPPY = 0;
		public static int SAD = 1;
		public static int WINKING = 2;
		public static int TONGUE_STICKING_OUT = 3;
		public static int SURPRISED = 4;
		public static int KISSING = 5;
		public static int YELLING = 6;
		public static int COOL = 7;
		public static int EMBARRASSED = 8;
		public static int ANGEL = 9;
		public static int CRYING = 10;
		public static int LAUGHING = 11;
		public static int WTF = 12;
		public static int MAD = 13;
		public static int HEART = 14;
		public static int SMIRK = 15;
		public static int POKERFACE = 16;
		public static int UNDECIDED = 17;
		public static int MONEY_MOUTH = 18;
		public static int FOOT_IN_MOUTH = 19;
		public static int LIPS_ARE_SEALED = 20;

		/**
		 * An index outside 0 to 20 throws ArrayIndexOutOfBoundsException.
		 */
		public static int getSmileyResource(int which) {
			return sIconIds[which];
		}
	}

	/**
	 * Position i here is paired with position i of the smiley text array, so both must list
	 * smileys in the same order and have the same length.
	 */
	public static final int[] DEFAULT_SMILEY_RES_IDS = { Smileys.getSmileyResource(Smileys.HAPPY),
			Smileys.getSmileyResource(Smileys.SAD), Smileys.getSmileyResource(Smileys.WINKING),
			Smileys.getSmileyResource(Smileys.TONGUE_STICKING_OUT),
			Smileys.getSmileyResource(Smileys.SURPRISED), Smileys.getSmileyResource(Smileys.KISSING),
			Smileys.getSmileyResource(Smileys.YELLING), Smileys.getSmileyResource(Smileys.COOL),
			Smileys.getSmileyResource(Smileys.EMBARRASSED), Smileys.getSmileyResource(Smileys.ANGEL),
			Smileys.getSmileyResource(Smileys.CRYING), Smileys.getSmileyResource(Smileys.LAUGHING),
			Smileys.getSmileyResource(Smileys.WTF), Smileys.getSmileyResource(Smileys.MAD),
			Smileys.getSmileyResource(Smileys.HEART), Smileys.getSmileyResource(Smileys.SMIRK),
			Smileys.getSmileyResource(Smileys.POKERFACE), Smileys.getSmileyResource(Smileys.UNDECIDED),
			Smileys.getSmileyResource(Smileys.MONEY_MOUTH),
			Smileys.getSmileyResource(Smileys.FOOT_IN_MOUTH),
			Smileys.getSmileyResource(Smileys.LIPS_ARE_SEALED) };

	public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;

	/**
	 * Static defaults of 20 pixels, overwritten from dimension resources whenever a parser is
	 * constructed.
	 */
	private static int EMOJI_WIDTH = 20;
	private static int EMOJI_HEIGHT = 20;

	/**
	 * mSmileyTexts must be assigned first because buildSmileyToRes and buildPattern both read it.
	 */
	private SmileyParser(Context context) {
		mContext = context;
		mSmileyTexts = mContext.getResources().getStringArray(DEFAULT_SMILEY_TEXTS);
		mSmileyToRes = buildSmileyToRes();
		mPattern = buildPattern();
		
		Resources res = context.getResources();
        EMOJI_WIDTH = res.getDimensionPixelSize(R.dimen.emojiWidth);
        EMOJI_HEIGHT = res.getDimensionPixelSize(R.dimen.emojiHeight);
	}

	/**
	 * Only the first call creates the parser; later calls keep the existing instance.
	 */
	private static void refresh(Context context) {
		if (sInstance == null) {
			sInstance = new SmileyParser(context);
		}
	}

	/**
	 * If the same text appears twice in the array, the later index's resource replaces the earlier
	 * one in the map.
	 */
	private HashMap buildSmileyToRes() {
		if (DEFAULT_SMILEY_RES_IDS.length != mSmileyTexts.length) {
			// Throw an exception if DEFAULT_SMILEY_RES_IDS and the
			// default_smiley_texts array are out of sync
			throw new IllegalStateException("Smiley resource ID/text mismatch");
		}

		HashMap smileyToRes = new HashMap(mSmileyTexts.length);
		for (int i = 0; i < mSmileyTexts.length; i++) {
			smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
		}

		return smileyToRes;
	}

	/**
	 * Pattern.quote wraps each text in \Q...\E so characters like ')' match literally; for texts
	 * ":-)" and ":-(" the result is (\Q:-)\E|\Q:-(\E). At a given position alternatives are tried
	 * in array order, so an earlier text wins over a longer one sharing its start.
	 */
	private Pattern buildPattern() {
		// Set the StringBuilder capacity with the assumption that the average
		// smiley is 3 characters long.
		StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);

		// Build a regex that looks like (:-)|:-(|...)
		patternString.append('(');
		for (String s : mSmileyTexts) {
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Replace the extra '|' with a ')'
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * Attaches spans to the given Editable in place and returns that same object.
	 */
	public Editable addSmileySpans(Editable text) {

		Matcher matcher = mPattern.matcher(text);

		while (matcher.find()) {

			// The pattern matches only texts from the array, so every match has an entry in the
			// map.
			int resId = (Integer) mSmileyToRes.get(matcher.group());
			
			Bitmap smallBitmap = null;
			// Decodes the full drawable for every match, then scales it down to the emoji size.
			Bitmap largeBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
			smallBitmap = Bitmap.createScaledBitmap(largeBitmap, EMOJI_WIDTH, EMOJI_HEIGHT, true);
            
            if(smallBitmap != null) {
        		ImageSpan imageSpan = new ImageSpan(mContext, smallBitmap);
        		
        		int start = matcher.start();
        		int end = matcher.end();
        		int rstart = matcher.regionStart();
        		int rend = matcher.regionEnd();
        		
        		// The matcher keeps its default region over the whole text, so regionStart is 0
        		// and a match at the very beginning keeps start 0.
        		if (start <= 0) {
        			start = rstart;
        		}
        		if (end <= 0) {
        			end = rend;
        		}

        		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the smiley outside
        		// the image span.
        		text.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
            }
		}

		return text;
	}
	
}
