package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.Game;

/**
 * hands out logo names, user supplied ones first, then optionally random generated ones
 */
public class NameFactory {
	
	/**
	 * Each instance copies these into its own Arrays and removes every part it uses, so no part
	 * repeats until its pool has been used up.
	 */
	private static String[] PREFIXES = { // <-- 27 elements
			"Alpha ", "X ", "i", "e", "Auto", "Open ", "National ", "Green ", "Red ", "Virtual ", "Versa", "Next ",
			"Infinity ", "Global ", "Majestic ", "One", "LIMB ", "Pure ", "Android ", "Nano", "Aperture ", "inHause ",
			"Euro", "Robo", "Cyber", "Free ", "Micro"};
	
	private static String[] NAMES = { // <-- 25 elements
			"Droid", "Design", "Solutions", "Robotics", "Enterprise", "Entertainment", "Networks", "Studios", "Wireless",
			"Life", "Bank", "Health", "Energy", "Data", "Industries", "Med", "Angencies", "Science", "Games",
			"Software", "Initiative", "Media", "Technology", "City", "Connect"};
	
	private static String[] SUFFIXES = { // <-- 14 elements
			"Corp", " Inc", "Co", "World", ".Com", " Ltd", "Net", " Tech", " Labs", " Unlimited", " One", " Online",
			" Home", " Now"};
	private Array<String> prefixes  = new Array<>(PREFIXES);
	private Array<String> names     = new Array<>(NAMES);
	private Array<String> suffixes  = new Array<>(SUFFIXES);
	private Array<String> userLogos = new Array<>();
	private BitmapFont    font;
	private int           maxWidth;
	private boolean       randomNames;
	
	
	/**
	 * @param font        font to use
	 * @param maxWidth    max width names can be in pixels
	 * @param randomNames whether or not to generate random names after all the user logos are used up, if false
	 *                    nextName() will return null
	 */
	public NameFactory(BitmapFont font, int maxWidth, boolean randomNames) {
		this.font = font;
		this.maxWidth = maxWidth;
		this.randomNames = randomNames;
		// Preference text holds one logo per line. Blank lines are skipped, and the rest are
		// shuffled so the order is random.
		String[] ss = Game.preferences.getLogoText().split("\n");
		for (String s : ss) {
			if (s.length() != 0) {
				userLogos.add(s);
			}
		}
		userLogos.shuffle();
	}
	
	
	public String nextName() {
		String name;
		if (userLogos.size != 0) {
			name = userLogos.removeIndex(0);
		} else if (!randomNames) {
			name = null;
		} else {
			// Each attempt consumes a name and either a prefix or a suffix, never both, even when
			// rejected; a pool that runs empty is filled again. It retries until the font measures
			// the result within maxWidth.
			do {
				if (names.size == 0) names.addAll(NAMES);
				name = names.removeIndex(Game.rnd.nextInt(names.size));
				if (Game.rnd.nextBoolean()) {
					if (prefixes.size == 0) prefixes.addAll(PREFIXES);
					name = prefixes.removeIndex(Game.rnd.nextInt(prefixes.size)) + name;
				} else {
					if (suffixes.size == 0) suffixes.addAll(SUFFIXES);
					name += suffixes.removeIndex(Game.rnd.nextInt(suffixes.size));
				}
			} while (font.getBounds(name).width > maxWidth);
		}
		
		return name;
	}
	
	
	/**
	 * Counts only user logos not yet handed out; nextName lowers it by one per user logo.
	 */
	public int getNumUserLogos() {
		return userLogos.size;
	}
}
