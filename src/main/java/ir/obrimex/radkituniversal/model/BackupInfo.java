package ir.obrimex.radkituniversal.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of the backup server's list (get_backups_list.php, "backups": [string, ...]). Each
 * entry is the backup_name the app uploaded (SettingsFragment.createBackup):
 * "yyyy-MM-dd_<name>_bf", for example "2024-05-01_home_bf". The name is the text between the
 * first '_' and the "_bf" suffix, the date the leading yyyy-MM-dd. An entry that does not start
 * with such a date is taken whole as the name, with no date (getBackupDate returns null).
 */
public class BackupInfo {
    private static final String SUFFIX = "_bf";

    private String backupName;
    private Date backupDate;

    public BackupInfo(String entry) {
        backupName = entry;
        if (entry == null) return;

        int sep = entry.indexOf('_');
        if (sep <= 0) return;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            backupDate = format.parse(entry.substring(0, sep));
        } catch (ParseException e) {
            return;
        }

        String name = entry.substring(sep + 1);
        if (name.endsWith(SUFFIX))
            name = name.substring(0, name.length() - SUFFIX.length());
        backupName = name;
    }

    public String getBackupName() {
        return backupName;
    }

    public Date getBackupDate() {
        return backupDate;
    }
}
