/*
 * Names the preferences file and the key that holds the show-instructions flag.
 */
package keystone.com.whatsappupdatechecker;

public class Constants {
	public static final String PREFS_INSTRUCTIONS = "instructions";
	public static final String PREFS_INSTRUCTIONS_KEY = "show_instructions";
}
