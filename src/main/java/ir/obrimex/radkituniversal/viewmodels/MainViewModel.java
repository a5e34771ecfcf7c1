package ir.obrimex.radkituniversal.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ir.obrimex.radkituniversal.data.HomeRootRepository;
import ir.obrimex.radkituniversal.model.HomeRoot;

/**
 * Activity-wide state of MainActivity: the home root (through HomeRootRepository, so it holds a
 * value from the start), whether the bottom navigation is shown (true at first) and the selected
 * navigation item.
 */
public class MainViewModel extends AndroidViewModel {
    private final HomeRootRepository mRepository;
    private final MutableLiveData<Boolean> mNavigationVisibility = new MutableLiveData<>(true);
    private final MutableLiveData<Integer> mSelectedNavigationId = new MutableLiveData<>();

    public MainViewModel(@NonNull Application application) {
        super(application);
        mRepository = new HomeRootRepository(application);
    }

    public LiveData<HomeRoot> getHomeRoot() {
        return mRepository.getHomeRoot();
    }

    public HomeRootRepository exposeRepository() {
        return mRepository;
    }

    public void updateHomeRoot(HomeRoot homeRoot) {
        mRepository.updateHomeRoot(homeRoot);
    }

    public LiveData<Boolean> getNavigationVisibility() {
        return mNavigationVisibility;
    }

    public void setNavigationViewVisibility(boolean visible) {
        mNavigationVisibility.setValue(visible);
    }

    public void setSelectedNavigationId(int id) {
        mSelectedNavigationId.setValue(id);
    }
}
