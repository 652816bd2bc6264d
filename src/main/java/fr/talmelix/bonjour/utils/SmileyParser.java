/*
 * Builds once, from the application context, a map from each smiley text to its drawable and one
 * alternation pattern of all the texts. addSmileySpans then covers every match in a comment with
 * an ImageSpan of the mapped image. init must run before getInstance, which returns null until
 * then.
 */
package fr.talmelix.bonjour.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import fr.talmelix.bonjour.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the smiley texts of R.array.default_smiley_texts found in a comment into their images.
 */
public class SmileyParser {

	/**
	 * The images of the smileys, in the order of R.array.default_smiley_texts.
	 */
	private static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.emo_im_happy, R.drawable.emo_im_sad, R.drawable.emo_im_winking,
		R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_surprised, R.drawable.emo_im_kissing,
		R.drawable.emo_im_yelling, R.drawable.emo_im_cool, R.drawable.emo_im_money_mouth,
		R.drawable.emo_im_foot_in_mouth, R.drawable.emo_im_embarrassed, R.drawable.emo_im_angel,
		R.drawable.emo_im_undecided, R.drawable.emo_im_crying, R.drawable.emo_im_lips_are_sealed,
		R.drawable.emo_im_laughing, R.drawable.emo_im_wtf
	};

	private static SmileyParser instance = null;
	private final Context context;
	private final Pattern pattern;
	private final HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();

	private SmileyParser(Context context) {
		this.context = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			// More texts than images throws ArrayIndexOutOfBoundsException here.
			smileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
			// Quoting makes punctuation in the texts literal; where two texts start at the same
			// spot, the one listed first matches.
			regex.append(i == 0 ? "" : "|").append(Pattern.quote(texts[i]));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public static void init(Context context) {
		if (instance == null)
			instance = new SmileyParser(context.getApplicationContext());
	}

	public static SmileyParser getInstance() {
		return instance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			builder.setSpan(new ImageSpan(context, smileyToRes.get(matcher.group())),
					matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
