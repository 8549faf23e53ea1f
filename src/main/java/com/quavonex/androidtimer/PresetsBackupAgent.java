/*
 * Registers the presets file with Android's key/value backup through a single FileBackupHelper
 * under the key "presets". Restore writes the file back to the place PresetManager reads from.
 */
package com.quavonex.androidtimer;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

/**
 * Backs up and restores the presets file. MainActivity.onPresetsChanged asks for a backup on every
 * preset save and delete; the manifest names this agent.
 */
public class PresetsBackupAgent extends BackupAgentHelper {

	/**
	 * The helper key "presets" identifies this data in stored backups, so renaming it would stop
	 * older backups from restoring.
	 */
	@Override
	public void onCreate() {
		// FileBackupHelper takes names in getFilesDir(), where PresetManager.getDataFile keeps the presets.
		addHelper("presets", new FileBackupHelper(this, PresetManager.getDataFile(this).getName()));
	}
}
