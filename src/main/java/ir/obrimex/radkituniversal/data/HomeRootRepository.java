/*
 * Wraps the provider's home in LiveData for observers and saves it whenever an update is pushed.
 */
package ir.obrimex.radkituniversal.data;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ir.obrimex.radkituniversal.model.HomeRoot;

public class HomeRootRepository {
    private MutableLiveData<HomeRoot> mHomeRoot;
    private Context mContext;

    public HomeRootRepository(Context context) {
        mContext = context;
        mHomeRoot = new MutableLiveData<>();
        mHomeRoot.setValue(DataProvider.getInstance(mContext).getHome());
    }

    /**
     * saveHome writes the provider's own HomeRoot, not the argument, so edits are saved only when
     * they are made on that same instance.
     */
    public void updateHomeRoot(HomeRoot homeRoot) {
        mHomeRoot.postValue(homeRoot);
        DataProvider.getInstance(mContext).saveHome();
    }

    public LiveData<HomeRoot> getHomeRoot() {
        return mHomeRoot;
    }

}
