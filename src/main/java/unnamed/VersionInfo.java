/*
 * Appends the MIDlet-Version property to the static versionLabel on every construction.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class VersionInfo
{
    static public String versionLabel = "Version: ";

	public VersionInfo(MIDlet midlet)
	{
        versionLabel += midlet.getAppProperty("MIDlet-Version");
	}
}
