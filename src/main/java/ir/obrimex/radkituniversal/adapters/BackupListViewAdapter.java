/*
 * Lists saved backups by name and date, each row with a menu button whose popup offers restore and
 * delete, plus share only while Settings reports the admin view enabled. Choosing an item calls
 * the matching method of the BackupManipulationListener given at construction, passing the backup
 * at the row's current adapter position. The listener decides what happens. The caller keeps the
 * rows in step through clearBackups, removeBackup or addBackup, which edit the same list object
 * passed in.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.BackupInfo;
import ir.obrimex.radkituniversal.model.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupListViewAdapter extends RecyclerView.Adapter<BackupListViewAdapter.ViewHolder> {

    private List<BackupInfo> mBackupInfoList;
    private Context mContext;
    /**
     * When null, the menu still opens but choosing an item does nothing.
     */
    private BackupManipulationListener mListener;
    private static final String TAG = "BackupListViewAdapter";

    public BackupListViewAdapter(Context context, List<BackupInfo> backupInfo, BackupManipulationListener listener) {
        mBackupInfoList = backupInfo;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_backup,
                viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        String backupName = mBackupInfoList.get(i).getBackupName();
        // Dates show as a four-digit year, a two-digit month and a two-digit day joined by
        // hyphens; a backup with no date shows "-" instead.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("US-en"));
        Date testDate = mBackupInfoList.get(i).getBackupDate();
        String backupDate = testDate == null ? "-" : timeStampFormat.format(testDate);
        viewHolder.textViewName.setText(backupName);
        viewHolder.textViewDate.setText(backupDate);
        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(mContext, viewHolder.menuButton);
                popup.inflate(R.menu.backup_menu);
                // The share item is hidden rather than removed. The check runs each time the menu
                // opens, so a change to the admin setting takes effect on the next tap without
                // rebinding.
                popup.getMenu().findItem(R.id.item_share_backup).setVisible(
                        Settings.isAdminViewEnabled(mContext)
                );
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mListener == null) {
                            return false;
                        }

                        // The row is looked up by its adapter position when the item is chosen,
                        // not by the index bound earlier, so a row that moved after earlier
                        // backups were removed still maps to its own backup.
                        BackupInfo backupInfo = mBackupInfoList.get(viewHolder.getAdapterPosition());

                        switch (item.getItemId()) {
                            case R.id.item_delete_backup:
                                mListener.onDelete(backupInfo, viewHolder.getAdapterPosition());
                                break;

                            case R.id.item_restore_backup:
                                mListener.onRestore(backupInfo, viewHolder.getAdapterPosition());
                                break;

                            case R.id.item_share_backup:
                                mListener.onShare(backupInfo, viewHolder.getAdapterPosition());
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBackupInfoList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageButton menuButton;
        TextView textViewName;
        TextView textViewDate;
        RelativeLayout parentLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            menuButton = itemView.findViewById(R.id.menu_button);
            textViewName = itemView.findViewById(R.id.text_backup_name);
            textViewDate = itemView.findViewById(R.id.text_backup_date);
            parentLayout = itemView.findViewById(R.id.parent_layout);
        }
    }

    public void clearBackups() {
        mBackupInfoList.clear();
        // The whole list is gone, so one full refresh replaces per-item notices.
        notifyDataSetChanged();
    }

    public void removeBackup(int pos) {
        mBackupInfoList.remove(pos);
        notifyItemRemoved(pos);
        // Rows from pos onward rebind with their new indexes; removing index 0 of 3 refreshes the
        // 2 rows that remain.
        notifyItemRangeChanged(pos, getItemCount());
    }

    public void addBackup(BackupInfo backupInfo) {
        mBackupInfoList.add(backupInfo);
        // The backup is appended, so it is announced at the new size minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    public interface BackupManipulationListener {
        void onRestore(BackupInfo backupInfo, int position);

        void onDelete(BackupInfo backupInfo, int position);

        void onClick(BackupInfo backupInfo, int position);

        void onShare(BackupInfo backupInfo, int position);
    }
}
