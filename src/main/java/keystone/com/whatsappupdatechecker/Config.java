package keystone.com.whatsappupdatechecker;

public class Config {
	/** The folder under external storage that holds the stored archives. */
	public static final String DOWNLOAD_FOLDER = "Download";
	/** The whole file name of a listed archive matches this. */
	public static final String MATCH_PATTERN_FOLDER = "WhatsApp.*\\.apk";
}
